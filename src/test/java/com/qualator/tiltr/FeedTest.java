/*
 * Runs MainFeed under Robolectric with native graphics. Each test signs in and waits for the three
 * service videos before checking feed order and storage, button targets, frame stepping by tilt
 * and drag, paging by vertical swipe, tilt after screens opened over the feed, and sharing a
 * sequence with both a successful and a failed upload. Pages and canvases are found through
 * VerticalPagingFragment.views, keyed by the entries of MainFeed.videos, so the helpers work only
 * for rows whose page currently exists.
 */
package com.qualator.tiltr;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.qualator.tiltr.Models.TiltrVideo;
import com.qualator.tiltr.coredata.TiltrCoreDataService;
import com.qualator.tiltr.util.TiltrCanvas;
import com.qualator.tiltr.util.TiltrPlayer;
import com.qualator.tiltr.util.Utilities;
import com.qualator.tiltr.util.VerticalPagingFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import co.tiltology.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest extends ServiceTestCase {

	/**
	 * Waits for all three videos, so every test built on this starts from a filled feed.
	 */
	private ActivityController<MainFeed> openFeed() throws Exception {
		signIn("u1");
		ActivityController<MainFeed> feed = start(MainFeed.class, null);
		waitUntil(() -> MainFeed.videos.size() == 3);
		return feed;
	}

	/**
	 * Returns null for a row whose page has not been made or has been destroyed.
	 */
	private static View page(int row) {
		return VerticalPagingFragment.views.get(MainFeed.videos.get(row));
	}

	private static TiltrCanvas canvas(int row) {
		return (TiltrCanvas) page(row).findViewById(R.id.player_canvas);
	}

	@Test
	public void feedShowsTheServiceVideosNewestFirstAndKeepsThem() throws Exception {
		openFeed();
		List<String> ids = new ArrayList<String>();
		for (TiltrVideo video : MainFeed.videos) {
			ids.add(video.getId_azure());
		}
		// The newest video comes first, so row 0 is v3.
		assertEquals(List.of("v3", "v2", "v1"), ids);
		TiltrCoreDataService store = new TiltrCoreDataService(app);
		store.open();
		assertEquals(3, store.getAllVideosFromDB().size());
		// A video read back from the store finds the same page in the map, so map lookup matches a
		// stored copy of the video, not only the feed's instance.
		assertSame(page(0), VerticalPagingFragment.views.get(store.getTiltrVideoByIdAzure("v3")));
		assertEquals("Ben Okafor", ((TextView) page(0).findViewById(R.id.feed_page_uploader)).getText().toString());
		assertEquals("Market morning", ((TextView) page(0).findViewById(R.id.feed_page_title)).getText().toString());
	}

	@Test
	public void feedButtonsOpenTheScreensThatNothingElseStarts() throws Exception {
		MainFeed feed = openFeed().get();
		// Parallel arrays: the button at each index must open the screen at the same index.
		int[] buttons = { R.id.feed_record, R.id.feed_search, R.id.feed_top, R.id.feed_notifications, R.id.feed_later, R.id.feed_profile };
		Class<?>[] screens = { RecordVideo.class, Search.class, TopVideos.class, Notifications.class, ResumeVideos.class, Profile.class };
		for (int i = 0; i < buttons.length; i++) {
			feed.findViewById(buttons[i]).performClick();
			// getNextStartedActivity consumes the intent, so each pass sees only the screen its
			// own click started.
			Intent started = shadowOf(feed).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
		// Clicked a second time to check that the profile opens for the signed-in user.
		feed.findViewById(R.id.feed_profile).performClick();
		assertEquals("u1", shadowOf(feed).getNextStartedActivity().getStringExtra("userId"));
	}

	@Test
	public void visiblePlayerDownloadsItsFileAndStepsFramesByTiltAndDrag() throws Exception {
		MainFeed feed = openFeed().get();
		TiltrVideo video = MainFeed.videos.get(0);
		TiltrPlayer player = (TiltrPlayer) page(0).findViewById(R.id.watch_video_frame);
		// Waits for the player's frames and for the ready mark that notifyReady shows on the page.
		waitUntil(() -> player.isReady() && page(0).findViewById(R.id.feed_page_ready).getVisibility() == View.VISIBLE);
		// The sequence file is written under the feed's video folder and marked as downloaded in
		// the store.
		assertTrue(new File(Utilities.VIDEOS_STORAGE_PATH, video.getFile_name()).exists());
		TiltrCoreDataService store = new TiltrCoreDataService(app);
		store.open();
		assertTrue(store.getIsDownloadedForFile(video.getFile_name()));

		// Two tilts in opposite directions show that the frame follows the tilt both ways across
		// the eight frames.
		tiltTo(6, 8);
		assertTrue(showsFrame(canvas(0).getCurrentFrame(), 6, 8));
		tiltTo(1, 8);
		assertTrue(showsFrame(canvas(0).getCurrentFrame(), 1, 8));

		// The screen width is split into eight steps, one per frame; with 480 pixels a step is 60,
		// the drag runs from x 30 to 270, and 270 / 60 = 4.5 gives frame 4.
		int step = feed.getResources().getDisplayMetrics().widthPixels / 8;
		long now = SystemClock.uptimeMillis();
		player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, step / 2f, 100, 0));
		player.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, step * 4.5f, 100, 0));
		assertTrue(showsFrame(canvas(0).getCurrentFrame(), 4, 8));
		// Ends the gesture so later touches start a fresh drag.
		player.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, step * 4.5f, 100, 0));
	}

	@Test
	public void aSwipeUpOnThePlayerMakesTheNextVideoTheVisibleOneAndItFollowsTheTilt() throws Exception {
		MainFeed feed = openFeed().get();
		waitUntil(((TiltrPlayer) page(0).findViewById(R.id.watch_video_frame))::isReady);
		View pager = MainFeed.fragment.getmPager();
		// Window coordinates are used because the touches are sent through the activity, not
		// straight to the pager.
		int[] at = new int[2];
		pager.getLocationInWindow(at);
		float x = at[0] + pager.getWidth() / 2f;
		long down = SystemClock.uptimeMillis();
		// The finger goes from 80 to 20 percent of the pager's height in six moves of 10 percent
		// over 140 ms, an upward drag of 60 percent that should flip to the next page.
		feed.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, at[1] + pager.getHeight() * 0.8f, 0));
		for (int i = 1; i <= 6; i++) {
			feed.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x, at[1] + pager.getHeight() * (0.8f - 0.1f * i), 0));
		}
		feed.dispatchTouchEvent(MotionEvent.obtain(down, down + 140, MotionEvent.ACTION_UP, x, at[1] + pager.getHeight() * 0.2f, 0));
		// onPageSelected sets visibleRow, so 1 proves the pager went down one page.
		assertEquals(1, MainFeed.visibleRow);
		TiltrPlayer player = (TiltrPlayer) page(1).findViewById(R.id.watch_video_frame);
		waitUntil(player::isReady);
		// The second video's tilt is checked against its own twelve frames.
		tiltTo(9, 12);
		assertTrue(showsFrame(canvas(1).getCurrentFrame(), 9, 12));
	}

	@Test
	public void theFeedBackFromAVideoOpenedOverItFollowsTheTiltAgain() throws Exception {
		ActivityController<MainFeed> feed = openFeed();
		TiltrPlayer player = (TiltrPlayer) page(0).findViewById(R.id.watch_video_frame);
		waitUntil(player::isReady);
		// Opens top videos over the feed, then a single video over that, so two screens each pause
		// and resume the feed's player.
		feed.get().findViewById(R.id.feed_top).performClick();
		ActivityController<TopVideos> top = startOver(feed, TopVideos.class, shadowOf(feed.get()).getNextStartedActivity());
		ListView list = (ListView) top.get().findViewById(R.id.people_list);
		waitUntil(() -> list.getCount() == 3);
		list.getAdapter().getView(0, null, list).findViewById(R.id.top_video_item1).performClick();
		ActivityController<WatchSingleVideo> watch = startOver(top, WatchSingleVideo.class, shadowOf(top.get()).getNextStartedActivity());
		waitUntil(((TiltrPlayer) watch.get().findViewById(R.id.single_player))::isReady);
		back(watch, top);
		back(top, feed);
		// After both screens close, the feed's first player has to get ready again before it can
		// follow the tilt.
		waitUntil(player::isReady);
		tiltTo(2, 8);
		assertTrue(showsFrame(canvas(0).getCurrentFrame(), 2, 8));
	}

	/** Shares a seed sequence from WatchSequence while the feed waits behind it. */
	private byte[] shareFromWatchSequence(ActivityController<MainFeed> feed) throws Exception {
		// Uses the media bytes of the fifth service video row as the sequence to share.
		byte[] sequence = service.media(service.table("Tiltr_videos").get(4).getAsJsonObject().get("file_url").getAsString());
		File file = new File(Utilities.VIDEOS_TEMP_PATH, "sequence1");
		Files.write(file.toPath(), sequence);
		// Paused as if the share screen covered the feed; it is resumed after the share screen
		// finishes.
		feed.pause();
		Intent intent = new Intent(app, WatchSequence.class).putExtra("filePath", file.getAbsolutePath()).putExtra("framesNumber", 6);
		WatchSequence watch = start(WatchSequence.class, intent).get();
		waitUntil(() -> ((TiltrCanvas) watch.findViewById(R.id.watch_video_frame)).getCurrentFrame() != null);
		((EditText) watch.findViewById(R.id.watch_shared_comment)).setText("Harbour lights");
		watch.findViewById(R.id.watch_share).performClick();
		watch.findViewById(R.id.watch_confirm_share).performClick();
		waitUntil(watch::isFinishing);
		// The shared video is put at the top of the feed, marked as uploading, before the upload
		// ends.
		assertTrue(MainFeed.videos.get(0).isUploading());
		feed.resume();
		return sequence;
	}

	@Test
	public void sharedSequenceTopsTheFeedAndIsUploaded() throws Exception {
		signIn("u1");
		ActivityController<MainFeed> feed = start(MainFeed.class, null);
		waitUntil(() -> MainFeed.videos.size() == 3);
		// Kept so the test can check that the page rebuilt for the shared video releases the old
		// player.
		TiltrPlayer replaced = (TiltrPlayer) page(0).findViewById(R.id.watch_video_frame);
		byte[] sequence = shareFromWatchSequence(feed);
		// Every page is rebuilt on a change, so the replaced player must no longer get sensor
		// events.
		assertFalse(sensors().hasListener(replaced));
		TiltrVideo shared = MainFeed.videos.get(0);
		waitUntil(() -> !shared.isUploading());
		// The upload adds a sixth row holding the video's id and title and media identical to the
		// shared bytes.
		JsonObject row = service.table("Tiltr_videos").get(5).getAsJsonObject();
		assertEquals(shared.getId_azure(), row.get("id").getAsString());
		assertEquals("Harbour lights", row.get("shared_comment").getAsString());
		assertArrayEquals(sequence, service.media(row.get("file_url").getAsString()));
		TiltrCoreDataService store = new TiltrCoreDataService(app);
		store.open();
		// A finished upload leaves nothing queued for later and keeps the video in the local
		// store.
		assertTrue(store.getAllLaterVideosFromDB().isEmpty());
		assertTrue(store.videoExistsInDatabase(shared));
		assertFalse(WatchSequence.videoForLaterShouldBeRemoved);
	}

	@Test
	public void failedUploadLeavesTheSequenceQueuedForLater() throws Exception {
		signIn("u1");
		ActivityController<MainFeed> feed = start(MainFeed.class, null);
		waitUntil(() -> MainFeed.videos.size() == 3);
		// The service is stopped before sharing, so the upload fails.
		service.stop();
		shareFromWatchSequence(feed);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Upload failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		TiltrCoreDataService store = new TiltrCoreDataService(app);
		store.open();
		// The failed share stays queued for later with its title, and the feed goes back to its
		// three service videos.
		assertEquals("Harbour lights", store.getAllLaterVideosFromDB().get(0).getShared_comments());
		assertEquals(3, MainFeed.videos.size());
		assertFalse(WatchSequence.videoForLaterShouldBeRemoved);
	}
}
