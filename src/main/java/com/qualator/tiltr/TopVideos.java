/*
 * Shows the top videos in a list. On creation it blocks the screen with a progress dialog and
 * calls the get_top_videos server API. It turns each returned JSON object into a TiltrVideo and
 * stores them in pairs in the videos list that backs the adapter. After parsing, a background
 * DownloadPictures task walks that same list and loads each missing thumbnail from the thumbnail
 * directory or from its URL. It caches fresh downloads there as JPEG and refreshes the adapter
 * after each picture, while the back button finishes the activity.
 */
package com.qualator.tiltr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.tiltology.R;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.ServiceFilterResponse;
import com.qualator.tiltr.Models.TiltrVideo;
import com.qualator.tiltr.adapters.TopVideosListAdapter;
import com.qualator.tiltr.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TopVideos extends Activity implements View.OnClickListener {
	
	private ImageView backBtn;
	private ListView videosList;
	/**
	 * Each element is one list row of two slots, and the second slot is null when the server
	 * returns an odd count. The adapter is built over this same list object, and the picture task
	 * walks it by index.
	 */
	private ArrayList<TiltrVideo[]> videos = new ArrayList<TiltrVideo[]>();
	private TopVideosListAdapter adapter;
	private ProgressDialog pDialog;
	private TextView bottomText;
	private Typeface proximaBold;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.top_videos_activity);
		
		backBtn = (ImageView) findViewById(R.id.people_back);
		videosList = (ListView) findViewById(R.id.people_list);
		adapter = new TopVideosListAdapter(videos, TopVideos.this);
		pDialog = new ProgressDialog(TopVideos.this);
		bottomText = (TextView) findViewById(R.id.top_videos_bottom_text);
		proximaBold = Typeface.createFromAsset(getAssets(), "fonts/proxima_bold.otf");
		bottomText.setTypeface(proximaBold);
		bottomText.setTextSize(17);
		
		
		videosList.setAdapter(adapter);
		backBtn.setOnClickListener(this);
		
		pDialog.setMessage("Loading ...");
        pDialog.setCancelable(false);
        // The dialog cannot be cancelled, so the screen stays blocked until the API callback
        // dismisses it, whether or not the call succeeded.
        pDialog.show();
        

		MainFeed.client.invokeApi("get_top_videos", null,
				"GET", null,
				new ApiJsonOperationCallback() {

					@Override
					public void onCompleted(JsonElement json,
							Exception exception,
							ServiceFilterResponse response) {
						pDialog.dismiss();
						
						AlertDialog.Builder aleBuilder = new AlertDialog.Builder(TopVideos.this);
						aleBuilder.setPositiveButton("Back", null);
						
						// A reply that is absent, for example after an exception, or that is not
						// an array shows one alert whose Back button only closes it, and the list
						// stays empty.
						if (json == null || !json.isJsonArray()) {
							aleBuilder.setMessage("Unable to perform request, please try again later");
							aleBuilder.show();
						}
						else
						{
							// Dates are parsed in GMT, so the literal Z at the end of the pattern
							// is read with its UTC meaning.
							SimpleDateFormat dateFormat = new SimpleDateFormat(
									"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
									Locale.getDefault());
							dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
							JsonArray jsonVideos = json.getAsJsonArray();
							
							// Videos are shown two per row, so they are grouped in pairs
							for (int i = 0; i < jsonVideos.size(); ++i) {
								// Only even indexes start a row, taking entry i and, if present,
								// entry i+1. With five videos the rows hold (0,1), (2,3) and
								// (4,null).
								if (i % 2 == 0) {
								JsonObject entry1 = jsonVideos.get(i).getAsJsonObject();
								TiltrVideo vid1 = new TiltrVideo();
								vid1.setId_azure(entry1.get("id").getAsString());
								vid1.setUploader_name(entry1.get("uploader_name").getAsString());
								vid1.setUploader_id(entry1.get("uploader_id").getAsString());
								vid1.setShared_comments(entry1.get("shared_comment").getAsString());
								vid1.setThumbnail_url(entry1.get("thumbnail_url").getAsString());
								vid1.setFrames_number(entry1.get("frames_number").getAsInt());
								// A views_number that is missing, null or not a number makes the
								// read throw, and any such failure counts as zero views.
								try {
									vid1.setViewsNumber(entry1.get("views_number").getAsInt());
								}
								catch (Exception e) {
									vid1.setViewsNumber(0);
								}
								vid1.setFile_name(entry1.get("file_name").getAsString());
								vid1.setFile_url(entry1.get("file_url").getAsString());
								// The flags are read as text, so only the exact string false gives
								// false and any other value gives true.
								vid1.setIs_gyro(!entry1.get("is_gyro").getAsString().equals("false"));
								vid1.setIs_landscape(!entry1.get("is_landscape").getAsString().equals("false"));
								// original_video_id is optional and is left unset when absent or null.
								if (entry1.get("original_video_id") != null && !entry1.get("original_video_id").isJsonNull())
									vid1.setOriginal_video_id(entry1.get("original_video_id").getAsString());
								
								// Starts at the current time, so an upload date that fails to
								// parse leaves the video dated now instead of stopping the parse.
								Date doubleDate = new Date();
								try {
									doubleDate = dateFormat
											.parse(entry1.get("upload_date")
													.getAsString());
								} catch (ParseException pe) {
								}
								vid1.setUpload_date(doubleDate);

								TiltrVideo[] coupleVids = new TiltrVideo[2];
								coupleVids[0] = vid1;
								
								// The second slot is filled only when a following entry exists,
								// and it is read field by field with the same rules as the first.
								if (jsonVideos.size() > i + 1)
								{
									JsonObject entry2 = jsonVideos.get(i+1).getAsJsonObject();
									TiltrVideo vid2 = new TiltrVideo();
									vid2.setId_azure(entry2.get("id").getAsString());
									vid2.setUploader_name(entry2.get("uploader_name").getAsString());
									vid2.setUploader_id(entry2.get("uploader_id").getAsString());
									vid2.setShared_comments(entry2.get("shared_comment").getAsString());
									vid2.setThumbnail_url(entry2.get("thumbnail_url").getAsString());
									vid2.setFrames_number(entry2.get("frames_number").getAsInt());
									try {
										vid2.setViewsNumber(entry2.get("views_number").getAsInt());
									}
									catch (Exception e) {
										vid2.setViewsNumber(0);
									}
									vid2.setFile_name(entry2.get("file_name").getAsString());
									vid2.setFile_url(entry2.get("file_url").getAsString());
									vid2.setIs_gyro(!entry2.get("is_gyro").getAsString().equals("false"));
									vid2.setIs_landscape(!entry2.get("is_landscape").getAsString().equals("false"));
									if (entry2.get("original_video_id") != null && !entry2.get("original_video_id").isJsonNull())
										vid2.setOriginal_video_id(entry2.get("original_video_id").getAsString());
									
									Date tripleDate = new Date();
									try {
										tripleDate = dateFormat
												.parse(entry2.get("upload_date")
														.getAsString());
									} catch (ParseException pe) {
									}
									vid2.setUpload_date(tripleDate);
									coupleVids[1] = vid2;
								}
								
								videos.add(coupleVids);
								// The adapter is notified after each row is added rather than once
								// at the end.
								adapter.notifyDataSetChanged();
								}
							
							}
							
							// Thumbnails start loading only after every row is in the list,
							// because the task walks the list by index from the start.
							new DownloadPictures().execute(new Void[] {null});
						}

					}
				});

	}


	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		// Only the back image has this listener, and any other id does nothing.
		case R.id.people_back:
			finish();
		}

	}	
	
	/**
	 * Loads a thumbnail only for videos whose picture is still null, so pictures already in place
	 * are skipped. Each picture is looked for first in the thumbnail directory under the last
	 * segment of its URL, and it is downloaded only when no file of that name exists.
	 */
	class DownloadPictures extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			File direct = new File(Utilities.THUMBNAIL_STORAGE_PATH);

			for (int ind = 0; ind < videos.size(); ++ind) {
				TiltrVideo vid1 = videos.get(ind)[0];
				
				if (vid1.getVideoThumbnail() == null) {
					Bitmap bmpProfile = null;
					
					try {
						// The cache name is the text after the last slash, so a URL ending in
						// /thumbs/abc.jpg is looked up and stored as abc.jpg.
						String fileName = vid1.getThumbnail_url()
								.substring(
										vid1.getThumbnail_url().lastIndexOf("/") + 1);
						File sdPicture = new File(direct, fileName);
						if (sdPicture.exists()) {
							BitmapFactory.Options bfOptions = new BitmapFactory.Options();
							// The cached file is decoded at full 32-bit colour depth.
							bfOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

							try {
								FileInputStream in = new FileInputStream(sdPicture);
								bmpProfile = BitmapFactory
										.decodeStream(in,
												null, bfOptions);
								in.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
						} else {
							URL new_url = new URL(vid1.getThumbnail_url());
							InputStream in = new_url.openConnection().getInputStream();
							bmpProfile = BitmapFactory.decodeStream(in);
							in.close();

							// Only a picture is cached, so that an answer that is none is
							// fetched again next time.
							if (bmpProfile != null) {
								FileOutputStream fos = new FileOutputStream(sdPicture);
								try {
									// The download is re-encoded as JPEG at quality 80 out of 100,
									// whatever format it came in.
									bmpProfile.compress(Bitmap.CompressFormat.JPEG, 80, fos);

									fos.flush();
								} finally {
									fos.close();
								}
							}
						}

					} catch (Exception e) {
						// A read, network or write failure is only logged, so the video gets a
						// null thumbnail and the loop goes on to the next slot.
						e.printStackTrace();
					}
					
					vid1.setVideoThumbnail(bmpProfile);
					// Each published step makes onProgressUpdate refresh the adapter on the UI
					// thread, so the pictures appear one by one.
					publishProgress(new Void[] {null});
				}
			
				TiltrVideo vid2 = videos.get(ind)[1];
				
				// The second slot is null in the last row of an odd count and is skipped then.
				if (vid2 != null && vid2.getVideoThumbnail() == null) {
					Bitmap bmpProfile = null;
					
					String fileName = vid2.getThumbnail_url()
							.substring(
									vid2.getThumbnail_url().lastIndexOf("/") + 1);
					File sdPicture = new File(direct, fileName);
					try {
						if (sdPicture.exists()) {
							BitmapFactory.Options bfOptions = new BitmapFactory.Options();
							bfOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

							try {
								FileInputStream in = new FileInputStream(sdPicture);
								bmpProfile = BitmapFactory
										.decodeStream(in,
												null, bfOptions);
								in.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
						} else {
							URL new_url = new URL(vid2.getThumbnail_url());
							InputStream in = new_url.openConnection().getInputStream();
							bmpProfile = BitmapFactory.decodeStream(in);
							in.close();

							if (bmpProfile != null) {
								FileOutputStream fos = new FileOutputStream(sdPicture);
								try {
									bmpProfile.compress(Bitmap.CompressFormat.JPEG, 80, fos);

									fos.flush();
								} finally {
									fos.close();
								}
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					
					vid2.setVideoThumbnail(bmpProfile);
					publishProgress(new Void[] {null});
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// Notifying the adapter happens here, on the UI thread, rather than in doInBackground.
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Nothing more is done at the end, because each picture was already shown through its
			// own progress update.
			super.onPostExecute(result);
		}

	}
	

}
