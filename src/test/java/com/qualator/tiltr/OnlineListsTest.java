/*
 * Runs the online list screens under Robolectric: notifications, user and tilt search, top videos,
 * and the followers and following lists. Each test signs in, starts a screen, waits until its rows
 * and their pictures are loaded, reads rows through the list adapter, then clicks rows or items
 * and checks the started intent's target and extras. Some tests change the service's Tiltr_videos
 * rows during the run to reach edge cases: a video removed before its notification is opened, a
 * thumbnail URL that is not a picture, and a null original video id.
 */
package com.qualator.tiltr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.qualator.tiltr.Models.Notification;
import com.qualator.tiltr.Models.TiltrVideo;
import com.qualator.tiltr.Models.User;
import com.qualator.tiltr.util.Utilities;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import co.tiltology.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first commit's online screens against the service stand-in. */
public class OnlineListsTest extends ServiceTestCase {

	private static ListAdapter list(Activity activity) {
		return ((ListView) activity.findViewById(R.id.people_list)).getAdapter();
	}

	/** The row at a position, bound as the list binds it. */
	private static View row(Activity activity, int position) {
		// Binds with no view to reuse, so each call inflates a fresh row the way the list itself
		// would.
		ListView list = (ListView) activity.findViewById(R.id.people_list);
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * A linear search that returns null when no row has the id; it returns the live row object, so
	 * editing it changes what the service serves.
	 */
	private JsonObject videoRow(String id) {
		for (JsonElement row : service.table("Tiltr_videos")) {
			if (row.getAsJsonObject().get("id").getAsString().equals(id)) {
				return row.getAsJsonObject();
			}
		}
		return null;
	}

	@Test
	public void notificationsShowEachTypeAndOpenTheVideoOrTheProfile() throws Exception {
		signIn("u1");
		Notifications screen = start(Notifications.class, null).get();
		// Waits for all four notifications and the last one's picture, so every row is fully
		// loaded before it is bound.
		waitUntil(() -> list(screen).getCount() == 4 && ((Notification) list(screen).getItem(3)).getUserPicture() != null);
		String[] texts = new String[4];
		for (int i = 0; i < 4; i++) {
			texts[i] = ((TextView) row(screen, i).findViewById(R.id.item_notification_content)).getText().toString();
		}
		assertEquals("Ben Okafor added a tilt", texts[0]);
		assertEquals("Dan Ito is now following you", texts[1]);
		assertEquals("Cara Sousa commented your tilt :\n 'Where is this?'", texts[2]);
		assertEquals("Ben Okafor liked your tilt", texts[3]);
		assertNotNull(((Notification) list(screen).getItem(0)).getThumbnailPicture());

		ListView notifications = (ListView) screen.findViewById(R.id.people_list);
		// Opening the first notification must carry v3's id, title, eight frames and portrait flag
		// to WatchSingleVideo.
		notifications.performItemClick(row(screen, 0), 0, 0);
		waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent watch = shadowOf(screen).getNextStartedActivity();
		assertEquals(WatchSingleVideo.class.getName(), watch.getComponent().getClassName());
		assertEquals("v3", watch.getStringExtra("id_azure"));
		assertEquals("Market morning", watch.getStringExtra("shared_comment"));
		assertEquals(8, watch.getIntExtra("frames_number", 0));
		assertFalse(watch.getBooleanExtra("is_landscape", true));

		// A follow notification opens the follower's profile, not a video.
		notifications.performItemClick(row(screen, 1), 1, 0);
		Intent profile = shadowOf(screen).getNextStartedActivity();
		assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
		assertEquals("u4", profile.getStringExtra("userId"));

		// With v1 removed from the service, opening its like notification must show the request
		// error and start no screen, so the video is fetched at click time.
		service.table("Tiltr_videos").remove(videoRow("v1"));
		notifications.performItemClick(row(screen, 3), 3, 0);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Unable to perform request".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void noNotificationsToastsAndCloses() throws Exception {
		// This user has no notifications, so the screen shows a toast and finishes by itself.
		signIn("u3");
		Notifications screen = start(Notifications.class, null).get();
		waitUntil(screen::isFinishing);
		assertEquals("You have no notification", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchFindsUsersThreeARowAndTiltsTwoARowAndOpensThem() throws Exception {
		signIn("u1");
		Search screen = start(Search.class, null).get();
		((EditText) screen.findViewById(R.id.search_edit)).setText("A");
		screen.findViewById(R.id.search_btn).performClick();
		// Users come three to a row, so the matches fill two rows; the wait ends once the second
		// row's first picture is loaded.
		waitUntil(() -> list(screen).getCount() == 2 && ((User[]) list(screen).getItem(1))[0].getProfileBitmap() != null);
		User[] first = (User[]) list(screen).getItem(0);
		assertEquals("Ana Lima", first[0].getUsername());
		assertEquals("Cara Sousa", first[2].getUsername());
		// A row that the matches do not fill holds null in its empty slots.
		assertNull(((User[]) list(screen).getItem(1))[1]);
		row(screen, 0).findViewById(R.id.search_user_item2).performClick();
		assertEquals("u2", shadowOf(screen).getNextStartedActivity().getStringExtra("userId"));

		screen.findViewById(R.id.search_tilt_btn).performClick();
		// Tilts come two to a row; three rows with a half-empty last row mean five matches.
		waitUntil(() -> list(screen).getCount() == 3 && list(screen).getItem(0) instanceof TiltrVideo[]);
		TiltrVideo[] pair = (TiltrVideo[]) list(screen).getItem(1);
		assertEquals("Tram 28 sunset", pair[1].getShared_comments());
		assertNull(((TiltrVideo[]) list(screen).getItem(2))[1]);
		// Waits for the thumbnail so that clicking the item does not race the image load.
		waitUntil(() -> pair[1].getVideoThumbnail() != null);
		row(screen, 1).findViewById(R.id.search_video_item2).performClick();
		Intent watch = shadowOf(screen).getNextStartedActivity();
		assertEquals(WatchSingleVideo.class.getName(), watch.getComponent().getClassName());
		assertEquals("v4", watch.getStringExtra("id_azure"));
	}

	@Test
	public void searchWithoutMatchShowsNoResultsAndBlankTextSendsNothing() throws Exception {
		signIn("u1");
		Search screen = start(Search.class, null).get();
		EditText text = (EditText) screen.findViewById(R.id.search_edit);
		text.setText("zebra");
		screen.findViewById(R.id.search_btn).performClick();
		// With no match, the no-results view replaces the list.
		waitUntil(() -> screen.findViewById(R.id.search_no_results).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, screen.findViewById(R.id.people_list).getVisibility());

		// Kept to show that a blank query opens no new searching dialog, so nothing is sent.
		android.app.Dialog searching = ShadowDialog.getLatestDialog();
		text.setText("   ");
		screen.findViewById(R.id.search_btn).performClick();
		assertSame(searching, ShadowDialog.getLatestDialog());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void topVideosAreMostViewedFirstAndTheirThumbnailsKeptOnStorage() throws Exception {
		// A red 9 by 16 JPEG saved as v2.jpg before start checks that a stored thumbnail is used
		// instead of a download.
		Bitmap stored = Bitmap.createBitmap(9, 16, Bitmap.Config.ARGB_8888);
		stored.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(new File(Utilities.THUMBNAIL_STORAGE_PATH, "v2.jpg"))) {
			stored.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		// v3's thumbnail URL points at a service path that is not an image.
		videoRow("v3").addProperty("thumbnail_url", service.url() + "api/get_top_videos");
		videoRow("v1").add("original_video_id", JsonNull.INSTANCE);
		signIn("u1");
		TopVideos screen = start(TopVideos.class, null).get();
		// Three rows of two and a half-empty last row mean five videos, ordered by views.
		waitUntil(() -> list(screen).getCount() == 3 && ((TiltrVideo[]) list(screen).getItem(2))[0].getVideoThumbnail() != null);
		TiltrVideo[] first = (TiltrVideo[]) list(screen).getItem(0);
		assertEquals("v2", first[0].getId_azure());
		assertEquals("v4", first[1].getId_azure());
		assertNull(((TiltrVideo[]) list(screen).getItem(2))[1]);
		int shown = first[0].getVideoThumbnail().getPixel(4, 8);
		// JPEG is lossy, so the centre pixel is checked by thresholds rather than exact red.
		assertTrue(Color.red(shown) > 200 && Color.green(shown) < 60 && Color.blue(shown) < 60);
		assertTrue(new File(Utilities.THUMBNAIL_STORAGE_PATH, "v5.jpg").exists());
		// The thumbnail from the non-image URL is not saved under that path's name.
		assertFalse(new File(Utilities.THUMBNAIL_STORAGE_PATH, "get_top_videos").exists());
		row(screen, 0).findViewById(R.id.top_video_item2).performClick();
		assertEquals("v4", shadowOf(screen).getNextStartedActivity().getStringExtra("id_azure"));
	}

	@Test
	public void profileUsersListShowsFollowersAndFollowingOnceEach() throws Exception {
		signIn("u1");
		Intent followers = new Intent(app, ProfileUsersList.class).putExtra("userId", "u1").putExtra("title", "Followers");
		ProfileUsersList screen = start(ProfileUsersList.class, followers).get();
		// All three followers fit in one row, and the wait ends on the third one's picture.
		waitUntil(() -> list(screen).getCount() == 1 && ((User[]) list(screen).getItem(0))[2].getProfileBitmap() != null);
		User[] row = (User[]) list(screen).getItem(0);
		assertEquals("Ben Okafor", row[0].getUsername());
		assertEquals("Cara Sousa", row[1].getUsername());
		assertEquals("Dan Ito", row[2].getUsername());
		assertEquals("Followers", ((TextView) screen.findViewById(R.id.activity_title)).getText().toString());

		Intent following = new Intent(app, ProfileUsersList.class).putExtra("userId", "u1").putExtra("title", "Following");
		ProfileUsersList other = start(ProfileUsersList.class, following).get();
		waitUntil(() -> list(other).getCount() == 1);
		assertEquals("Ben Okafor", ((User[]) list(other).getItem(0))[0].getUsername());
		// Only one followed user, so the row's other slots stay null.
		assertNull(((User[]) list(other).getItem(0))[1]);
	}
}
