/*
 * Drives WatchSingleVideo, Profile and ProfileUsersList under Robolectric, using the
 * ServiceTestCase helpers, and checks what each screen shows and which Intent a click asks for.
 * Every test signs a user in, starts a screen, waits on a list or player, then clicks a view in a
 * row built from the adapter. It then pops the requested Intent from the shadow activity. The
 * longer flows start that Intent themselves with start or startOver and walk back with back. The
 * two player tests use native graphics so the canvas frame can be compared after tiltTo; the
 * others check text, colour, visibility and Intent extras.
 */
package com.qualator.tiltr;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualator.tiltr.Models.Comment;
import com.qualator.tiltr.Models.GoogleUser;
import com.qualator.tiltr.Models.TiltrVideo;
import com.qualator.tiltr.util.TiltrCanvas;
import com.qualator.tiltr.util.TiltrPlayer;
import com.qualator.tiltr.util.Utilities;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

import co.tiltology.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WatchSingleVideo with its comments, and Profile with its timeline, people and friends. */
public class WatchAndProfileTest extends ServiceTestCase {

	private static ListView list(android.app.Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/**
	 * Builds a new row view from the adapter instead of reading a laid-out child. Passing null as
	 * convertView forces a fresh view, so a row can be read and clicked even if the list was never
	 * laid out.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aSearchResultPlaysAloneAndListsItsComments() throws Exception {
		signIn("u2");
		Search search = start(Search.class, null).get();
		((TextView) search.findViewById(R.id.search_edit)).setText("pier");
		search.findViewById(R.id.search_tilt_btn).performClick();
		// Waiting for an item that is a TiltrVideo array, not just for a count of one, makes sure
		// the row clicked next holds video results.
		waitUntil(() -> list(search, R.id.people_list).getCount() == 1 && list(search, R.id.people_list).getItemAtPosition(0) instanceof TiltrVideo[]);
		row(list(search, R.id.people_list), 0).findViewById(R.id.search_video_item1).performClick();
		// Robolectric only records the Intent a click starts and does not launch it, so the test
		// starts WatchSingleVideo itself from the popped Intent.
		Intent opened = shadowOf(search).getNextStartedActivity();

		ActivityController<WatchSingleVideo> controller = start(WatchSingleVideo.class, opened);
		WatchSingleVideo watch = controller.get();
		// MainFeed.shouldCacheSingle is static, so the test expects the watch screen to set it
		// while it lives and to clear it again once destroyed below.
		assertTrue(MainFeed.shouldCacheSingle);
		TiltrPlayer player = (TiltrPlayer) watch.findViewById(R.id.single_player);
		waitUntil(player::isReady);
		// Expects the player to have saved the video as v1.tiltr under VIDEOS_STORAGE_PATH by the
		// time it reports ready.
		assertTrue(new File(Utilities.VIDEOS_STORAGE_PATH, "v1.tiltr").exists());
		tiltTo(7, 10);
		// showsFrame gets the same two arguments as tiltTo, so the canvas must show the frame that
		// this tilt selects.
		assertTrue(showsFrame(((TiltrCanvas) player.findViewById(R.id.player_canvas)).getCurrentFrame(), 7, 10));
		assertEquals("Sunset at the pier", ((TextView) watch.findViewById(R.id.single_title)).getText().toString());

		ListView comments = list(watch, R.id.single_comments);
		// Also waits for the second comment's user picture, so the rows are read only after that
		// later load has finished, not merely after the two comments arrive.
		waitUntil(() -> comments.getCount() == 2 && ((Comment) comments.getItemAtPosition(1)).getUserPicture() != null);
		assertEquals("Those colours!", ((TextView) row(comments, 0).findViewById(R.id.item_comment_content)).getText().toString());
		row(comments, 1).findViewById(R.id.item_comment_prof_picture).performClick();
		Intent profile = shadowOf(watch).getNextStartedActivity();
		assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
		assertEquals("u3", profile.getStringExtra("userId"));

		// Runs pause, stop and destroy in Android's order before the flag is checked, so clearing
		// it on destroy is what gets tested.
		controller.pause().stop().destroy();
		assertFalse(MainFeed.shouldCacheSingle);
	}

	/** Opens the profile's first timeline row's video at the given slot (1 or 2) over the profile. */
	private ActivityController<WatchSingleVideo> watchFromProfile(ActivityController<Profile> profile, int slot) throws Exception {
		ListView videos = list(profile.get(), R.id.profile_videos);
		waitUntil(() -> videos.getCount() == 1);
		// Slot 1 clicks the row's first image and any other value the second, so 3 behaves like 2.
		row(videos, 0).findViewById(slot == 1 ? R.id.timeline_item_image : R.id.timeline_item_image2).performClick();
		// The timeline starts the video for a result, so its Intent is read with
		// getNextStartedActivityForResult and started over the profile.
		ActivityController<WatchSingleVideo> watch = startOver(profile, WatchSingleVideo.class, shadowOf(profile.get()).getNextStartedActivityForResult().intent);
		// Returns only once the player is ready, so callers can tilt or click straight away.
		waitUntil(((TiltrPlayer) watch.get().findViewById(R.id.single_player))::isReady);
		return watch;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aVideoTheUserComesBackToFromAnotherFollowsTheTiltAgain() throws Exception {
		signIn("u1");
		ActivityController<Profile> profile = start(Profile.class, new Intent(app, Profile.class).putExtra("userId", "u2"));
		ActivityController<WatchSingleVideo> first = watchFromProfile(profile, 1);
		// Going to the uploader and then to one of their videos builds the stack: profile, first
		// video, uploader profile, second video.
		first.get().findViewById(R.id.single_uploader).performClick();
		ActivityController<Profile> uploader = startOver(first, Profile.class, shadowOf(first.get()).getNextStartedActivity());
		ActivityController<WatchSingleVideo> second = watchFromProfile(uploader, 2);
		back(second, uploader);
		back(uploader, first);
		// After two backs the first video's player is awaited again, because the test checks that
		// it still follows the tilt once it is shown again.
		TiltrPlayer player = (TiltrPlayer) first.get().findViewById(R.id.single_player);
		waitUntil(player::isReady);
		tiltTo(5, 8);
		assertTrue(showsFrame(((TiltrCanvas) player.findViewById(R.id.player_canvas)).getCurrentFrame(), 5, 8));
	}

	@Test
	public void aProfileShowsTheUsersVideosAndFollowers() throws Exception {
		signIn("u1");
		Profile profile = start(Profile.class, new Intent(app, Profile.class).putExtra("userId", "u2")).get();
		ListView videos = list(profile, R.id.profile_videos);
		// A timeline row holds an array of videos shown in two image slots; waiting for element
		// 1's thumbnail makes sure the image load finished, not just the rows.
		waitUntil(() -> videos.getCount() == 1 && ((TiltrVideo[]) videos.getItemAtPosition(0))[1].getVideoThumbnail() != null);
		assertEquals("Ben Okafor", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
		assertEquals("Skateboards and slow motion", ((TextView) profile.findViewById(R.id.profile_description)).getText().toString());
		// Find-friends is expected to be hidden when u1 views u2's profile; the own-profile test
		// clicks it.
		assertEquals(View.GONE, profile.findViewById(R.id.profile_find_friends).getVisibility());
		row(videos, 0).findViewById(R.id.timeline_item_image2).performClick();
		Intent watch = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(WatchSingleVideo.class.getName(), watch.getComponent().getClassName());
		// Clicking the row's second image must open that row's second video, whose id travels in
		// the id_azure extra.
		assertEquals("v2", watch.getStringExtra("id_azure"));

		profile.findViewById(R.id.profile_followers).performClick();
		Intent followers = shadowOf(profile).getNextStartedActivity();
		assertEquals(ProfileUsersList.class.getName(), followers.getComponent().getClassName());
		assertEquals("u2", followers.getStringExtra("userId"));
		assertEquals("Followers", followers.getStringExtra("title"));
	}

	@Test
	public void theOwnProfileListsGoogleContactsInItsColoursAfterADarkProfileAndInvitesOne() throws Exception {
		signIn("u1");
		ActivityController<Profile> own = start(Profile.class, new Intent(app, Profile.class).putExtra("userId", "u1"));
		Profile profile = own.get();
		profile.findViewById(R.id.profile_followers).performClick();
		ActivityController<ProfileUsersList> followers = startOver(own, ProfileUsersList.class, shadowOf(profile).getNextStartedActivity());
		ListView people = list(followers.get(), R.id.people_list);
		waitUntil(() -> people.getCount() == 1);
		row(people, 0).findViewById(R.id.search_user_item2).performClick();
		// Opening a follower's profile and backing out first is the case under test: the friends
		// list drawn afterwards must still keep its own colours, checked below as black name text.
		ActivityController<Profile> dark = startOver(followers, Profile.class, shadowOf(followers.get()).getNextStartedActivity());
		assertEquals("u3", dark.get().getIntent().getStringExtra("userId"));
		back(dark, followers);
		back(followers, own);
		profile.findViewById(R.id.profile_find_friends).performClick();
		ListView friends = list(profile, R.id.profile_friends);
		// Three contacts plus a bitmap on the third show that the friends load, including
		// pictures, has finished.
		waitUntil(() -> friends.getCount() == 3 && ((GoogleUser) friends.getItemAtPosition(2)).getBitmap() != null);
		assertEquals(View.VISIBLE, friends.getVisibility());
		View chloe = row(friends, 1);
		assertEquals("Chloe Martin", ((TextView) chloe.findViewById(R.id.friends_name)).getText().toString());
		assertEquals(Color.BLACK, ((TextView) chloe.findViewById(R.id.friends_name)).getCurrentTextColor());
		chloe.findViewById(R.id.friends_add).performClick();
		Intent share = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Reads the recipients under the literal key that PlusShare.EXTRA_RECIPIENT_IDS holds; it
		// must contain only the invited contact's id.
		ArrayList<String> recipients = share.getStringArrayListExtra("com.google.android.apps.plus.RECIPIENT_IDS");
		assertEquals(1, recipients.size());
		assertEquals("g900", recipients.get(0));
	}
}
