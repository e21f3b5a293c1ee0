/*
 * Exercises recording, tilt playback and the save-for-later and resume loop under Robolectric.
 * Grey camera preview frames are fed to RecordVideo's preview callback while gravity events roll
 * the phone step by step. The test then follows the intent the recorder opens: its file path and
 * frame count go into WatchSequence. There, tiltTo picks a frame and the red channel at the centre
 * shows which grey was played. Every test relies on the back camera and signed-in user set up
 * before it.
 */
package com.qualator.tiltr;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import com.qualator.tiltr.coredata.TiltrCoreDataService;
import com.qualator.tiltr.util.TiltrCanvas;
import com.qualator.tiltr.util.Utilities;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import co.tiltology.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording, and the record, watch, save for later and resume loop. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordTest extends ServiceTestCase {

	@Before
	public void giveTheDeviceACamera() {
		// Camera 0 is a back camera mounted at 90 degrees; the orientation test later replaces
		// this entry with a front camera.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		signIn("u1");
	}

	/** A grey preview frame of the given luma, as the camera hands it over (NV21, 640x480). */
	private static byte[] greyFrame(int luma) {
		// NV21 is a full luma plane of 640*480 = 307200 bytes followed by interleaved chroma of
		// half that, 153600 bytes, for 460800 in all.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, 0, 640 * 480, (byte) luma);
		// Chroma of 128 is neutral, so the frame decodes to a grey whose level is the luma value.
		Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
		return nv21;
	}

	private void tiltBy(double degrees) {
		Sensor gravity = ((SensorManager) app.getSystemService(SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_GRAVITY);
		double rad = Math.toRadians(degrees);
		// Gravity for a roll about the long axis; at 2.5 degrees x is about -9.807 * 0.0436 =
		// -0.428 and z about 9.797.
		float[] values = { (float) (-SensorManager.GRAVITY_EARTH * Math.sin(rad)), 0f, (float) (SensorManager.GRAVITY_EARTH * Math.cos(rad)) };
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, values).build(), gravity);
	}

	private static final String SENSOR_SERVICE = android.content.Context.SENSOR_SERVICE;

	private static byte[][] greyFrames(int... lumas) {
		byte[][] previews = new byte[lumas.length][];
		for (int i = 0; i < lumas.length; i++) {
			previews[i] = greyFrame(lumas[i]);
		}
		return previews;
	}

	/** Records one of the preview frames a step of tilt and returns the intent it opens. */
	private Intent record(Intent intent, byte[]... previews) {
		RecordVideo recorder = start(RecordVideo.class, intent).get();
		recorder.findViewById(R.id.record_start).performClick();
		ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(recorder, "camera"));
		for (int i = 0; i < previews.length; i++) {
			// Frame i is taken at i * 2.5 degrees, so four frames span 0 to 7.5 degrees.
			tiltBy(i * 2.5);
			camera.invokePreviewCallback(previews[i]);
			// A white frame follows each one at the same tilt; the frame counts the tests assert
			// expect it not to be written as a frame of its own.
			camera.invokePreviewCallback(greyFrame(255));
		}
		// The recorder can already be finishing, as when the resume test's 3 saved and 2 new
		// frames meet its limit of 5, so the stop click is made only while it is open.
		if (!recorder.isFinishing()) {
			recorder.findViewById(R.id.record_start).performClick();
		}
		assertTrue(recorder.isFinishing());
		return shadowOf(recorder).getNextStartedActivity();
	}

	private static int lumaOf(Bitmap frame) {
		// The frames are grey, so red equals luma.
		return Color.red(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
	}

	private WatchSequence watch(Intent intent) throws Exception {
		WatchSequence watch = start(WatchSequence.class, intent).get();
		waitUntil(() -> ((TiltrCanvas) watch.findViewById(R.id.watch_video_frame)).getCurrentFrame() != null);
		return watch;
	}

	private static byte[] greyJpeg(int luma) {
		Bitmap frame = Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.rgb(luma, luma, luma));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Test
	public void aSequenceWhoseMiddleFrameDoesNotDecodeStillPlaysTheOthers() throws Exception {
		// ISO-8859-1 maps each char to one byte and back, so the marker and binary JPEG data keep
		// their exact bytes on write and on the later string reads.
		byte[] marker = RecordVideo.FRAME_MARKER.getBytes("ISO-8859-1");
		ByteArrayOutputStream sequence = new ByteArrayOutputStream();
		sequence.write(greyJpeg(40));
		sequence.write(marker);
		sequence.write("not a picture".getBytes("ISO-8859-1"));
		sequence.write(marker);
		sequence.write(greyJpeg(220));
		File file = new File(Utilities.VIDEOS_TEMP_PATH, "broken");
		FileUtils.writeByteArrayToFile(file, sequence.toByteArray());
		WatchSequence watch = watch(new Intent(app, WatchSequence.class).putExtra("filePath", file.getAbsolutePath()).putExtra("framesNumber", 3));
		// tiltTo(0, 3) gives a roll of 0.5/3 - 0.5 = -0.333 radians, picking the first frame, luma
		// 40; the 12 levels of slack cover JPEG loss.
		tiltTo(0, 3);
		assertEquals(40, lumaOf(((TiltrCanvas) watch.findViewById(R.id.watch_video_frame)).getCurrentFrame()), 12);
	}

	@Test
	public void recordedFramesAreShownForTheTilt() throws Exception {
		Intent opened = record(new Intent(app, RecordVideo.class), greyFrames(40, 100, 160, 220));
		assertEquals(WatchSequence.class.getName(), opened.getComponent().getClassName());
		assertEquals(4, opened.getIntExtra("framesNumber", 0));
		String content = FileUtils.readFileToString(new File(opened.getStringExtra("filePath")), "ISO-8859-1");
		// split drops trailing empty strings, so a marker after the last frame adds no part, while
		// four frames need three markers between them.
		assertEquals(4, content.split(RecordVideo.FRAME_MARKER).length);

		WatchSequence watch = watch(opened);
		TiltrCanvas canvas = (TiltrCanvas) watch.findViewById(R.id.watch_video_frame);
		// Roll (3 + 0.5)/4 - 0.5 = 0.375 radians picks the fourth frame, luma 220; 1.5/4 - 0.5 =
		// -0.125 picks the second, luma 100.
		tiltTo(3, 4);
		assertEquals(220, lumaOf(canvas.getCurrentFrame()), 12);
		tiltTo(1, 4);
		assertEquals(100, lumaOf(canvas.getCurrentFrame()), 12);
	}

	/** Records a dark 640x480 preview frame with a bright mark at its top left and reads the written frame back. */
	private Bitmap recordMarkedFrame() throws Exception {
		byte[] marked = greyFrame(40);
		// Luma rows 0 to 47, columns 0 to 63, become 250: a 64x48 block at the sensor's top left.
		for (int y = 0; y < 48; y++) {
			Arrays.fill(marked, y * 640, y * 640 + 64, (byte) 250);
		}
		byte[] written = FileUtils.readFileToByteArray(new File(record(new Intent(app, RecordVideo.class), marked).getStringExtra("filePath")));
		return BitmapFactory.decodeByteArray(written, 0, written.length);
	}

	private static boolean bright(Bitmap frame, int x, int y) {
		return Color.red(frame.getPixel(x, y)) > 200;
	}

	@Test
	public void framesAreWrittenTurnedByTheCameraOrientationAndMirroredFromTheFrontCamera() throws Exception {
		Bitmap back = recordMarkedFrame();
		assertEquals(480, back.getWidth());
		assertEquals(640, back.getHeight());
		// Turned a quarter clockwise, the block lands at x 432 to 479, y 0 to 63, so (455, 25) is
		// bright and (25, 25) stays dark.
		assertTrue(bright(back, 455, 25));
		assertFalse(bright(back, 25, 25));

		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, front);
		Bitmap selfie = recordMarkedFrame();
		assertEquals(480, selfie.getWidth());
		// Turned by 270 and mirrored, the block ends at the bottom right, x 432 to 479, y 576 to
		// 639.
		assertTrue(bright(selfie, 455, 615));
		assertFalse(bright(selfie, 25, 615));
	}

	@Test
	public void savedForLaterIsListedAndResumingAddsFramesToTheSameFile() throws Exception {
		// A limit of five frames, which the resumed recording of two more reaches.
		app.getSharedPreferences("preferences", 0).edit().putInt("max_frames", 5).commit();
		WatchSequence watch = watch(record(new Intent(app, RecordVideo.class), greyFrames(40, 100, 160)));
		((EditText) watch.findViewById(R.id.watch_shared_comment)).setText("Pier at dusk");
		watch.findViewById(R.id.watch_share).performClick();
		watch.findViewById(R.id.watch_save_for_later).performClick();
		waitUntil(watch::isFinishing);

		ResumeVideos resume = start(ResumeVideos.class, null).get();
		ListView list = (ListView) resume.findViewById(R.id.resume_list);
		waitUntil(() -> list.getCount() == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent resumed = shadowOf(resume).getNextStartedActivity();
		assertEquals(RecordVideo.class.getName(), resumed.getComponent().getClassName());
		assertEquals(3, resumed.getIntExtra("framesNumber", 0));

		Intent opened = record(resumed, greyFrames(200, 240));
		// Resuming appends to the saved file and carries the saved comment on as the title.
		assertEquals(resumed.getStringExtra("filePath"), opened.getStringExtra("filePath"));
		assertEquals(5, opened.getIntExtra("framesNumber", 0));
		assertEquals("Pier at dusk", opened.getStringExtra("video_title"));
		String content = FileUtils.readFileToString(new File(opened.getStringExtra("filePath")), "ISO-8859-1");
		assertEquals(5, content.split(RecordVideo.FRAME_MARKER).length);
		WatchSequence again = watch(opened);
		// Roll 4.5/5 - 0.5 = 0.4 radians picks the fifth frame, the last one added on resume, luma
		// 240.
		tiltTo(4, 5);
		assertEquals(240, lumaOf(((TiltrCanvas) again.findViewById(R.id.watch_video_frame)).getCurrentFrame()), 12);
	}

	@Test
	public void anEmptyTitleIsRefusedAndOfflineShareOffersSaveForLater() throws Exception {
		WatchSequence watch = watch(record(new Intent(app, RecordVideo.class), greyFrames(40, 100)));
		watch.findViewById(R.id.watch_share).performClick();
		watch.findViewById(R.id.watch_save_for_later).performClick();
		assertEquals("Invalid video title", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		TiltrCoreDataService store = new TiltrCoreDataService(app);
		store.open();
		// With an empty comment, saving is refused and nothing reaches the later store.
		assertTrue(store.getAllLaterVideosFromDB().isEmpty());

		shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((EditText) watch.findViewById(R.id.watch_shared_comment)).setText("Offline tilt");
		watch.findViewById(R.id.watch_confirm_share).performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Internet connection", shadowOf(offer).getTitle().toString());
		// Accepting the offline offer saves the sequence with its comment and adds nothing to the
		// feed list.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(watch::isFinishing);
		assertEquals("Offline tilt", store.getAllLaterVideosFromDB().get(0).getShared_comments());
		assertTrue(MainFeed.videos.isEmpty());
	}
}
