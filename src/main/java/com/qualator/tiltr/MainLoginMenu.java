/*
 * Starts the app: it makes the shared service client that MainFeed then reuses and checks for a
 * user who signed in before. If there is such a user it opens the feed and closes itself.
 * Otherwise it waits for the Google button, picks a device account and passes that account to
 * GetNameInForeground.
 */
package com.qualator.tiltr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import co.tiltology.R;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.qualator.tiltr.Models.User;
import com.qualator.tiltr.coredata.TiltrCoreDataService;
import com.qualator.tiltr.util.GetNameInForeground;
import com.qualator.tiltr.util.Utilities;

import java.net.MalformedURLException;

/**
 * The launcher. A user who signed in before goes straight to the feed; anyone else signs in with a
 * Google account of the device.
 */
public class MainLoginMenu extends Activity implements View.OnClickListener {

	/**
	 * Asks for read access to the Google profile. GetNameInForeground gets it for each sign-in.
	 */
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_login_menu);
		Utilities.createFolders();
		try {
			// The client is stored in MainFeed's static field, so MainFeed.onCreate finds it set
			// and does not build another.
			MainFeed.client = new MobileServiceClient(Utilities.getServiceUrl(this), null, this);
		} catch (MalformedURLException e) {
			Utilities.createAlert("Error", "The service address is not valid", "Back", this).show();
			// Returning here leaves the button without a listener, so nobody can sign in without a
			// valid service address.
			return;
		}
		// The stored user is only used while the device is still connected with Google; otherwise
		// the screen shows the sign-in button even if a user is stored.
		if (Utilities.isConnectedWithGoogle(this)) {
			TiltrCoreDataService databaseService = new TiltrCoreDataService(this);
			databaseService.open();
			User user = databaseService.getCurrentUser();
			if (user != null) {
				MainFeed.currentUser = user;
				startActivity(new Intent(this, MainFeed.class));
				// Finishing means Back from the feed leaves the app instead of coming back to this
				// screen.
				finish();
				return;
			}
		}
		findViewById(R.id.login_google).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Account[] accounts = AccountManager.get(this).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
		// With no account there is nothing to sign in with; one account is used directly, and two
		// or more open a chooser.
		if (accounts.length == 0) {
			Utilities.createAlert("No Google account", "Add a Google account to this device to sign in", "Back", this).show();
		} else if (accounts.length == 1) {
			signIn(accounts[0].name);
		} else {
			final String[] names = new String[accounts.length];
			for (int i = 0; i < accounts.length; i++) {
				names[i] = accounts[i].name;
			}
			new AlertDialog.Builder(this).setTitle("Choose an account").setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the row's position in names, which is filled in the same order as
					// accounts.
					signIn(names[which]);
				}
			}).show();
		}
	}

	private void signIn(String email) {
		if (!Utilities.isOnline(this)) {
			Utilities.createAlert("No internet connection", "Could not connect, please check your internet connection", "Back", this).show();
			return;
		}
		new GetNameInForeground(this, email, SCOPE, MainFeed.client).execute();
	}
}
