/*
 * Shows one video whose fields all come from the launching intent's extras, below it that video's
 * comments. onCreate fills the labels, wires the uploader and back buttons, attaches the comment
 * adapter and starts the comment query. The query callback parses rows into the shared comments
 * list, refreshes the adapter, and starts a DownloadPictures task that fills in commenter pictures
 * on a worker thread. onResume and onPause raise and lower MainFeed.shouldCacheSingle around
 * handing the video to the player, and onDestroy detaches the player from the sensor manager and
 * frees its canvas.
 */
package com.qualator.tiltr;

import android.app.Activity;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.tiltology.R;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.TableJsonQueryCallback;
import com.qualator.tiltr.Models.Comment;
import com.qualator.tiltr.Models.TiltrVideo;
import com.qualator.tiltr.adapters.CommentsListAdapter;
import com.qualator.tiltr.util.TiltrPlayer;
import com.qualator.tiltr.util.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Plays one video opened from a list, with its title, uploader, views and comments.
 */
public class WatchSingleVideo extends Activity implements View.OnClickListener {

	/**
	 * Taken from the layout in onCreate; it is used again in onResume, onDestroy and as the sensor
	 * listener that onDestroy unregisters.
	 */
	private TiltrPlayer player;
	private TiltrVideo video;
	/**
	 * One list shared by the adapter, the query callback that appends to it, and DownloadPictures,
	 * which sets pictures on its entries from a worker thread.
	 */
	private ArrayList<Comment> comments = new ArrayList<Comment>();
	private CommentsListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.watch_single_video);
		Intent intent = getIntent();
		// Missing extras fall back: upload_date becomes now, the counts become 0 and the flags
		// become false; uploader_id fills two arguments.
		video = new TiltrVideo(intent.getStringExtra("id_azure"), intent.getStringExtra("uploader_id"), intent.getStringExtra("uploader_name"),
				new Date(intent.getLongExtra("upload_date", new Date().getTime())), intent.getStringExtra("shared_comment"),
				intent.getStringExtra("thumbnail_url"), new Date(), intent.getStringExtra("file_name"), intent.getStringExtra("file_url"),
				intent.getBooleanExtra("is_gyro", false), intent.getBooleanExtra("is_landscape", false), intent.getIntExtra("frames_number", 0),
				false, intent.getIntExtra("views_number", 0), intent.getStringExtra("uploader_id"), null);
		((TextView) findViewById(R.id.single_title)).setText(video.getShared_comments());
		((TextView) findViewById(R.id.single_uploader)).setText(video.getUploader_name());
		((TextView) findViewById(R.id.single_views)).setText(video.getViewsNumber() + " views");
		findViewById(R.id.single_uploader).setOnClickListener(this);
		findViewById(R.id.single_back).setOnClickListener(this);
		// The adapter holds this same list object, so appending to comments and calling
		// notifyDataSetChanged is enough to show new rows.
		adapter = new CommentsListAdapter(comments, this);
		((ListView) findViewById(R.id.single_comments)).setAdapter(adapter);
		player = (TiltrPlayer) findViewById(R.id.single_player);
		// Called last, so the adapter exists before the callback notifies it.
		loadComments();
	}

	/** In front, the player caches its video's frames, also again after another screen cleared them. */
	@Override
	protected void onResume() {
		super.onResume();
		// Raised before setVideo and lowered in onPause, so the flag is true only while this
		// screen is in front.
		MainFeed.shouldCacheSingle = true;
		player.setVideo(video);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MainFeed.shouldCacheSingle = false;
	}

	@Override
	public void onClick(View v) {
		// Only the two views registered in onCreate are handled; any other id does nothing.
		switch (v.getId()) {
		case R.id.single_uploader:
			Intent profileIntent = new Intent(this, Profile.class);
			profileIntent.putExtra("userId", video.getUploader_id());
			startActivity(profileIntent);
			break;
		case R.id.single_back:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(player);
		player.freeCanvas();
	}

	private void loadComments() {
		// Asks the Tiltr_comments table only for rows whose video_id equals this video's id.
		MainFeed.client.getTable("Tiltr_comments").where().field("video_id").eq(video.getId_azure()).execute(new TableJsonQueryCallback() {
			@Override
			public void onCompleted(JsonElement result, int count, Exception exception, ServiceFilterResponse response) {
				// A missing or non-array result shows an alert and leaves the list empty, with no
				// picture download started.
				if (result == null || !result.isJsonArray()) {
					Utilities.createAlert("Error", "Unable to load the comments", "Back", WatchSingleVideo.this).show();
					return;
				}
				// The trailing Z is quoted, so the pattern treats it as a plain letter; setting
				// GMT below is what makes the parsed time UTC.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				for (JsonElement element : result.getAsJsonArray()) {
					JsonObject row = element.getAsJsonObject();
					// Stays at the current time when the stored date fails to parse, so one bad
					// date does not drop the comment.
					Date date = new Date();
					try {
						date = format.parse(row.get("comment_date").getAsString());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					comments.add(new Comment(row.get("user_id").getAsString(), row.get("user_name").getAsString(),
							row.get("profile_picture_url").getAsString(), row.get("comment_content").getAsString(), date));
				}
				// Text rows are shown first; pictures come in afterwards through the task.
				adapter.notifyDataSetChanged();
				new DownloadPictures().execute((Void) null);
			}
		});
	}

	/** Fetches the commenters' pictures, 150x150, and redraws the list after each. */
	class DownloadPictures extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			for (Comment comment : comments) {
				// Skips comments that already have a picture and those whose URL ends in user.png;
				// those keep no bitmap.
				if (comment.getUserPicture() == null && !comment.getProfilePictureUrl().endsWith("user.png")) {
					try {
						comment.setUserPicture(Utilities.downloadBitmap(comment.getProfilePictureUrl(), 150, 150));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Published even when the download threw, so the list is redrawn once for each
					// comment that was tried.
					publishProgress((Void) null);
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// Runs on the UI thread, the only place where the adapter may be notified.
			adapter.notifyDataSetChanged();
		}
	}
}
