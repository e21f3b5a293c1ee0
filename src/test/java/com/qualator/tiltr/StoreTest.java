/*
 * Tests the local database service, the shared bitmap memory cache and the ResumeVideos screen
 * that lists saved-for-later sequences, with no service running. Each test gets a freshly opened
 * store and the app's folders. Videos are built with fixed field values so each one read back can
 * be checked field by field.
 */
package com.qualator.tiltr;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ListView;

import com.qualator.tiltr.Models.TiltrVideo;
import com.qualator.tiltr.Models.User;
import com.qualator.tiltr.coredata.TiltrCoreDataService;
import com.qualator.tiltr.util.TiltrMemoryCache;
import com.qualator.tiltr.util.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import co.tiltology.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local store, the memory cache and the saved-for-later screen that rest on them. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	private TiltrCoreDataService store;

	@Before
	public void openStore() {
		store = new TiltrCoreDataService(RuntimeEnvironment.getApplication());
		store.open();
		// Creates the folders the resume test writes its sequence and thumbnail into.
		Utilities.createFolders();
	}

	private static TiltrVideo video(String id, String fileName, long uploaded) {
		return new TiltrVideo(id, "u1", "Ana Lima", new Date(uploaded), "Title " + id, "http://media/" + id + ".jpg", new Date(),
				fileName, "http://media/" + fileName, true, false, 10, false, 7, "u1", null);
	}

	@Test
	public void theSignedInUserIsReplacedReadBackAndSignedOut() {
		store.setCurrentUser(new User("u9", "old@example.com", "Old", "http://p/old.jpg", "d", "http://old"));
		// A second setCurrentUser replaces the first, so reading back yields the later user's six
		// fields.
		store.setCurrentUser(new User("u1", "ana@example.com", "Ana", "http://p/ana.jpg", "Lisbon", "http://ana"));
		User user = store.getCurrentUser();
		assertEquals("u1", user.getId_azure());
		assertEquals("ana@example.com", user.getEmail_address());
		assertEquals("Ana", user.getUsername());
		assertEquals("http://p/ana.jpg", user.getProfilePictureUrl());
		assertEquals("Lisbon", user.getUserDescription());
		assertEquals("http://ana", user.getUserUrl());
		store.insertVideoInDatabase(video("v1", "v1.tiltr", 1000));
		// Signing out clears both the user and the stored videos.
		store.cleanUserDB();
		assertNull(store.getCurrentUser());
		assertTrue(store.getAllVideosFromDB().isEmpty());
	}

	@Test
	public void downloadedVideosAreStoredOnceWithTheirDownloadedFlag() {
		assertTrue(store.insertVideoInDatabase(video("v1", "v1.tiltr", 1000)));
		assertTrue(store.insertVideoInDatabase(video("v2", "v2.tiltr", 5000)));
		// The same id again is refused even with another upload date, leaving two rows.
		assertFalse(store.insertVideoInDatabase(video("v1", "v1.tiltr", 9000)));
		ArrayList<TiltrVideo> videos = store.getAllVideosFromDB();
		assertEquals(2, videos.size());
		// TiltrVideo's own ordering puts the later upload first, so v2 at 5000 leads v1 at 1000.
		java.util.Collections.sort(videos);
		TiltrVideo newest = videos.get(0);
		assertEquals("v2", newest.getId_azure());
		assertEquals(5000, newest.getUpload_date().getTime());
		assertTrue(newest.isIs_gyro());
		assertFalse(newest.isIs_landscape());
		assertEquals(10, newest.getFrames_number());
		assertEquals(7, newest.getViewsNumber());
		// The owner name reads back as the four-letter text "null", not a null reference.
		assertEquals("null", newest.getOwner_name());

		assertFalse(store.getIsDownloadedForFile("v1.tiltr"));
		// An unknown file name reads as not downloaded rather than failing.
		assertFalse(store.getIsDownloadedForFile("unknown.tiltr"));
		store.setVideoDownloaded("v1.tiltr", true);
		assertTrue(store.getIsDownloadedForFile("v1.tiltr"));
		// The flag set by file name shows on the row fetched by id.
		assertTrue(store.getTiltrVideoByIdAzure("v1").isDownlaoded());
		store.deleteVideoWithIdAzure("v1");
		assertNull(store.getTiltrVideoByIdAzure("v1"));
	}

	@Test
	public void closeClosesTheDatabaseThatOpenOpened() {
		store.close();
		// Queries on a closed store throw IllegalStateException.
		assertThrows(IllegalStateException.class, store::getAllVideosFromDB);
	}

	@Test
	public void removeTempLaterDropsOnlyTheRowsQueuedForSharing() {
		// The boolean marks a row as queued for sharing; only the row passed true is removed
		// below.
		store.insertLaterVideoInDatabase(new TiltrVideo(-1, "Kept", "kept.jpg", "kept", false, false, 12), false);
		store.insertLaterVideoInDatabase(new TiltrVideo(-1, "Shared", "shared.jpg", "shared", false, false, 50), true);
		store.removeTempLater();
		ArrayList<TiltrVideo> later = store.getAllLaterVideosFromDB();
		assertEquals(1, later.size());
		assertEquals("Kept", later.get(0).getShared_comments());
		assertEquals("kept.jpg", later.get(0).getThumbnailName());
		assertEquals("kept", later.get(0).getFile_name());
		assertEquals(12, later.get(0).getFrames_number());
		// Deletion goes by the database id read back from the store.
		store.deleteFromSavedWithId(later.get(0).getDatabaseId());
		assertTrue(store.getAllLaterVideosFromDB().isEmpty());
	}

	@Test
	public void theMemoryCacheStopsAtItsLimitAndClearingEmptiesIt() {
		TiltrMemoryCache cache = TiltrMemoryCache.getSharedManager();
		cache.clearAllBitmaps(0);
		// The cache is a shared singleton, so its limit is swapped by reflection and restored in
		// finally; left at 1 it would refuse bitmaps in later tests.
		int limit = ReflectionHelpers.getField(cache, "maxSize");
		ReflectionHelpers.setField(cache, "maxSize", 1);
		try {
			Bitmap first = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
			cache.addBitmapWithKey("v1 0", first);
			// At a limit of 1 the second bitmap is refused rather than evicting the first.
			cache.addBitmapWithKey("v1 1", Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
			assertEquals(first, cache.getBitmapWithKey("v1 0"));
			assertNull(cache.getBitmapWithKey("v1 1"));
			assertTrue(cache.isFull());
			// Clearing with 1 also recycles the cached bitmaps.
			cache.clearAllBitmaps(1);
			assertTrue(first.isRecycled());
			assertNull(cache.getBitmapWithKey("v1 0"));
			assertFalse(cache.isFull());
		} finally {
			ReflectionHelpers.setField(cache, "maxSize", limit);
		}
	}

	@Test
	public void resumeVideosListsASavedVideoAndDeletesItWithItsFiles() throws Exception {
		// This class does not extend the base test case, so the signed-in user is set by hand.
		MainFeed.currentUser = new User("u1", "ana@example.com", "Ana", "http://p/ana.jpg", "", "");
		File sequence = new File(Utilities.VIDEOS_LATER_PATH, "later1");
		File thumbnail = new File(Utilities.THUMBNAIL_LATER_PATH, "later1.jpg");
		org.apache.commons.io.FileUtils.writeByteArrayToFile(sequence, new byte[] { 1, 2, 3 });
		Bitmap.createBitmap(9, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, new java.io.FileOutputStream(thumbnail));
		store.insertLaterVideoInDatabase(new TiltrVideo(-1, "Pier at dusk", "later1.jpg", "later1", false, false, 50), false);
		// This row's thumbnail file is never written, and the list leaves it out, showing one
		// entry.
		store.insertLaterVideoInDatabase(new TiltrVideo(-1, "No thumbnail", "missing.jpg", "later2", false, false, 50), false);

		try (ActivityController<ResumeVideos> controller = Robolectric.buildActivity(ResumeVideos.class).setup()) {
			ResumeVideos screen = controller.get();
			ListView list = (ListView) screen.findViewById(R.id.resume_list);
			long deadline = System.currentTimeMillis() + 10000;
			// The list fills after setup, so the looper is run until it has a row, for ten seconds
			// at most.
			while (list.getCount() == 0 && System.currentTimeMillis() < deadline) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, list.getCount());
			assertEquals("Pier at dusk", ((TiltrVideo) list.getItemAtPosition(0)).getShared_comments());

			// Deleting from a freshly built row view removes the sequence and thumbnail files.
			list.getAdapter().getView(0, null, list).findViewById(R.id.resume_item_delete_image).performClick();
			assertFalse(sequence.exists());
			assertFalse(thumbnail.exists());
			// One of the two rows stays in the store; with its list emptied the screen finishes
			// and says so in a toast.
			assertEquals(1, store.getAllLaterVideosFromDB().size());
			assertTrue(screen.isFinishing());
			assertEquals("All videos have been deleted", ShadowToast.getTextOfLatestToast());
		}
	}
}
