package com.qualator.tiltr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;

import co.tiltology.R;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.ServiceFilterResponse;
import com.qualator.tiltr.Models.TiltrVideo;
import com.qualator.tiltr.Models.User;
import com.qualator.tiltr.coredata.TiltrCoreDataService;
import com.qualator.tiltr.util.Utilities;
import com.qualator.tiltr.util.VerticalPagingFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;

/**
 * The feed: the signed-in user's and followed users' videos, one a page, from the local store and
 * then the service. It also uploads the video that WatchSequence shares, and opens the other
 * screens.
 */
public class MainFeed extends FragmentActivity implements View.OnClickListener {

	public static MobileServiceClient client;
	public static User currentUser;
	/** The feed, newest first; the pager shows one video a page. */
	public static ArrayList<TiltrVideo> videos = new ArrayList<TiltrVideo>();
	/** The page on screen; only its player caches frames and reacts to tilt. */
	public static int visibleRow;
	/** On while a single video is played outside the feed. */
	public static boolean shouldCacheSingle;
	/** The video WatchSequence shares; it is uploaded when the feed comes back. */
	public static TiltrVideo toShareVideo;
	public static VerticalPagingFragment fragment;

	private TiltrCoreDataService databaseService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_feed);
		databaseService = new TiltrCoreDataService(this);
		databaseService.open();
		Utilities.createFolders();
		if (currentUser == null) {
			currentUser = databaseService.getCurrentUser();
		}
		if (client == null) {
			try {
				client = new MobileServiceClient(Utilities.getServiceUrl(this), null, this);
			} catch (MalformedURLException e) {
				Utilities.createAlert("Error", "The service address is not valid", "Back", this).show();
			}
		}
		videos.clear();
		videos.addAll(databaseService.getAllVideosFromDB());
		Collections.sort(videos);
		visibleRow = 0;
		fragment = new VerticalPagingFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.feed_container, fragment).commit();
		for (int id : new int[] { R.id.feed_record, R.id.feed_search, R.id.feed_top, R.id.feed_notifications, R.id.feed_later, R.id.feed_profile }) {
			findViewById(id).setOnClickListener(this);
		}
		loadFeed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (toShareVideo != null && toShareVideo.isUploading()) {
			uploadVideo(toShareVideo);
			toShareVideo = null;
		}
	}

	/** Back in front: the screen left on top may have cleared the frames that the visible page played. */
	@Override
	protected void onRestart() {
		super.onRestart();
		fragment.playVisibleRow();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feed_record:
			startActivity(new Intent(this, RecordVideo.class));
			break;
		case R.id.feed_search:
			startActivity(new Intent(this, Search.class));
			break;
		case R.id.feed_top:
			startActivity(new Intent(this, TopVideos.class));
			break;
		case R.id.feed_notifications:
			startActivity(new Intent(this, Notifications.class));
			break;
		case R.id.feed_later:
			startActivity(new Intent(this, ResumeVideos.class));
			break;
		case R.id.feed_profile:
			Intent profileIntent = new Intent(this, Profile.class);
			profileIntent.putExtra("userId", currentUser.getId_azure());
			startActivity(profileIntent);
			break;
		}
	}

	/**
	 * Asks the service for the feed and adds the videos the local store did not have yet.
	 */
	public void loadFeed() {
		if (client == null || !Utilities.isOnline(this)) {
			fragment.setRefreshing(false);
			return;
		}
		JsonObject query = new JsonObject();
		query.addProperty("userId", currentUser.getId_azure());
		client.invokeApi("get_videos", query, "POST", null, new ApiJsonOperationCallback() {
			@Override
			public void onCompleted(JsonElement result, Exception exception, ServiceFilterResponse response) {
				fragment.setRefreshing(false);
				if (result == null || !result.isJsonArray()) {
					Utilities.createAlert("Error", "Unable to load the feed, please try again later", "Back", MainFeed.this).show();
					return;
				}
				JsonArray rows = result.getAsJsonArray();
				for (JsonElement row : rows) {
					TiltrVideo video = videoFromJson(row.getAsJsonObject());
					if (databaseService.insertVideoInDatabase(video) && !videos.contains(video)) {
						videos.add(video);
					}
				}
				TiltrVideo visible = videos.isEmpty() ? null : videos.get(Math.min(visibleRow, videos.size() - 1));
				Collections.sort(videos);
				visibleRow = visible == null ? 0 : videos.indexOf(visible);
				fragment.getmAdapter().notifyDataSetChanged();
				fragment.getmPager().setCurrentItem(visibleRow, false);
			}
		});
	}

	/**
	 * Sends the shared sequence and its thumbnail; the stored row's id and addresses replace the
	 * local ones, and the video stops uploading.
	 */
	private void uploadVideo(final TiltrVideo video) {
		JsonObject body = new JsonObject();
		body.addProperty("uploader_id", video.getUploader_id());
		body.addProperty("uploader_name", video.getUploader_name());
		body.addProperty("owner_id", video.getOwner_id());
		body.addProperty("shared_comment", video.getShared_comments());
		body.addProperty("file_name", video.getFile_name());
		body.addProperty("frames_number", video.getFrames_number());
		body.addProperty("is_gyro", String.valueOf(video.isIs_gyro()));
		body.addProperty("is_landscape", String.valueOf(video.isIs_landscape()));
		body.addProperty("file_data", Base64.encodeToString(video.getFileData(), Base64.NO_WRAP));
		ByteArrayOutputStream thumbnail = new ByteArrayOutputStream();
		video.getVideoThumbnail().compress(Bitmap.CompressFormat.JPEG, 80, thumbnail);
		body.addProperty("thumbnail_data", Base64.encodeToString(thumbnail.toByteArray(), Base64.NO_WRAP));
		client.invokeApi("upload_video", body, "POST", null, new ApiJsonOperationCallback() {
			@Override
			public void onCompleted(JsonElement result, Exception exception, ServiceFilterResponse response) {
				if (result == null || !result.isJsonObject()) {
					// The queued row stays, so the video can be shared again from ResumeVideos.
					WatchSequence.videoForLaterShouldBeRemoved = false;
					videos.remove(video);
					fragment.getmAdapter().notifyDataSetChanged();
					Utilities.createAlert("Upload failed", "The video could not be uploaded, it is saved for later", "Back", MainFeed.this).show();
					return;
				}
				TiltrVideo stored = videoFromJson(result.getAsJsonObject());
				video.setId_azure(stored.getId_azure());
				video.setFile_name(stored.getFile_name());
				video.setFile_url(stored.getFile_url());
				video.setThumbnail_url(stored.getThumbnail_url());
				video.setUpload_date(stored.getUpload_date());
				video.setDownloaded_at(new Date());
				try {
					// The uploaded sequence is kept as this video's downloaded file.
					FileUtils.writeByteArrayToFile(new File(Utilities.VIDEOS_STORAGE_PATH, video.getFile_name()), video.getFileData());
					video.setDownlaoded(true);
				} catch (IOException e) {
					video.setDownlaoded(false);
				}
				video.setFileData(null);
				video.setUploading(false);
				databaseService.insertVideoInDatabase(video);
				if (WatchSequence.videoForLaterShouldBeRemoved) {
					databaseService.removeTempLater();
					WatchSequence.videoForLaterShouldBeRemoved = false;
				}
				fragment.getmAdapter().notifyDataSetChanged();
			}
		});
	}

	/**
	 * A video row of the service, with its dates read as UTC; the video counts as downloaded now.
	 */
	public static TiltrVideo videoFromJson(JsonObject row) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date uploadDate = new Date();
		try {
			uploadDate = format.parse(row.get("upload_date").getAsString());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String uploaderId = row.get("uploader_id").getAsString();
		TiltrVideo video = new TiltrVideo(row.get("id").getAsString(), uploaderId, row.get("uploader_name").getAsString(),
				uploadDate, row.get("shared_comment").getAsString(), row.get("thumbnail_url").getAsString(), new Date(),
				row.get("file_name").getAsString(), row.get("file_url").getAsString(),
				!row.get("is_gyro").getAsString().equals("false"), !row.get("is_landscape").getAsString().equals("false"),
				row.get("frames_number").getAsInt(), false, row.has("views_number") ? row.get("views_number").getAsInt() : 0,
				row.has("owner_id") ? row.get("owner_id").getAsString() : uploaderId, null);
		if (row.has("original_video_id") && !row.get("original_video_id").isJsonNull()) {
			video.setOriginal_video_id(row.get("original_video_id").getAsString());
		}
		return video;
	}
}
