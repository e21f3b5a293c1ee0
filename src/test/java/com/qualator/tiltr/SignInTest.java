/*
 * Drives the login screen through its Google sign-in paths: a new account that must agree to the
 * terms, a returning user, and a second start that skips sign-in. It also covers an expired
 * service token and a device without a Google account. Outcomes are read from the next started
 * intent, the local store, MainFeed.currentUser and the service's user table.
 */
package com.qualator.tiltr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.qualator.tiltr.coredata.TiltrCoreDataService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import co.tiltology.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends ServiceTestCase {

	private Activity launch(String account) {
		if (account != null) {
			// An account of type com.google is what the login button looks for; without one the
			// no-account alert appears.
			shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
		}
		return start(MainLoginMenu.class, null).get();
	}

	private static Intent nextStarted(Activity activity) {
		// Robolectric removes the intent it returns, so each call sees only activities started
		// since the previous call.
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Returns the first service row with that email, or null when none matches.
	 */
	private JsonObject serviceUser(String email) {
		for (int i = 0; i < service.table("Tiltr_users").size(); i++) {
			JsonObject row = service.table("Tiltr_users").get(i).getAsJsonObject();
			if (row.get("email_address").getAsString().equals(email)) {
				return row;
			}
		}
		return null;
	}

	@Test
	public void newAccountAgreesToTheTermsAndLandsOnTheFeed() throws Exception {
		Activity login = launch("new.user@example.com");
		login.findViewById(R.id.login_google).performClick();
		waitUntil(() -> login.findViewById(R.id.terms_agree) != null);
		// No screen is started while the terms wait for an answer.
		assertNull(nextStarted(login));

		((Button) login.findViewById(R.id.terms_agree)).performClick();
		assertEquals(MainFeed.class.getName(), nextStarted(login).getComponent().getClassName());
		assertNull(login.findViewById(R.id.terms_agree));
		TiltrCoreDataService store = new TiltrCoreDataService(app);
		store.open();
		assertEquals("Noor Haddad", store.getCurrentUser().getUsername());
		assertEquals(serviceUser("new.user@example.com").get("id").getAsString(), MainFeed.currentUser.getId_azure());
		// The agreement reaches the service after the screen has moved on, so the row is polled.
		waitUntil(() -> serviceUser("new.user@example.com").get("did_agree").getAsBoolean());
	}

	@Test
	public void returningUserSkipsTheTermsAndTheNextStartSkipsSignIn() throws Exception {
		Activity login = launch("ana.lima@example.com");
		login.findViewById(R.id.login_google).performClick();
		waitUntil(() -> MainFeed.currentUser != null);
		assertNull(login.findViewById(R.id.terms_agree));
		assertEquals(MainFeed.class.getName(), nextStarted(login).getComponent().getClassName());
		assertEquals("u1", MainFeed.currentUser.getId_azure());

		// With the static cleared, the user on the next start has to come from what the first
		// sign-in stored locally.
		MainFeed.currentUser = null;
		Activity second = start(MainLoginMenu.class, null).get();
		assertTrue(second.isFinishing());
		assertEquals(MainFeed.class.getName(), nextStarted(second).getComponent().getClassName());
		assertEquals("u1", MainFeed.currentUser.getId_azure());
	}

	@Test
	public void anExpiredTokenShowsTheErrorInsteadOfTheFeed() throws Exception {
		Activity login = launch("ana.lima@example.com");
		login.findViewById(R.id.login_google).performClick();
		waitUntil(() -> MainFeed.currentUser != null);
		// Drops the first sign-in's feed intent so the final null check covers only the second
		// attempt.
		nextStarted(login);
		MainFeed.currentUser = null;
		service.expireTokens();

		login.findViewById(R.id.login_google).performClick();
		// The dialog shown while connecting; the wait below also requires it dismissed once the
		// error alert is up.
		Dialog connecting = ShadowDialog.getLatestDialog();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Server auth error, please try again.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
				&& !connecting.isShowing());
		assertNull(nextStarted(login));
		assertNull(MainFeed.currentUser);
	}

	@Test
	public void aDeviceWithoutGoogleAccountIsToldSo() {
		Activity login = launch(null);
		login.findViewById(R.id.login_google).performClick();
		// The alert appears on the click itself, so no waiting is needed.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertEquals("No Google account", shadowOf(alert).getTitle().toString());
	}
}
