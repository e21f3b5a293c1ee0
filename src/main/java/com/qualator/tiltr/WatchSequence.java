/*
 * Plays back a tilt-controlled frame sequence from a single file and lets the user share it now or
 * save it for later. A background task splits the file into frames, decodes each into the shared
 * memory cache under keys "Watching 0", "Watching 1" and so on, and picks a thumbnail; only when
 * it finishes does isCached let the gravity sensor and horizontal drags choose frames through
 * setFrame. A finger on the frame switches the sensor off until it lifts, so the two inputs never
 * pick frames at the same time. Sharing or saving writes the raw bytes and a JPEG thumbnail in a
 * second background task, which finishes the activity when done.
 */
package com.qualator.tiltr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import co.tiltology.R;

import com.qualator.tiltr.Models.TiltrVideo;
import com.qualator.tiltr.Models.User;
import com.qualator.tiltr.coredata.TiltrCoreDataService;
import com.qualator.tiltr.util.GestureListener;
import com.qualator.tiltr.util.TiltrCanvas;
import com.qualator.tiltr.util.TiltrMemoryCache;
import com.qualator.tiltr.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class WatchSequence extends Activity implements SensorEventListener, View.OnClickListener {
	
	private TiltrCanvas videoFrame;
	private TiltrMemoryCache cacheManager;
	private SensorManager sensorManager;
	private ImageView shareButton;
	private ImageView cancelWatchButton;
	
	private ImageView confirmShareButton;
	private ImageView cancelShareButton;
	private ImageView saveForLaterButton;
	
	private LinearLayout shareLayout;
	
	private int currentImageIndex;
	private int framesNumber;
	/**
	 * Smoothing weight for lowPass: each call moves the output only this fraction of the way
	 * toward the new reading.
	 */
	static final float ALPHA = 0.000002f; 
	protected float[] accelVals;
	private ImageView backButton;
	private ImageView thumbnailImage;
	private TiltrCoreDataService databaseService;
	private EditText statusET;
	private float[] rotationMatrix = new float[9];
	private float[] gravity = new float[3];
	private Typeface proximaBold;
	/**
	 * Cleared on touch-down and set again on touch-up, so tilt updates are ignored while a finger
	 * drags frames.
	 */
	private boolean shouldUseGyro = true;
	private GestureDetector mGestureDetector;
	
	/**
	 * Set only in AddToCache.onPostExecute; until then touch and sensor input do not change
	 * frames.
	 */
	private boolean isCached;
	private DisplayMetrics dm;
	/**
	 * X of the last point where a frame change happened (or of touch-down), the origin for
	 * measuring the next one-frame-width move.
	 */
	private float originalDownX;
	/**
	 * Read by SaveFilesForLater.onPostExecute; true only on the online share path, where the new
	 * video is also put at the top of MainFeed's list.
	 */
	private boolean shouldAdd;
	public static Boolean videoForLaterShouldBeRemoved = false; 
	
	private String filePath;
	private Bitmap videoThumbnail;
	/**
	 * Raw bytes of the whole sequence file, kept so the save task can write them unchanged.
	 */
	private byte[] fileData;
	private ProgressDialog pDialog;
	
	/**
	 * Collects tilt angles until three are gathered; onSensorChanged then averages and clears it.
	 */
	ArrayList<Double> valuesAv = new ArrayList<Double>();
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.watch_sequence_activity);
		
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
				
		databaseService = new TiltrCoreDataService(this);
		
		cacheManager = TiltrMemoryCache.getSharedManager();
		videoFrame = (TiltrCanvas) findViewById(R.id.watch_video_frame);
		shareButton = (ImageView) findViewById(R.id.watch_share);
		cancelWatchButton = (ImageView) findViewById(R.id.watch_cancel);
		shareLayout = (LinearLayout) findViewById(R.id.watch_share_layout);
		confirmShareButton = (ImageView) findViewById(R.id.watch_confirm_share);
		cancelShareButton = (ImageView) findViewById(R.id.watch_cancel_share);
		saveForLaterButton = (ImageView) findViewById(R.id.watch_save_for_later);
		backButton = (ImageView) findViewById(R.id.share_back);
		thumbnailImage = (ImageView) findViewById(R.id.watch_thumbnail);
		statusET = (EditText) findViewById(R.id.watch_shared_comment);
		
		filePath = getIntent().getStringExtra("filePath");
		
		framesNumber = getIntent().getIntExtra("framesNumber", 0);
		// Playback starts on the middle frame, e.g. 36 frames gives index 18.
		currentImageIndex = framesNumber/2;
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		proximaBold = Typeface.createFromAsset(getAssets(), "fonts/proxima_bold.otf");
		
		
		mGestureDetector = new GestureDetector(this, new GestureListener());
		
		videoFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	
            	// Every event is consumed (the listener returns true), so the view sees the whole
            	// down-move-up sequence.
            	switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		            	try
		            	{
		            		WatchSequence.this.shouldUseGyro = false;
		            	}
		            	catch (Exception e)
		            	{
		            		
		            	}
		            	originalDownX = event.getX();
		            	break;

	            	case MotionEvent.ACTION_UP:
	            		try
	            		{
	            			WatchSequence.this.shouldUseGyro = true;
	            		}
	            		catch (Exception e)
	            		{
	            			
	            		}
	            		
	            		break;

	            	case MotionEvent.ACTION_MOVE:
	            		boolean result = mGestureDetector.onTouchEvent(event);
	            		if (result)
	            		{
	            			try
	            			{
		            				if (isCached)
			            			{
		            						// Change frame only once the finger moved by at least one frame width
				            				if (GestureListener.currentX-originalDownX >= dm.widthPixels/framesNumber || GestureListener.currentX-originalDownX <= -dm.widthPixels/framesNumber)
			            					{
				            					float frameWidth = dm.widthPixels / framesNumber;
				            					// The frame is picked by absolute finger position,
				            					// not by the distance moved: at x = 455 with
				            					// 30-pixel steps, index is 15.
				            					int index = (int)(GestureListener.currentX/frameWidth);
				            					
				            					setFrame(index);
				            					
				            					// Resetting the origin means the next change needs
				            					// another full step of movement.
				            					originalDownX = GestureListener.currentX;
				            					
			            					}
			            			}
	            			}
	            			catch (Exception e)
		            		{
		            			
		            		}
	            		}
	            		
	            		
		                break;

		            default:
		                break;
            	}

                return true;
            }
        });
		
		
		
		setShareBackground();
		
		
		
		shareButton.setOnClickListener(this);
		cancelWatchButton.setOnClickListener(this);
		
		confirmShareButton.setOnClickListener(this);
		
		cancelShareButton.setOnClickListener(this);
		saveForLaterButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		// Opened here before any click can query it; closed in onDestroy.
		databaseService.open();
		new AddToCache().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (getIntent().hasExtra("video_title"))
			statusET.setText(getIntent().getStringExtra("video_title"));
		
		statusET.setHintTextColor(Color.WHITE);
		statusET.setTypeface(proximaBold);
		statusET.setTextSize(14);
		// Enter or D-pad center on key-down hides the keyboard and is consumed; any other key
		// returns false so the EditText handles it normally.
		statusET.setOnKeyListener(new View.OnKeyListener() {

			  public boolean onKey(View v, int keyCode, KeyEvent event) {
				  switch (event.getAction()) {
		            case KeyEvent.ACTION_DOWN:
		                switch (keyCode) {
		                case KeyEvent.KEYCODE_ENTER:
		                case KeyEvent.KEYCODE_DPAD_CENTER:
		                	imm.hideSoftInputFromWindow(statusET.getWindowToken(), 0);
		                    return true;
		                }
		            }
		            return false;
			  }
			});
		
	}
	
	/**
	 * Reads the file twice: once as an ISO-8859-1 string, whose one-char-per-byte mapping lets it
	 * be split on the marker and turned back into the same bytes, and once as raw bytes for
	 * saving. Pieces that fail to decode are skipped, but each cached piece keeps its split index
	 * as its key. A missing file leaves the cache cleared with nothing added, and the method
	 * returns true even then.
	 */
	boolean addVideoToCache(String fileUrl) {
		
		try {
			
			cacheManager.clearAllBitmaps(1);
			
			
			File file = new File(fileUrl);
	        if(file.exists()) {
	        	String content = FileUtils.readFileToString(file, "ISO-8859-1");
	        	this.fileData = FileUtils.readFileToByteArray(file);
	        	// The frames of the sequence are separated by a marker string
	        	String[] result = content.split("xTyR8io0mlNhTe1dIVXsd3c9wsE4r6ytG8w");
	    	
	    		for (int i=0; i<result.length; i++) {
	    			
	    			BitmapFactory.Options options = new BitmapFactory.Options();
	    			options.inPurgeable = true;
	    			Bitmap bmp = BitmapFactory.decodeByteArray(result[i].getBytes("ISO-8859-1"), 0, result[i].getBytes("ISO-8859-1").length, options);
	    			// The middle piece, at index length/2, becomes the thumbnail, scaled to
	    			// 360x640; when it does not decode, the first piece after it that does.
	    			if (i >= result.length/2 && videoThumbnail == null && bmp != null)
	    			{
	    				// The scaled copy is what the save task compresses and the playback screen
	    				// first shows.
	    				videoThumbnail = Bitmap.createScaledBitmap(bmp, 360, 640, bmp.isMutable());
	    			}
	    			if (bmp != null) {
	    				cacheManager.addBitmapWithKey("Watching " + i, bmp);	    				
	    			}
	    		}
		
	        }
		} catch (IOException e) {
		      e.printStackTrace();
		   }
		
		return true;
	}
	
    /**
     * Remaps the first two axes for a screen rotation of 0 to 3, which indexes the table row. Each
     * row gives the signs for x and y, then the source index for each. With rotation 1: x becomes
     * -values[1], y becomes -values[0], and z is copied.
     */
    public static float[] adjustAccelOrientation(int rotation, float[] values) {
        float[] adjustedValues = new float[3];
        final int axisSwap[][] = {
                {  1,  -1,  0, 1 }, 
                { -1,  -1,  1, 0 },
                { -1,   1,  0, 1 },
                {  1,   1,  1, 0 } };

        final int[] as = axisSwap[rotation];
        adjustedValues[0] = (float)as[0] * values[as[2]];
        adjustedValues[1] = (float)as[1] * values[as[3]];
        adjustedValues[2] = values[2];
        return adjustedValues;
    }
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		try
		{
			if (isCached)
			{
				if (shouldUseGyro)
				{
					// Only gravity readings drive frames; the result depends on event.values, not
					// on the rotation matrix or the smoothed values.
					if(event.sensor.getType() == Sensor.TYPE_GRAVITY){
					    accelVals = new float[event.values.length];
					    accelVals = lowPass(event.values,accelVals);
					    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
					    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X , SensorManager.AXIS_Y , rotationMatrix);
					    
					    SensorManager.getOrientation(rotationMatrix, gravity);
					    gravity = adjustAccelOrientation(1, event.values);
					    gravity[0] = (float) Math.toDegrees(gravity[0]);
					    gravity[1] = (float) Math.toDegrees(gravity[1]);
					    gravity[2] = (float) Math.toDegrees(gravity[2]);
					    double Accel[] = {event.values[0], event.values[1], event.values[2]};
					    for (int i = 0; i < 3; i++) {
					             // Normalized to units of g with the sign flipped, so a device
					             // tilted with x = -4.9 m/s² gives about +0.5.
					             Accel[i] = (-1) * Accel[i] / SensorManager.GRAVITY_EARTH;
					    }
					    double acc = Math.sqrt(Accel[0] * Accel[0] + Accel[1] * Accel[1] + Accel[2] * Accel[2]);
					    // Sideways tilt in radians, from -pi/2 to pi/2, taken from the share of
					    // total acceleration along x.
					    double phi = Math.asin(Accel[0] / acc);

					    // Average the tilt over three readings before choosing a frame
					    valuesAv.add(phi);
					    if (valuesAv.size() == 3)
					    {
					    	double sum = 0;
					    	for (Double X : valuesAv) {
					    		sum = sum + X;
					    	}
					    	
					    	// Example: 0.09, 0.10 and 0.11 average to 0.10 rad.
					    	phi = sum/3;
					    	
					    	valuesAv.clear();
					    	
					    	// Tilt zero maps to the middle frame. With 36 frames, phi = 0.10 gives
					    	// (0.6 × 36) = 21.6, truncated to 21. Tilts beyond about ±0.5 rad give
					    	// indices outside 0 to framesNumber - 1; setFrame then finds no bitmap
					    	// unless the cache has one under that key.
					    	int index = (int) ((0.5 + phi) * framesNumber);
						    
						    setFrame(index);
						    
					    }

					}
				}
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	protected void onResume() {
		super.onResume();
		
	    // The listener stays registered until onPause unregisters it.
	    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
	    
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
	}
	
	/**
	 * Routes every button registered in onCreate. Confirm-share saves for later when offline, or
	 * prepares an upload when online. Save-for-later needs a non-empty title. Back and cancel
	 * finish the activity.
	 */
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.watch_share:
				shareLayout.setVisibility(View.VISIBLE);
				break;
				
			case R.id.watch_cancel:
				finish();
				break;
			case R.id.watch_confirm_share:
				
				// Offline: the user can save instead. The dialog handler repeats the empty-title
				// check before storing the video.
				if (!Utilities.isOnline(this)) {
					
					
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setMessage("No internet connection, save video for later?");
					alert.setTitle("No Internet connection");
					
					alert.setNegativeButton("Cancel", null);
					alert.setPositiveButton("Save for later",
							new DialogInterface.OnClickListener() {

								public void onClick(
										DialogInterface dialog, int which) {
									
									if (statusET.getText().toString().length() == 0)
									{
										AlertDialog.Builder alert = new AlertDialog.Builder(WatchSequence.this);
										alert.setMessage("Please enter a valid video title");
										alert.setTitle("Invalid video title");
										
										alert.setPositiveButton("Back", null);
										alert.show();
										
										return;
									}
									
									User currentUserLater = databaseService.getCurrentUser();
									TiltrVideo videoForLater = new TiltrVideo(-1, statusET.getText().toString(), String.valueOf(currentUserLater.getId_azure()) + new Date().getTime() + ".jpg", filePath.substring(filePath.lastIndexOf("/")+1), false, false, WatchSequence.this.framesNumber);
									
									databaseService.insertLaterVideoInDatabase(videoForLater, false);
									
									new SaveFilesForLater().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoForLater);
									
									shouldAdd = false;
									
								}
							
								
							});
					alert.show();
					
				}
				else {
					// Static flag left for other screens to read after this activity closes.
					WatchSequence.videoForLaterShouldBeRemoved = true;
					
					User currentUser = databaseService.getCurrentUser();
					
					TiltrVideo video = new TiltrVideo();
					video.setFrames_number(framesNumber);
					video.setIs_gyro(false);
					video.setIs_landscape(false);
					video.setUpload_date(new Date());
					video.setUploader_id(currentUser.getId_azure());
					video.setOwner_id(currentUser.getId_azure());
					video.setUploader_name(currentUser.getUsername());
					video.setShared_comments(statusET.getText().toString());
					
					video.setVideoThumbnail(videoThumbnail);
					video.setDownlaoded(true);
					
					video.setFileData(fileData);
					video.setTempFileName(filePath.substring(filePath.lastIndexOf("/")+1));
					
					// Name is the user id followed by the current time in milliseconds, so two
					// shares by the same user differ unless made in the same millisecond.
					video.setFile_name(String.valueOf(currentUser.getId_azure()) + new Date().getTime());
					
					video.setFile_url(filePath);
					
					video.setUploading(true);
					
					// Parked in a static field so SaveFilesForLater.onPostExecute can put this
					// exact object at the top of the feed.
					MainFeed.toShareVideo = video;
					
					databaseService.insertLaterVideoInDatabase(video, true);
					
					new SaveFilesForLater().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, video);
					
					// Set after the task starts, but onPostExecute runs on the main thread only
					// after this handler returns, so it always sees this value.
					shouldAdd = true;
						
					System.gc();
				}
				break;
				
			case R.id.watch_save_for_later:
				if (statusET.getText().toString().length() == 0)
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setMessage("Please enter a valid video title");
					alert.setTitle("Invalid video title");
					
					alert.setPositiveButton("Back", null);
					alert.show();
					
				}
				else
				{
					User currentUserLater = databaseService.getCurrentUser();
					// The thumbnail name is the user id, the time and ".jpg". The stored file name
					// is the last path segment of filePath, or the whole string when it contains
					// no "/".
					TiltrVideo videoForLater = new TiltrVideo(-1, statusET.getText().toString(), String.valueOf(currentUserLater.getId_azure()) + new Date().getTime() + ".jpg", filePath.substring(filePath.lastIndexOf("/")+1), false, false, this.framesNumber);
					
					databaseService.insertLaterVideoInDatabase(videoForLater, false);
					
					new SaveFilesForLater().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoForLater);
					
					shouldAdd = false;
				}
				
				break;
				
				
				
			case R.id.watch_cancel_share:
				shareLayout.setVisibility(View.GONE);
				break;
			case R.id.share_back:
				finish();
				break;
		}
		
	}
	
	/**
	 * Writes the sequence bytes and a JPEG thumbnail to the save-for-later folders behind a
	 * non-cancelable dialog. Then, on the main thread, it optionally updates the feed and always
	 * finishes the activity. Its own pDialog field shadows the activity's one used by AddToCache.
	 */
	private class SaveFilesForLater extends AsyncTask<TiltrVideo, Void, Void> {
		
		ProgressDialog pDialog;
		
		protected void onPreExecute() {
			super.onPreExecute();
	        pDialog = new ProgressDialog(WatchSequence.this);
	        pDialog.setMessage("Saving ...");
	        pDialog.setCancelable(false);
	        pDialog.show();
		}
		
		@Override
		protected Void doInBackground(TiltrVideo... video) {
			
			// Both this branch and the online share name the file with video[0].getFile_name(), so
			// the name set on the video decides where the bytes land.
			writeToFile(WatchSequence.this.fileData, video[0].getFile_name(), Utilities.VIDEOS_LATER_PATH);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Quality 80 of 100.
			videoThumbnail.compress(Bitmap.CompressFormat.JPEG, 80, stream);
			byte[] byteArray = stream.toByteArray();
			
			writeToFile(byteArray, video[0].getThumbnailName(), Utilities.THUMBNAIL_LATER_PATH);
			
			cacheManager.clearAllBitmaps(3);
			
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			
			if (shouldAdd)
			{
				// Inserting at position 0, notifying the adapter and paging to 0 show the new
				// video first in the feed.
				MainFeed.videos.add(0, MainFeed.toShareVideo);
				MainFeed.fragment.getmAdapter().notifyDataSetChanged();
				MainFeed.visibleRow = 0;
				
				MainFeed.fragment.getmPager().setCurrentItem(0);
			}
			
			finish();
			
		}
		
	}
		
	public void onBackPressed() {
		super.onBackPressed();
		return;			
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the view's reference to the frame bitmap before the bytes are released.
		videoFrame.setCurrentFrame(null);
		
		fileData = null;
		
		System.gc();
		
		// Repeats the onPause unregister in case the activity is destroyed without pausing through
		// this listener.
		sensorManager.unregisterListener(this);
		
		databaseService.close();
		
	}
	
	/**
	 * Creates the directory if needed, then writes the bytes to path/file_name, closing the stream
	 * even when the write fails. Returns the directory path on success and null on an IOException.
	 */
	private String writeToFile(byte[] fileData, String file_name, String path) {
		
		File videoFile = new File(path);
		if (!videoFile.exists())
			videoFile.mkdirs();
		
		String filePath = path + "/" + file_name;
		
		try {
			FileOutputStream out = new FileOutputStream(filePath);
			try {
				out.write(fileData);
			} finally {
				out.close(); 
			}
		} catch (IOException e) {
			path = null;
		}
		
		return path;
	}
	
	private void setShareBackground() {
		// Colour codes 0 to 7 pick a background; any other value leaves the layout's default.
		switch (MainFeed.currentUser.getUserColor())
		{
		case 1:
			shareLayout.setBackgroundResource(R.drawable.manage_background_red);
			break;
		case 3:
			shareLayout.setBackgroundResource(R.drawable.manage_background_yellow);
			break;
		case 2:
			shareLayout.setBackgroundResource(R.drawable.manage_background);
			break;
		case 5:
			shareLayout.setBackgroundResource(R.drawable.manage_background_blue);
			break;
		case 4:
			shareLayout.setBackgroundResource(R.drawable.manage_background_green);
			break;
		case 6:
			shareLayout.setBackgroundResource(R.drawable.manage_background_black_blue);
			break;
		case 0:
			shareLayout.setBackgroundResource(R.drawable.manage_background_black);
			break;
		case 7:
			shareLayout.setBackgroundResource(R.drawable.manage_background_pink);
			break;
		}
	}
	
	/**
	 * Records the index even when no frame is shown. If the cache has no bitmap for the key, the
	 * displayed frame stays as it was.
	 */
	private void setFrame(int index) {
		
		this.currentImageIndex = index;
		Bitmap frameBitmap = cacheManager.getBitmapWithKey("Watching " + currentImageIndex);
		if (frameBitmap != null) {
			this.videoFrame.setCurrentFrame(frameBitmap);
			this.videoFrame.invalidate();
		}
	}
		
	/**
	 * Exponential smoothing in place. With output 0, input 9.8 and ALPHA 0.000002, the output
	 * becomes 0.0000196. A null output returns the input array itself.
	 */
	protected float[] lowPass( float[] input, float[] output ) { 
	    if ( output == null ) return input; 

	    for ( int i=0; i<input.length; i++ ) { 
	        output[i] = output[i] + ALPHA * (input[i] - output[i]); 
	    } 
	    return output; 
	} 
	
	/**
	 * Fills the cache off the main thread behind a non-cancelable "Buffering.." dialog. On
	 * completion it enables tilt and touch playback and shows the thumbnail.
	 */
	private class AddToCache extends AsyncTask<Void, Void, Void> {
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        pDialog = new ProgressDialog(WatchSequence.this);
	        pDialog.setMessage("Buffering..");
	        pDialog.setCancelable(false);
	        pDialog.show();


	    }

	    @Override
	    protected Void doInBackground(Void... params) {
	    	
	    	// Cache clears with arguments 2 here and 1 inside addVideoToCache both run before any
	    	// frame is added, so stale frames from an earlier sequence do not keep "Watching"
	    	// keys.
	    	TiltrMemoryCache.getSharedManager().clearAllBitmaps(2);
	    	addVideoToCache(filePath);
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        
	        isCached = true;
	        
	        thumbnailImage.setImageBitmap(videoThumbnail);
	        // The thumbnail is the first image shown; frames replace it once the device tilts or a
	        // drag crosses a step.
	        videoFrame.setCurrentFrame(videoThumbnail);
	        videoFrame.invalidate();
	        	        

	        pDialog.dismiss();

	    }
	}

}
