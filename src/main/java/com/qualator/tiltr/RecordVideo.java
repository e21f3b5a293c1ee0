/*
 * Captures a frame sequence driven by tilting the phone. After the start button, onSensorChanged
 * raises takeFrame each time the swept angle crosses a new STEP_DEGREES step, and onPreviewFrame
 * clears that flag by turning the next camera preview frame into JPEG bytes. The two callbacks
 * share recording, takeFrame, startAngle and lastStep, and the frame count, previousFrames
 * included, decides when to stop. finishRecording turns each frame upright, writes the frames
 * separated by FRAME_MARKER to a new temp file or the resumed one, and hands the path and total
 * count to WatchSequence. The camera is opened in onResume and released in onPause.
 */
package com.qualator.tiltr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.tiltology.R;

import com.qualator.tiltr.Models.ImageTaken;
import com.qualator.tiltr.util.ArcGyroView;
import com.qualator.tiltr.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Records a sequence: while the user tilts the phone, each new step of the tilt takes a frame from
 * the camera's preview, until "max_frames" or the stop button. An unfinished video ("filePath",
 * "framesNumber", "video_title") gets the new frames added to its file.
 */
public class RecordVideo extends Activity implements SensorEventListener, Camera.PreviewCallback, SurfaceHolder.Callback, View.OnClickListener {

	/** Separates the JPEG frames in a sequence file; WatchSequence and TiltrPlayer split on it. */
	static final String FRAME_MARKER = "xTyR8io0mlNhTe1dIVXsd3c9wsE4r6ytG8w";
	/** Degrees of tilt between two frames. */
	static final double STEP_DEGREES = 2;

	private Camera camera;
	private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	private SurfaceHolder surfaceHolder;
	private SensorManager sensorManager;
	private ArcGyroView arcView;
	private TextView countTV;
	private Button recordButton;
	/**
	 * Frames of this session only; previousFrames counts the ones already in a resumed file.
	 */
	private ArrayList<ImageTaken> frames = new ArrayList<ImageTaken>();
	private String filePath;
	private int previousFrames;
	private int maxFrames;
	private boolean recording;
	private boolean takeFrame;
	/**
	 * NaN until the first gravity reading after start, which then becomes the zero of the swept
	 * angle.
	 */
	private double startAngle;
	/**
	 * The highest step reached so far, so tilting back does not ask for frames again.
	 */
	private int lastStep;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_video);
		filePath = getIntent().getStringExtra("filePath");
		// Without a resumed video this is 0, so the count and the limit apply to the new frames
		// alone.
		previousFrames = getIntent().getIntExtra("framesNumber", 0);
		// The frame limit defaults to 50 when the preference was never saved.
		maxFrames = getSharedPreferences("preferences", MODE_PRIVATE).getInt("max_frames", 50);
		arcView = (ArcGyroView) findViewById(R.id.record_arc);
		countTV = (TextView) findViewById(R.id.record_count);
		recordButton = (Button) findViewById(R.id.record_start);
		recordButton.setOnClickListener(this);
		findViewById(R.id.record_back).setOnClickListener(this);
		surfaceHolder = ((SurfaceView) findViewById(R.id.record_preview)).getHolder();
		surfaceHolder.addCallback(this);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		countTV.setText(previousFrames + " / " + maxFrames);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no camera, the activity stays open without a preview or sensor listener, since the
		// method returns before either is set up.
		if (Camera.getNumberOfCameras() == 0) {
			Utilities.createAlert("No camera", "This device has no camera to record with", "Back", this).show();
			return;
		}
		Camera.getCameraInfo(0, cameraInfo);
		// Always camera 0. cameraInfo describes that same camera, and onPreviewFrame and upright
		// use its orientation and facing.
		camera = Camera.open(0);
		camera.setPreviewCallback(this);
		// On return from pause the surface still exists and surfaceCreated will not be called
		// again, so the preview is started here. On first start surfaceCreated does it once the
		// surface is ready.
		if (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
			surfaceCreated(surfaceHolder);
		}
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering and dropping the callback before release ensures no sensor or preview
		// event reaches a camera that was already released.
		sensorManager.unregisterListener(this);
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			// Setting it to null lets surfaceCreated and the next onResume tell that there is no
			// open camera.
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The surface can be created while no camera is open, before onResume opens it or after
		// the no-camera case.
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			// Turns the preview by the camera's mounting angle. The saved frames are turned
			// separately in upright.
			camera.setDisplayOrientation(cameraInfo.orientation);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.record_start:
			if (recording) {
				finishRecording();
			} else {
				recording = true;
				// NaN makes the next sensor reading set the start angle, and takeFrame takes the
				// very first frame at that angle, before any tilt.
				startAngle = Double.NaN;
				lastStep = 0;
				takeFrame = true;
				recordButton.setText(R.string.record_stop);
			}
			break;
		case R.id.record_back:
			finish();
			break;
		}
	}

	/** Each new step of the angle swept since the start asks for a frame. */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Readings before start or after stop are ignored; only the gravity sensor registered in
		// onResume is used.
		if (!recording || event.sensor.getType() != Sensor.TYPE_GRAVITY) {
			return;
		}
		double norm = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
		// The share of gravity along the device's x axis gives the tilt in degrees, from -90 to
		// 90. For example, x = -4.9 with a norm of 9.8 gives asin(0.5) = 30.
		double angle = Math.toDegrees(Math.asin(-event.values[0] / norm));
		if (Double.isNaN(startAngle)) {
			startAngle = angle;
		}
		// The absolute difference means tilting either way from the start sweeps the same.
		double swept = Math.abs(angle - startAngle);
		arcView.setAngle((float) -swept);
		// Steps grow by one every STEP_DEGREES. A sweep of 30 degrees at 2 degrees a step is step
		// 15.
		int step = (int) (swept / STEP_DEGREES);
		// A jump over several steps at once, say from 3 to 6, still sets the one flag, so it
		// yields a single frame.
		if (step > lastStep) {
			lastStep = step;
			takeFrame = true;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Most preview frames pass through here unused; only a raised flag while recording takes
		// one.
		if (!recording || !takeFrame) {
			return;
		}
		// Cleared before the slow conversion, so each request takes exactly one frame.
		takeFrame = false;
		Camera.Size size = camera.getParameters().getPreviewSize();
		ImageTaken frame = new ImageTaken();
		// The frame is kept as JPEG straight away, not as raw preview bytes.
		frame.setImgData(toJpeg(data, size.width, size.height));
		frame.setFrameOrientation(cameraInfo.orientation);
		// Stored as 1 or 0 so that upright can mirror frames from the front camera.
		frame.setIsFrontCam(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 1 : 0);
		frames.add(frame);
		countTV.setText((previousFrames + frames.size()) + " / " + maxFrames);
		// Counts the resumed frames too. Resuming at 30 with a limit of 50 stops after 20 new
		// frames.
		if (previousFrames + frames.size() >= maxFrames) {
			finishRecording();
		}
	}

	/** Turns an NV21 preview frame into JPEG bytes. */
	static byte[] toJpeg(byte[] nv21, int width, int height) {
		// The result is a full ARGB pixel per preview pixel; the Y plane alone holds width *
		// height bytes.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The & 0xff turns Java's signed byte into 0 to 255.
				int luma = nv21[y * width + x] & 0xff;
				// The V and U bytes follow the Y plane, one pair for each 2x2 block. Row y >> 1 of
				// that area and the even column x & ~1 find the pair. For x = 5 and y = 3 the pair
				// sits at width * height + width + 4.
				int chroma = width * height + (y >> 1) * width + (x & ~1);
				// In this layout V comes first and U after it. Both are centred on 128.
				int v = (nv21[chroma] & 0xff) - 128;
				int u = (nv21[chroma + 1] & 0xff) - 128;
				// The weighted sums can leave 0 to 255, so each channel is clamped before it is
				// packed.
				int r = clamp(luma + 1.402 * v);
				int g = clamp(luma - 0.344 * u - 0.714 * v);
				int b = clamp(luma + 1.772 * u);
				pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		// The bitmap is only a step toward the JPEG bytes and is recycled right after compressing.
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		bitmap.recycle();
		return out.toByteArray();
	}

	private static int clamp(double value) {
		// Truncates to int after limiting to 0 to 255, so 260.7 becomes 255 and -3 becomes 0.
		return (int) Math.max(0, Math.min(255, value));
	}

	/**
	 * The frame's JPEG turned clockwise by the camera's orientation, and mirrored when it comes
	 * from the front camera, so that its top is the scene's top as the user held the phone.
	 */
	static byte[] upright(ImageTaken frame) {
		Bitmap taken = BitmapFactory.decodeByteArray(frame.getImgData(), 0, frame.getImgData().length);
		Matrix matrix = new Matrix();
		// The rotation comes first and the mirror after it, so the front camera's image is flipped
		// on the axis it has once upright.
		matrix.postRotate(frame.getFrameOrientation());
		if (frame.getIsFrontCam() == 1) {
			matrix.postScale(-1, 1);
		}
		// Filtering smooths the resample when the rotation is not a multiple of 90.
		Bitmap turned = Bitmap.createBitmap(taken, 0, 0, taken.getWidth(), taken.getHeight(), matrix, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		turned.compress(Bitmap.CompressFormat.JPEG, 80, out);
		// Both bitmaps are recycled; only the JPEG bytes leave the method.
		taken.recycle();
		turned.recycle();
		return out.toByteArray();
	}

	/**
	 * Writes the frames as one sequence file, after the frames already in the file when resuming,
	 * and opens it in WatchSequence.
	 */
	private void finishRecording() {
		// Cleared first, so sensor and preview callbacks arriving during the slow write add
		// nothing. This also ends the session when the limit in onPreviewFrame is reached.
		recording = false;
		recordButton.setText(R.string.record_start);
		// A stop before any frame was taken saves nothing and stays on this screen.
		if (frames.isEmpty()) {
			return;
		}
		File file;
		// A resumed video writes into its own file; otherwise a new file in the temp folder is
		// named after the current time in milliseconds.
		if (filePath != null) {
			file = new File(filePath);
		} else {
			new File(Utilities.VIDEOS_TEMP_PATH).mkdirs();
			file = new File(Utilities.VIDEOS_TEMP_PATH, "sequence" + new Date().getTime());
		}
		try {
			// Frames are appended only to a file that exists and has content; an empty or missing
			// file is written from the start.
			boolean append = file.exists() && file.length() > 0;
			FileOutputStream out = new FileOutputStream(file, append);
			for (int i = 0; i < frames.size(); i++) {
				// The marker goes only between frames. A new file with three frames becomes F0 M
				// F1 M F2, and adding two more later gives F2 M F3 M F4 after it.
				if (append || i > 0) {
					// ISO-8859-1 maps each character to one byte, so the marker bytes are the same
					// wherever the file is split.
					out.write(FRAME_MARKER.getBytes("ISO-8859-1"));
				}
				out.write(upright(frames.get(i)));
			}
			out.close();
		} catch (IOException e) {
			Utilities.createAlert("Error", "The video could not be saved", "Back", this).show();
			return;
		}
		Intent watchIntent = new Intent(this, WatchSequence.class);
		watchIntent.putExtra("filePath", file.getAbsolutePath());
		// The total includes the resumed frames, so WatchSequence knows how many frames the whole
		// file holds.
		watchIntent.putExtra("framesNumber", previousFrames + frames.size());
		// The title of a resumed video is passed on only when it was given.
		if (getIntent().hasExtra("video_title")) {
			watchIntent.putExtra("video_title", getIntent().getStringExtra("video_title"));
		}
		startActivity(watchIntent);
		// Finishing keeps Back in WatchSequence from returning to a recorder whose frames are
		// already saved.
		finish();
	}
}
