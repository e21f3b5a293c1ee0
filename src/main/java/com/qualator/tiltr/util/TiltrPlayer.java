/*
 * Shows one TiltrVideo as a strip of still frames and picks which frame to draw from device tilt
 * or a horizontal finger drag. setVideo draws the thumbnail and calls addToCache, which starts
 * AsyncTasks that fetch the thumbnail, download the video file when the database marks it missing,
 * split the file's text on a fixed separator and decode each piece into a Bitmap in the shared
 * TiltrMemoryCache under "<getId_azure()> <index>", or "Uploading <index>" for an upload.
 * setFrame, setNextFrame and setPreviousFrame read bitmaps back by those keys and hand them to the
 * TiltrCanvas. The tasks move the loader image with their progress and set isReady when they
 * finish, which gates both the sensor and the drag handling. Static state in MainFeed,
 * VerticalPagingFragment and this class decides which player may cache and react.
 */
package com.qualator.tiltr.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import co.tiltology.R;

import com.qualator.tiltr.MainFeed;
import com.qualator.tiltr.Models.TiltrVideo;
import com.qualator.tiltr.coredata.TiltrCoreDataService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

public class TiltrPlayer extends RelativeLayout implements SensorEventListener{

	private GifDecoderView loader;
	private ImageView loaderImageView;
	private TiltrCanvas canvas;
	private TiltrCoreDataService databaseService;
	/**
	 * Cleared by setVideo and set by a caching task's onPostExecute; while false, tilt and drag
	 * never change the frame.
	 */
	private boolean isReady;
	/**
	 * Index of the frame on the canvas; addToCache starts it at the middle frame, the step methods
	 * move it by one and setFrame sets it outright.
	 */
	private int currentImageIndex;
	/**
	 * Roll angles in radians gathered by onSensorChanged, averaged and emptied every third
	 * reading.
	 */
	ArrayList<Double> valuesAv=new ArrayList<Double>();
	private TiltrVideo video;
	private SensorManager sensorManager;
	/**
	 * Smoothing factor for lowPass: each call moves the output only this fraction of the way
	 * toward the input.
	 */
	static final float ALPHA = 0.000002f;
	protected float[] accelVals;
	private float[] gravity = new float[3]; 

	private String filePath;
	private float[] rotationMatrix = new float[9];
	/**
	 * Static, so one touch turns tilt off and on for every player at once.
	 */
	public static boolean shouldUseGyro=true;
	private LinearLayout loadingLayout;
	private boolean isLogin;
	private TiltrMemoryCache cacheManager;
	/**
	 * Shared by both caching tasks: set when at least one frame bitmap reached the cache, read and
	 * used by their onPostExecute to decide whether to hide the loader.
	 */
	private boolean isCached=false;
	/**
	 * Holds the whole video file as text only while it is split; set to null right after so the
	 * large string can be collected before decoding.
	 */
	private String content="";
	private InputStream stream=null;
	private DisplayMetrics displayMetrics;
	/**
	 * Fed ACTION_MOVE events in onTouchEvent; the drag position is then read from the static
	 * GestureListener.currentX.
	 */
	private GestureDetector mGestureDetector;
	
	/**
	 * Clears readiness first so a new video doesn't react to tilt with the old frames, and clears
	 * the canvas when there is no thumbnail so the previous video's frame isn't left showing.
	 */
	public void setVideo(TiltrVideo mVideo){
		isReady=false;
		video=mVideo;
		if (mVideo.getVideoThumbnail()!=null)
		{
			canvas.setCurrentFrame(mVideo.getVideoThumbnail());
			canvas.invalidate();
		}else
		{
			canvas.setCurrentFrame(null);
			canvas.invalidate();
		}
		addToCache();
	}
	
	/**
	 * Chooses the caching path for the current video; the tasks run on THREAD_POOL_EXECUTOR so the
	 * frame decoder and the downloader can run side by side instead of queuing on the serial
	 * default executor.
	 */
	public void addToCache(){
		cacheManager=TiltrMemoryCache.getSharedManager();
		loadingLayout.setVisibility(View.VISIBLE);
		// Starts at the middle frame, the one a level device maps to in onSensorChanged; with 30
		// frames this is 15.
		currentImageIndex=video.getFrames_number()/2;
		if (video.isUploading()==true){
			// An upload is decoded only for the visible row, and only if no other task is already
			// decoding it.
			if (MainFeed.visibleRow==MainFeed.videos.indexOf(video) && video.isCaching()==false)
			{
				// Set before the task starts, so that the task's clearing it at its end is the last word.
				video.setCaching(true);
				new addUploadingBitmpasToCache().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
			}
		}else
		{
			if (MainFeed.visibleRow==MainFeed.videos.indexOf(video) || MainFeed.shouldCacheSingle==true){
				new addExistingBitmpasToCache().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
				// Only when the database has no record of the file and no download is running;
				// addExistingBitmpasToCache decodes only files already recorded as downloaded, so
				// the two tasks split the work.
				if (databaseService.getIsDownloadedForFile(video.getFile_name())==false && video.isDownloadingFile()==false){
					new FileDownloaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
				}
			}
		}
	}
	
	/**
	 * Ignored unless this player's video sits in the visible row, so an off-screen player doesn't
	 * redraw.
	 */
	public void notifyThumbnailReady(Bitmap bmp){
		if (MainFeed.videos.indexOf(video)==MainFeed.visibleRow){
		
			canvas.setCurrentFrame(bmp);
			canvas.invalidate();
		}
	}
	
	/**
	 * Stops at the last frame; if the key isn't cached yet, the index still advances but the
	 * canvas keeps its old frame.
	 */
	public void setNextFrame(){
		if (currentImageIndex<video.getFrames_number()-1){
			currentImageIndex++;
			Bitmap bitmap=null;
			if (video.isUploading()==true)
			{
				bitmap=cacheManager.getBitmapWithKey("Uploading "+currentImageIndex);
			}else
			{
				if (video.getId_azure()!=null)
				{
					 bitmap=cacheManager.getBitmapWithKey(video.getId_azure()+" "+currentImageIndex);
				}
			}
			if (bitmap!=null){
				canvas.setCurrentFrame(bitmap);
				canvas.invalidate();
			}
		}
	}
	
	/**
	 * Mirror of setNextFrame, stopping at frame 0.
	 */
	public void setPreviousFrame(){
		if (currentImageIndex>0){
			currentImageIndex--;
			Bitmap bitmap=null;
			if (video.isUploading()==true)
			{
				bitmap=cacheManager.getBitmapWithKey("Uploading "+currentImageIndex);
			}else
			{
				if (video.getId_azure()!=null)
				{
					 bitmap=cacheManager.getBitmapWithKey(video.getId_azure()+" "+currentImageIndex);
				}
			}
			if (bitmap!=null){
				canvas.setCurrentFrame(bitmap);
				canvas.invalidate();
			}
		}
	}
	
	/**
	 * Unlike the step methods this has no range check, so callers must pass an index computed from
	 * tilt or touch; with isLogin set, keys are "file <index>" instead of the video-based ones.
	 */
	private void setFrame(int index)
	{
		currentImageIndex=index;
		Bitmap bitmap=null;
		if (isLogin==true){
			bitmap=cacheManager.getBitmapWithKey("file "+index);
		}else
		{
			if (video.isUploading()==true)
			{
				bitmap=cacheManager.getBitmapWithKey("Uploading "+currentImageIndex);
			}else
			{
				if (video.getId_azure()!=null)
				{
					 bitmap=cacheManager.getBitmapWithKey(video.getId_azure()+" "+currentImageIndex);
				}
			}
		}
		
		if (bitmap!=null){
			canvas.setCurrentFrame(bitmap);
			canvas.invalidate();
		}
	}
	
	public boolean isReady() {
		return isReady;
	}

	public void setReady(boolean isReady) {
		this.isReady = isReady;
	}

	public String getFilePath() {
		return filePath;
	}
	public TiltrVideo getVideo() {
		return video;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	/**
	 * Swaps and negates the x and y axes for one of four rotations 0 to 3; each row of op holds
	 * the x sign, y sign, x source index and y source index. For rotation 1 and (2, 5, 9.8) the
	 * result is (-5, -2, 9.8); a rotation outside 0 to 3 throws ArrayIndexOutOfBoundsException.
	 */
	public static float[] adjustAccelOrientation(int rotation,float[] acceleration) {
	    float[] result=new float[3];

	    int[][] op= {{1,-1,0,1},{-1,-1,1,0},{-1,1,0,1},{1,1,1,0}};
	    result[0] = op[rotation][0]*acceleration[0+op[rotation][2]];
	    result[1] = op[rotation][1]*acceleration[0+op[rotation][3]];
	    result[2] = acceleration[2]; // nothing changed here

	    return result;
	}
	
	public static boolean isMovingRight=false;
	public static boolean isMovingLeft=false;

	/**
	 * In the layout editor init is skipped, so the sensors, canvas and database are never set up
	 * there.
	 */
	public TiltrPlayer(Context context) {
		super(context);
		if (isInEditMode()==false)	{
			init(context);
		}
	}

	public TiltrPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()==false)	{
			init(context);
		}
	}

	public TiltrPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (isInEditMode()==false)	{
			init(context);
		}
	}
	
	/**
	 * Averages the device roll over three gravity readings and maps it linearly onto a frame
	 * index.
	 */
	public void onSensorChanged(SensorEvent event) {
		try {
			if (isReady()==true && shouldUseGyro)
			{
				// Only the player inside the visible row's page reacts to tilt, unless
				// single-cache mode is on, which is checked first so that an empty feed does not
				// drop the event; any exception from the page lookup is swallowed.
				if (MainFeed.shouldCacheSingle==true || this.equals(VerticalPagingFragment.views.get(MainFeed.videos.get(MainFeed.visibleRow)).findViewById(R.id.watch_video_frame)))
				{
					// Only gravity events reach the body; accelerometer events, also registered in
					// init, match no case and are dropped.
					switch(event.sensor.getType()) {
					case Sensor.TYPE_GRAVITY:
						// A fresh zeroed array each event, so lowPass returns the gravity values
						// scaled by ALPHA with their direction kept.
						accelVals = new float[event.values.length];
						accelVals = lowPass(event.values, accelVals);
					 	 SensorManager.getRotationMatrixFromVector(rotationMatrix, accelVals);
				         SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y,rotationMatrix);
				         // Express the updated rotation matrix as three orientation angles.
				         SensorManager.getOrientation(rotationMatrix, gravity);
				         gravity= adjustAccelOrientation(1,accelVals);
				         gravity[0] = (float) Math.toDegrees(gravity[0]);
				         gravity[1] = (float) Math.toDegrees(gravity[1]);
				         gravity[2] = (float) Math.toDegrees(gravity[2]);
				         double ax  = accelVals[0];
				         double ay = accelVals[1];
				         double az =  accelVals[2];
				         // Dividing by standard gravity only rescales; the norm taken below
				         // removes any common scale, including the one from lowPass.
				         double accX = -ax / SensorManager.GRAVITY_EARTH;
				         double accY = -ay / SensorManager.GRAVITY_EARTH;
				         double accZ = az / SensorManager.GRAVITY_EARTH;
				         // roll angle taken from the normalised gravity vector
				         double normOfg = Math.sqrt(accX * accX + accY * accY + accZ * accZ);
				         // accX divided by the norm lies in -1 to 1, so asin is defined and the
				         // roll lies between -π/2 and π/2 radians.
				         double roll = Math.asin(accX / normOfg);
				         valuesAv.add(roll);
				            // Every third reading the three rolls are averaged and the list
				            // emptied, so the frame changes at a third of the sensor rate.
				            if (valuesAv.size() == 3){
				                double totalX = 0.0;
				                for (double dp : valuesAv) totalX += dp;
				                double avX = totalX / 3;
				                valuesAv.clear();
				                // The roll is offset by 0.5 and scaled by the frame count: with 30
				                // frames a roll of 0 gives 15 and 0.2 rad gives 21; a roll below
				                // -0.5 or from 0.5 rad upward gives an index below 0 or at least
				                // the frame count.
				                setFrame((int)((0.5+avX)*getVideo().getFrames_number()));
								
				            }
					}
				}
			}
		}catch(Exception ex){}
	}
	public boolean isShouldUseGyro() {
		return shouldUseGyro;
	}

	/**
	 * Writes the static field, so the setting holds for every instance.
	 */
	public void setShouldUseGyro(boolean shouldUseGyro) {
		TiltrPlayer.shouldUseGyro = shouldUseGyro;
	}


	/**
	 * The Context must be an Activity, as it is cast to one to read the display width used for
	 * drag steps; the database stays open for the tasks' download lookups.
	 */
	private void init(Context mContext)	{		
		databaseService=new TiltrCoreDataService(mContext);
		databaseService.open();
		displayMetrics = new DisplayMetrics(); 
		((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics); 
		View view=inflate(mContext, R.layout.tiltr_player, this);	
		canvas=(TiltrCanvas)view.findViewById(R.id.player_canvas);
		loadingLayout=(LinearLayout)view.findViewById(R.id.loading_layout);
		loaderImageView=(ImageView)view.findViewById(R.id.loader_img);
		sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE); 
		// Both listeners run at the fastest rate until onDetachedFromWindow unregisters them.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_FASTEST); 
	    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
	    mGestureDetector = new GestureDetector(mContext, new GestureListener());
	 }
	
	/**
	 * A player taken off the screen, with its page or its activity, is not put back, so it stops
	 * listening to the sensors here and they no longer hold it.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Null when init was skipped in edit mode.
		if (sensorManager!=null) {
			sensorManager.unregisterListener(this);
		}
	}
	
	/**
	 * Drops the canvas's frame reference, leaving nothing drawn.
	 */
	public void freeCanvas()
	{
		canvas.setCurrentFrame(null);
		canvas.invalidate();
	}
	
	
	/**
	 * X position where the drag started or last changed frame; each frame step is measured from
	 * it.
	 */
	private float originalDownX;
	
	
	/**
	 * Always returns true so that, after claiming ACTION_DOWN, the view keeps getting the rest of
	 * the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
		{
			try {
				// Touching pauses tilt so the finger alone picks the frame; lifting it, or the
				// pager taking the gesture over, turns tilt back on and re-enables the vertical swipe.
				setShouldUseGyro(false);	
			} catch (Exception e) {
			}
			// Remembered so the first move can be measured from the touch point.
			originalDownX=event.getX();
		}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		{
			try {
				VerticalPagingFragment.swipeView.setEnabled(true);
				setShouldUseGyro(true);
			} catch (Exception e) {
			}
		}
			break;
		case MotionEvent.ACTION_MOVE:
		{
			// Only moves the gesture detector accepts can change the frame.
			boolean consumed = mGestureDetector.onTouchEvent(event);
			if (consumed){
				try {
					if (isReady()==true){
						// A step is one screen width divided by the frame count in integer pixels:
						// 1080 px and 30 frames give 36 px, so nothing changes until the finger
						// has moved 36 px either way; a frame count of 0 throws, caught below.
						if (GestureListener.currentX-originalDownX>=(displayMetrics.widthPixels/getVideo().getFrames_number()) || GestureListener.currentX-originalDownX<=-(displayMetrics.widthPixels/getVideo().getFrames_number())){
							// The frame comes from the absolute finger position, not the distance
							// moved: at x = 540 with 36 px steps this is frame 15.
							setFrame((int)((GestureListener.currentX)/(displayMetrics.widthPixels/getVideo().getFrames_number())));
							originalDownX=GestureListener.currentX;
							// Stops the vertical pager from scrolling while the finger scrubs
							// frames; ACTION_UP or ACTION_CANCEL turns it back on.
							VerticalPagingFragment.swipeView.setEnabled(false);
						}
					}
				} catch (Exception e) {
				}
			}
		}
			break;
			}
			return true;
	}

	// lowPass method uses the alpha filter; the higher the alpha, the less filtered/smooth the angle is.
    protected float[] lowPass(float[] input, float[] output) {
         // Updates output in place as output + ALPHA × (input − output) and returns it; with a
         // null output the input comes back unchanged.
         if (output != null ) {
              for (int i=0; i<input.length; i++) {
                   output[i] = output[i] + ALPHA * (input[i] - output[i]);
              }
              return output;
         }
         return input;
           
    }
	/**
	 * Loads the thumbnail, downloads the video file if needed, then decodes its frames into the
	 * cache; calling cancel keeps onPostExecute from running, so the loader stays up and isReady
	 * stays false.
	 */
	public class FileDownloaderTask extends AsyncTask<Void, Integer, Void>{
		/**
		 * Bytes received so far, used for the download percentage.
		 */
		int loaded=0;
		int percentage=0;
		private Bitmap thumbnailBitmap;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// The local thumbnail name is the text after the last '/': ".../a/b.jpg" gives
			// "b.jpg", and a URL without '/' gives the whole string since lastIndexOf returns -1.
			String fileNameThumb=video.getThumbnail_url().substring((video.getThumbnail_url().lastIndexOf("/")+1));
			File thumb=new File(Utilities.THUMBNAIL_STORAGE_PATH+"/"+fileNameThumb);
			cacheManager=TiltrMemoryCache.getSharedManager();
			cacheManager.clearAllBitmaps(6);
			if (thumb.exists()==true){
				BitmapFactory.Options options=new BitmapFactory.Options();
				options.inPreferredConfig=Bitmap.Config.ARGB_8888;
				options.inPurgeable=true;
				try {
					FileInputStream stream=new FileInputStream(thumb);
					thumbnailBitmap=BitmapFactory.decodeStream(stream,null,options);
					stream.close();
				
					if (thumbnailBitmap!=null){
						cacheManager.addBitmapWithKey(video.getId_azure()+"THUMBNAIL", thumbnailBitmap);
					}
					// A null value tells onProgressUpdate this is the thumbnail, not a percentage.
					publishProgress((Integer)null);
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}else
			{
				try {
					// With no local copy the thumbnail is fetched from its URL and saved as JPEG
					// at quality 80 so later loads read the file.
					URL thumbUrl=new URL(video.getThumbnail_url());
					BitmapFactory.Options options=new BitmapFactory.Options();
					options.inPurgeable=true;
					InputStream thumbStream=thumbUrl.openConnection().getInputStream();
					thumbnailBitmap=BitmapFactory.decodeStream(thumbStream,null,options);
					thumbStream.close();
					if (thumbnailBitmap!=null)
					{						
						FileOutputStream out=new FileOutputStream(thumb);
						thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
						if (thumbnailBitmap!=null){
							cacheManager.addBitmapWithKey(video.getId_azure()+"THUMBNAIL", thumbnailBitmap);
						}
						out.flush();
						out.close();
						publishProgress((Integer)null);
					}
				} catch (IOException e) {
					
				}
			}
					
			// After the thumbnail, a player that left the visible row gives up, unless
			// single-cache mode is on, and resets the download flags.
			if (MainFeed.videos.indexOf(video)!=MainFeed.visibleRow && MainFeed.shouldCacheSingle==false){
				cancel(true);
				video.setDownloadingFile(false);
				video.setDownlaoded(false);
				return null;
			}
			
			content = null;
	        System.gc();
			File downloadedFile=new File(Utilities.VIDEOS_STORAGE_PATH+"/"+video.getFile_name());
			// Enters when the file is absent in both places, the database lacks a record, or a
			// download is flagged as running.
			if ((downloadedFile.exists()==false && (new File(Utilities.VIDEOS_TEMP_PATH+"/"+video.getTempFileName())).exists()==false) || databaseService.getIsDownloadedForFile(video.getFile_name())==false || video.isDownloadingFile()==true)
			{
				// Checked and set in one step, so that of two tasks only the first downloads.
				boolean isFirstDownload;
				synchronized (video) {
					isFirstDownload=video.isDownloadingFile()==false;
					video.setDownloadingFile(true);
				}
				// A task that found another download running does nothing more here and decodes
				// nothing.
				if (isFirstDownload)
				{
				
					// Written straight to the final path, so the file is partial until the loop
					// ends; on an IOException it is deleted.
					File output=new File(Utilities.VIDEOS_STORAGE_PATH+"/"+video.getFile_name());
					
					HttpURLConnection connection = null;
			        InputStream input = null;
			        OutputStream fileOutput = null;
			        try {
			            URL url = new URL(video.getFile_url());
			            connection = (HttpURLConnection) url.openConnection();
			            connection.connect();
			            // expect HTTP 200 OK, so we don't mistakenly save error report
			            // instead of the file
			            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			                 video.setDownloadingFile(false);
				     		 video.setDownlaoded(false);
							 cancel(true);
			                return null;
			            }

			            // download the file
			            input = connection.getInputStream();
			            fileOutput = new FileOutputStream(output);

			            byte data[] = new byte[4096];
			            int count;
			            while ((count = input.read(data)) != -1) {
			               fileOutput.write(data, 0, count);
			               loaded+=count;
			               // Percent of the advertised length: 2048 of 4096 bytes gives 50. When
			               // the length is unknown getContentLength returns -1 and the value goes
			               // negative, which never changes the loader image.
			               percentage = (int)(loaded * 100.0 / connection.getContentLength());
			               if (percentage>100)
			               {
			            	   percentage=100;
			               }
			               // Progress is shown only while this player is in the visible row or
			               // single-cache mode is on.
			               if (MainFeed.videos.indexOf(video)==MainFeed.visibleRow || MainFeed.shouldCacheSingle==true){
			            	   publishProgress(percentage);
			   				}
			            }
			        } catch (IOException e) {
			        	video.setDownloadingFile(false);
			     		video.setDownlaoded(false);
						//delete this downloaded file
			     		if (output.exists()){output.delete();}
						return null;}
			        finally {
			            // Runs also after the early return on a non-200 response, so streams are
			            // closed and the connection dropped on every path.
			            try {
			                if (fileOutput != null) fileOutput.close();
			                if (input != null) input.close();
			                System.gc();
			            } catch (IOException ignored) {
			            	video.setDownloadingFile(false);
			     		
			            }
			            if (connection != null) connection.disconnect();
			        }		
					
					
					video.setDownloadingFile(false);
					video.setDownlaoded(true);
					// Recorded in the database so later addToCache calls take the decoding path of
					// addExistingBitmpasToCache.
					databaseService.setVideoDownloaded(video.getFile_name(), true);
					//Download complete now go on
					if (MainFeed.videos.indexOf(video)==MainFeed.visibleRow || MainFeed.shouldCacheSingle==true){
						try
						{
							content = FileUtils.readFileToString(output,"ISO-8859-1");
							// ISO-8859-1 maps each byte to one char and back, so each piece's
							// bytes survive the trip through String intact.
							ArrayList<String> result = new ArrayList<String>(Arrays.asList(content.split("xTyR8io0mlNhTe1dIVXsd3c9wsE4r6ytG8w")));
							content = null;
							System.gc();						
							// Needs at least one separator; a file without one caches nothing.
							if(result!=null && result.size()>1){
									int counter=0;
									// Pieces are taken from the head and removed; counter keeps
									// counting even when a piece is skipped, so each key's index
									// matches the piece's position in the file.
									while (result.size()>0){
										// When neither condition holds, pieces are skipped without
										// decoding but the loop still runs to the end.
										if (MainFeed.videos.indexOf(video)==MainFeed.visibleRow || (MainFeed.shouldCacheSingle==true && cacheManager.isFull()==false)){
											BitmapFactory.Options options=new BitmapFactory.Options();
											options.inPurgeable=true;
											Bitmap bmp=BitmapFactory.decodeByteArray(result.get(0).getBytes("ISO-8859-1"), 0, result.get(0).getBytes("ISO-8859-1").length,options);
											if (bmp!=null)
												cacheManager.addBitmapWithKey(video.getId_azure()+" "+counter, bmp);
										}
										counter++;
										result.remove(0);
									}
									System.gc();
								}
						}
						catch(Exception ex)
						{
							// Nothing could be cached: the loader stays up, as after a failed download.
							cancel(true);
						}
					}
					else
					{
						cancel(true);
	    			}
				}
				
			}
			else
			{
				// The file is already on disk, so it is only decoded.
				String fileLocation = Utilities.VIDEOS_STORAGE_PATH+"/"+video.getFile_name();
				try
				{
					if (MainFeed.videos.indexOf(video)==MainFeed.visibleRow  || MainFeed.shouldCacheSingle==true){
						File file=new File(fileLocation);
						content = FileUtils.readFileToString(file,"ISO-8859-1");
						ArrayList<String> result = new ArrayList<String>(Arrays.asList(content.split("xTyR8io0mlNhTe1dIVXsd3c9wsE4r6ytG8w")));					
						content = null;
						System.gc();
						if(result!=null && result.size()>1){
								int counter=0;
								int objectsLength=result.size();
								while (result.size()>0){
									// Stops decoding once the player is off the visible row and
									// single-cache mode is off or the cache is full.
									if (MainFeed.videos.indexOf(video)!=MainFeed.visibleRow && (MainFeed.shouldCacheSingle==false || cacheManager.isFull()==true)){
										cancel(true);
										video.setDownloadingFile(false);
										content=null;
										System.gc();
										break;
									}
									BitmapFactory.Options options=new BitmapFactory.Options();
									options.inPurgeable=true;
									Bitmap bmp=BitmapFactory.decodeByteArray(result.get(0).getBytes("ISO-8859-1"), 0, result.get(0).getBytes("ISO-8859-1").length,options);
									if (bmp!=null)
									{
									cacheManager.addBitmapWithKey(video.getId_azure()+" "+counter, bmp);
									// Share of pieces handled: piece 15 of 30 gives 50. The last
									// piece of 30 gives 96, so the full image needs more than 100
									// pieces.
									percentage=(int) ((counter*100)/(objectsLength));
									if (percentage>100)
						               {
						            	   percentage=100;
						               }
									if (MainFeed.videos.indexOf(video)!=MainFeed.visibleRow && MainFeed.shouldCacheSingle==false){
										// The frame stays in the shared cache, which recycles it when cleared.
										cancel(true);
	    								video.setDownloadingFile(false);
	    								break;
										
									}else
									{
										publishProgress(percentage);
									}
									}
								
									result.remove(0);
									counter++;
								}
							}
						content=null;
						System.gc();
					}
				}
				catch(Exception ex)
				{
					cancel(true);
				}
				
			}
			return null;
		}
		
		/**
		 * A null value shows the thumbnail once and drops the reference; a number picks the loader
		 * image in steps of ten, and 10 or less leaves it as it is.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (thumbnailBitmap!=null && values[0]==null)
			{
				canvas.setCurrentFrame(thumbnailBitmap);
				canvas.invalidate();
				thumbnailBitmap=null;
			}else if (values[0]!=null)
			{
				if (values[0]>98)
				{
					loaderImageView.setImageResource(R.drawable.loader_full);
				}else if (values[0]>90)
				{
					loaderImageView.setImageResource(R.drawable.loader_90);
				}else if (values[0]>80)
				{
					loaderImageView.setImageResource(R.drawable.loader_80);
				}else if (values[0]>70)
				{
					loaderImageView.setImageResource(R.drawable.loader_70);
				}else if (values[0]>60)
				{
					loaderImageView.setImageResource(R.drawable.loader_60);
				}else if (values[0]>50)
				{
					loaderImageView.setImageResource(R.drawable.loader_50);
				}else if (values[0]>40)
				{
					loaderImageView.setImageResource(R.drawable.loader_40);
				}else if (values[0]>30)
				{
					loaderImageView.setImageResource(R.drawable.loader_30);
				}else if (values[0]>20)
				{
					loaderImageView.setImageResource(R.drawable.loader_20);
				}else if (values[0]>10)
				{
					loaderImageView.setImageResource(R.drawable.loader_10);
				}			
			}
		}
		
		
		/**
		 * Reached only when the task wasn't cancelled; in feed mode the adapter is told this
		 * video's frames are ready.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isReady=true;
			if (MainFeed.shouldCacheSingle==false){
				try {
					MainFeed.fragment.getmAdapter().notifyReady(video.getId_azure());
				} catch (Exception e) {
				}
			}
			loadingLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Decodes a video that is still uploading from its local temporary file into the cache under
	 * "Uploading <index>" keys.
	 */
	class addUploadingBitmpasToCache extends AsyncTask<Void,Integer, Void>
	{
		private int percentage=0;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingLayout.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (values[0]>98)
			{
				loaderImageView.setImageResource(R.drawable.loader_full);
			}else if (values[0]>90)
			{
				loaderImageView.setImageResource(R.drawable.loader_90);
			}else if (values[0]>80)
			{
				loaderImageView.setImageResource(R.drawable.loader_80);
			}else if (values[0]>70)
			{
				loaderImageView.setImageResource(R.drawable.loader_70);
			}else if (values[0]>60)
			{
				loaderImageView.setImageResource(R.drawable.loader_60);
			}else if (values[0]>50)
			{
				loaderImageView.setImageResource(R.drawable.loader_50);
			}else if (values[0]>40)
			{
				loaderImageView.setImageResource(R.drawable.loader_40);
			}else if (values[0]>30)
			{
				loaderImageView.setImageResource(R.drawable.loader_30);
			}else if (values[0]>20)
			{
				loaderImageView.setImageResource(R.drawable.loader_20);
			}else if (values[0]>10)
			{
				loaderImageView.setImageResource(R.drawable.loader_10);
			}
			
		}

		@Override
		protected Void doInBackground(Void... params) {
			cacheManager=TiltrMemoryCache.getSharedManager();
			cacheManager.clearAllBitmaps(8);
			String tempPath=Utilities.VIDEOS_TEMP_PATH;
			File tempFile=new File(Utilities.VIDEOS_TEMP_PATH, video.getTempFileName());
			// Falls back to VIDEOS_LATER_PATH when the file is not in the temporary folder; if
			// neither holds it, nothing is cached.
			if (tempFile.exists()==false)
			{
				tempPath=Utilities.VIDEOS_LATER_PATH;
			}
			String fileLocation = tempPath+"/"+video.getTempFileName();
			if (new File(fileLocation).exists()){
				try
				{
					
				String content = FileUtils.readFileToString(new File(fileLocation),"ISO-8859-1");
				ArrayList<String> result = new ArrayList<String>(Arrays.asList(content.split("xTyR8io0mlNhTe1dIVXsd3c9wsE4r6ytG8w")));
				System.gc();
				if(result!=null && result.size()>1){
						int counter=0;
						int objectsLength=result.size();
						while (result.size()>0){
							if (MainFeed.videos.indexOf(video)==MainFeed.visibleRow || (MainFeed.shouldCacheSingle==true && cacheManager.isFull()==false)){
								BitmapFactory.Options options=new BitmapFactory.Options();
								options.inPurgeable=true;
								Bitmap bmp=BitmapFactory.decodeByteArray(result.get(0).getBytes("ISO-8859-1"), 0, result.get(0).getBytes("ISO-8859-1").length,options);									
								if (bmp!=null)
								{
									cacheManager.addBitmapWithKey("Uploading "+counter, bmp);
									isCached=true;
									// Same share of pieces as in FileDownloaderTask, computed only
									// for pieces that decoded.
									percentage=(int) ((counter*100)/(objectsLength));
									if (percentage>100)
						               {
						            	   percentage=100;
						               }
									// Leaving the visible row clears isCached, so onPostExecute
									// keeps the loader up.
									if (MainFeed.videos.indexOf(video)!=MainFeed.visibleRow && MainFeed.shouldCacheSingle==false){
										isCached=false;
										break;
									}else
									{
										publishProgress(percentage);
									}
								}
								
							}
							result.remove(0);
							counter++;
						}
						System.gc();
						
					}
				}
				catch(Exception ex)
				{
					video.setCaching(false);
				}
			}
			
			// Cleared on every path so addToCache can start decoding again later.
			video.setCaching(false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Only when at least one frame was cached does the player become ready; the flag is
			// then reset for the next task.
			if (isCached==true){
				isReady=true;
				loadingLayout.setVisibility(View.GONE);
			}
			isCached=false;
		}
	}
	

	/**
	 * Loads the thumbnail, then decodes a video file already recorded as downloaded into
	 * "<getId_azure()> <index>" keys.
	 */
	class addExistingBitmpasToCache extends AsyncTask<Void,Integer,Void>
	{
		int loaded=0;
		int percentage=0;
		private Bitmap thumbnailBitmap;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// While a download runs, its own task drives the loader, so it isn't shown here.
			if (video.isDownloadingFile()==false)
			{
				loadingLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			String fileNameThumb=video.getThumbnail_url().substring((video.getThumbnail_url().lastIndexOf("/")+1));
			File thumb=new File(Utilities.THUMBNAIL_STORAGE_PATH+"/"+fileNameThumb);
			cacheManager=TiltrMemoryCache.getSharedManager();
			cacheManager.clearAllBitmaps(7);
			if (thumb.exists()==true){
				BitmapFactory.Options options=new BitmapFactory.Options();
				options.inPreferredConfig=Bitmap.Config.ARGB_8888;
				try {
					FileInputStream stream=new FileInputStream(thumb);
					thumbnailBitmap=BitmapFactory.decodeStream(stream,null,options);
					stream.close();
				
					if (thumbnailBitmap!=null){
						cacheManager.addBitmapWithKey(video.getId_azure()+"THUMBNAIL", thumbnailBitmap);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Published even when decoding failed; onProgressUpdate draws only a non-null
				// thumbnail.
				publishProgress((Integer)null);
			}else
			{
				try {
					URL thumbUrl=new URL(video.getThumbnail_url());
					InputStream thumbStream=thumbUrl.openConnection().getInputStream();
					thumbnailBitmap=BitmapFactory.decodeStream(thumbStream);
					thumbStream.close();
					if (thumbnailBitmap!=null){
						cacheManager.addBitmapWithKey(video.getId_azure()+"THUMBNAIL", thumbnailBitmap);
					}
					if (thumbnailBitmap!=null)
					{						
						FileOutputStream out=new FileOutputStream(thumb);
						thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
						out.flush();
						out.close();
						publishProgress((Integer)null);
					}
				} catch (IOException e) {
					
				}
			}
			
			content = null;
			System.gc();
				// Decodes only when a file exists, the database records it as downloaded and no
				// download is running; otherwise FileDownloaderTask decodes after downloading.
				if (((new File(Utilities.VIDEOS_STORAGE_PATH+"/"+video.getFile_name())).exists() || (new File(Utilities.VIDEOS_TEMP_PATH+"/"+video.getTempFileName())).exists()) && databaseService.getIsDownloadedForFile(video.getFile_name())==true && video.isDownloadingFile()==false){
					//Run the caching task here
				isCached=false;
				String fileLocation=Utilities.VIDEOS_STORAGE_PATH+"/"+video.getFile_name();
				
					try
					{							
						if (MainFeed.videos.indexOf(video)==MainFeed.visibleRow || MainFeed.shouldCacheSingle==true){
							File file=new File(fileLocation);
							content = FileUtils.readFileToString(file,"ISO-8859-1");
							ArrayList<String> result = new ArrayList<String>(Arrays.asList(content.split("xTyR8io0mlNhTe1dIVXsd3c9wsE4r6ytG8w")));					
							content = null;
							System.gc();
							if(result!=null && result.size()>1){
								int counter=0;
								int objectsLength=result.size();
								while (result.size()>0){
									if (MainFeed.videos.indexOf(video)==MainFeed.visibleRow || (MainFeed.shouldCacheSingle==true && cacheManager.isFull()==false)){
										BitmapFactory.Options options=new BitmapFactory.Options();
										options.inPurgeable=true;
										Bitmap bmp=BitmapFactory.decodeByteArray(result.get(0).getBytes("ISO-8859-1"), 0, result.get(0).getBytes("ISO-8859-1").length,options);
										System.gc();
										if (bmp!=null)
										{
										cacheManager.addBitmapWithKey(video.getId_azure()+" "+counter, bmp);
										isCached=true;
										}
										// Computed even when a piece failed to decode, so progress
										// still advances.
										percentage=(int) ((counter*100)/(objectsLength));
										if (percentage>100)
										{
											percentage=100;
										}
										if (MainFeed.videos.indexOf(video)!=MainFeed.visibleRow && MainFeed.shouldCacheSingle==false){
											isCached=false;
											break;
										}else
										{
											publishProgress(percentage);
										}
									}
									result.remove(0);
									counter++;
								}
							}
							content=null;
							System.gc();
						}
						
					}
					catch(Exception ex)
					{
					}
				}
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Unlike FileDownloaderTask, the thumbnail is drawn on the first update of any kind,
			// then cleared so later updates only move the loader.
			if (thumbnailBitmap!=null)
			{
				canvas.setCurrentFrame(thumbnailBitmap);
				canvas.invalidate();
				thumbnailBitmap=null;
			}
			if (values[0]!=null)
			{
				if (values[0]>98)
				{
					loaderImageView.setImageResource(R.drawable.loader_full);
				}else if (values[0]>90)
				{
					loaderImageView.setImageResource(R.drawable.loader_90);
				}else if (values[0]>80)
				{
					loaderImageView.setImageResource(R.drawable.loader_80);
				}else if (values[0]>70)
				{
					loaderImageView.setImageResource(R.drawable.loader_70);
				}else if (values[0]>60)
				{
					loaderImageView.setImageResource(R.drawable.loader_60);
				}else if (values[0]>50)
				{
					loaderImageView.setImageResource(R.drawable.loader_50);
				}else if (values[0]>40)
				{
					loaderImageView.setImageResource(R.drawable.loader_40);
				}else if (values[0]>30)
				{
					loaderImageView.setImageResource(R.drawable.loader_30);
				}else if (values[0]>20)
				{
					loaderImageView.setImageResource(R.drawable.loader_20);
				}else if (values[0]>10)
				{
					loaderImageView.setImageResource(R.drawable.loader_10);
				}
			
			}
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// With no frame cached the player stays not ready and the loader stays visible.
			if (isCached==true)
			{
				isReady=true;
				if (MainFeed.shouldCacheSingle==false){
					MainFeed.fragment.getmAdapter().notifyReady(video.getId_azure());
				}
				loadingLayout.setVisibility(View.GONE);
			}else
			{
				loadingLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
}
