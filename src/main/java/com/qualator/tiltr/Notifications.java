/*
 * Shows the signed-in user's notifications: onCreate builds the list and, when online,
 * getNotifications posts the user id to the get_notifications API and turns each returned JSON
 * object into a Notification, reading a different set of nested objects per action_type. Parsed
 * items are appended to the notifications list that the adapter displays, then DownloadPictures
 * fills in their bitmaps on a background thread and refreshes the list after each one. Tapping a
 * row either loads the matching Tiltr_videos record and opens WatchSingleVideo with its fields as
 * extras, or opens a Profile for a follow notification.
 */
package com.qualator.tiltr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.tiltology.R;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.TableJsonQueryCallback;
import com.qualator.tiltr.Models.Notification;
import com.qualator.tiltr.adapters.NotificationsAdapter;
import com.qualator.tiltr.util.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The activity is its own listener for the back button and for row taps, so both handlers read the
 * same notifications list by index.
 */
public class Notifications extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ImageView backButton;
	private Typeface proximaBold;
	private TextView bottomText;

	private ListView notifsList;
	private NotificationsAdapter adapter;
	/**
	 * Shared by the adapter, DownloadPictures and onItemClick; rows keep the server's array order,
	 * so a tapped position indexes straight into this list.
	 */
	private ArrayList<Notification> notifications = new ArrayList<Notification>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_activity);
		backButton = (ImageView) findViewById(R.id.people_back);
		notifsList = (ListView) findViewById(R.id.people_list);
		// The adapter is given this same list object, which is why later adds only need
		// notifyDataSetChanged to appear.
		adapter = new NotificationsAdapter(notifications, this);
		bottomText = (TextView) findViewById(R.id.notifications_bottom_text);
		proximaBold = Typeface.createFromAsset(getAssets(),
				"fonts/proxima_bold.otf");
		bottomText.setTypeface(proximaBold);
		bottomText.setTextSize(17);
		notifsList.setOnItemClickListener(this);
		notifsList.setAdapter(adapter);
		backButton.setOnClickListener(this);

		// When offline, only the alert is shown and no request is made, leaving the list empty.
		if (!Utilities.isOnline(this)) {
			Utilities.createAlert("No internet connection",
					"Could not connect, please check your internet connection",
					"Back", Notifications.this).show();
		} else {
			getNotifications();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.people_back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * The progress dialog is not cancelable, so the screen stays blocked until the callback
	 * dismisses it on success or failure.
	 */
	void getNotifications() {
		final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage("Loading notifications ...");
		pDialog.setCancelable(false);
		pDialog.show();
		JsonObject queryObject = new JsonObject();
		// The request body carries only the current user's id, taken from the shared MainFeed
		// state, which must already be set.
		queryObject.addProperty("userId", MainFeed.currentUser.getId_azure());
		MainFeed.client.invokeApi("get_notifications", queryObject, "POST",
				null, new ApiJsonOperationCallback() {

					@Override
					public void onCompleted(JsonElement result,
							Exception exception, ServiceFilterResponse response) {
						// Dismissed before any parsing, so every later path, including the catch,
						// runs with the dialog already gone.
						pDialog.dismiss();
						try {
							if (result != null && result.isJsonArray()) {
								// Timestamps use a literal 'Z' read in GMT with milliseconds; a
								// string without the .SSS part fails to parse.
								SimpleDateFormat format = new SimpleDateFormat(
										"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
										Locale.getDefault());
								format.setTimeZone(TimeZone.getTimeZone("GMT"));
								JsonArray notifsArray = result.getAsJsonArray();
								// With zero items the toast shows and the activity finishes, but
								// execution continues: the loop runs zero times and
								// DownloadPictures starts over an empty list.
								if (notifsArray.size() == 0) {
									Toast.makeText(Notifications.this,
											"You have no notification",
											Toast.LENGTH_LONG).show();
									pDialog.dismiss();
									finish();

								}
								for (int i = 0; i < notifsArray.size(); i++) {
									JsonObject obj = notifsArray.get(i)
											.getAsJsonObject();
									Notification notification = new Notification();
									notification.setNotifType(obj.get(
											"action_type").getAsInt());
									// If the date string fails to parse, the notification keeps
									// the current time instead.
									Date date = new Date();
									try {
										date = format.parse(obj.get(
												"notification_date")
												.getAsString());
									} catch (ParseException e) {
										e.printStackTrace();
									}
									notification.setNotifDate(date);
									// Type 1 reads the video, action_user and owner objects; any
									// missing key or non-object value throws and lands in the
									// outer catch.
									if (notification.getNotifType() == 1) {
										JsonObject videoObject = obj.get(
												"video").getAsJsonObject();
										JsonObject actionUserObject = obj.get(
												"action_user").getAsJsonObject();
										JsonObject ownerObject = obj.get(
												"owner").getAsJsonObject();
										notification.setVideoId(videoObject
												.get("id").getAsString());
										notification.setThumbnailUrl(videoObject
												.get("thumbnail_url")
												.getAsString());
										notification
												.setActionUserId(actionUserObject
														.get("id")
														.getAsString());
										notification
												.setActionUserName(actionUserObject
														.get("name")
														.getAsString());
										notification
												.setUserProfilePictureUrl(actionUserObject
														.get("profile_picture_url")
														.getAsString());
										notification
												.setVideoOwnerId(ownerObject
														.get("id")
														.getAsString());
										notification
												.setVideoOwnerName(ownerObject
														.get("name")
														.getAsString());
									}

									// Follow
									else if (notification.getNotifType() == 2) {
										// Follow notifications carry no video, so they get no
										// video id or thumbnail URL, and DownloadPictures fetches
										// no thumbnail for them.
										JsonObject followedObject = obj.get(
												"followed").getAsJsonObject();
										JsonObject actionUserObject = obj.get(
												"action_user").getAsJsonObject();
										notification
												.setActionUserId(actionUserObject
														.get("id")
														.getAsString());
										notification
												.setActionUserName(actionUserObject
														.get("name")
														.getAsString());
										notification
												.setUserProfilePictureUrl(actionUserObject
														.get("profile_picture_url")
														.getAsString());
										notification
												.setFollowedId(followedObject
														.get("id")
														.getAsString());
										notification
												.setFollowedName(followedObject
														.get("name")
														.getAsString());
										notification
												.setFollowedProfilePictureUrl(followedObject
														.get("profile_picture_url")
														.getAsString());
									}

									else if (notification.getNotifType() == 3) {
										// Type 3 reads only the video and action_user objects;
										// unlike types 1 and 4, the owner fields stay unset.
										JsonObject videoObject = obj.get(
												"video").getAsJsonObject();
										JsonObject actionUserObject = obj.get(
												"action_user").getAsJsonObject();
										notification.setVideoId(videoObject
												.get("id").getAsString());
										notification.setThumbnailUrl(videoObject
												.get("thumbnail_url")
												.getAsString());
										notification
												.setUserProfilePictureUrl(actionUserObject
														.get("profile_picture_url")
														.getAsString());
										notification
												.setActionUserId(actionUserObject
														.get("id")
														.getAsString());
										notification
												.setActionUserName(actionUserObject
														.get("name")
														.getAsString());
									}

									// comment
									else if (notification.getNotifType() == 4) {
										JsonObject videoObject = obj.get(
												"video").getAsJsonObject();
										JsonObject actionUserObject = obj.get(
												"action_user").getAsJsonObject();
										JsonObject ownerObject = obj.get(
												"owner").getAsJsonObject();
										JsonObject commentObject = obj.get(
												"comment").getAsJsonObject();
										notification.setVideoId(videoObject
												.get("id").getAsString());
										notification.setThumbnailUrl(videoObject
												.get("thumbnail_url")
												.getAsString());
										notification
												.setUserProfilePictureUrl(actionUserObject
														.get("profile_picture_url")
														.getAsString());
										notification
												.setActionUserId(actionUserObject
														.get("id")
														.getAsString());
										notification
												.setActionUserName(actionUserObject
														.get("name")
														.getAsString());
										notification
												.setVideoOwnerId(ownerObject
														.get("id")
														.getAsString());
										notification
												.setVideoOwnerName(ownerObject
														.get("name")
														.getAsString());
										notification
												.setCommentId(commentObject.get(
														"id").getAsString());
										// Only the comment text has a fallback: a missing or null
										// comment_content becomes "N/A", while any other missing
										// field still aborts the whole loop.
										try {
											notification
													.setCommentText(commentObject
															.get("comment_content")
															.getAsString());
										} catch (Exception e) {
											notification.setCommentText("N/A");
										}
									}
									// An action_type outside 1 to 4 is still added with just its
									// type and date set.
									notifications.add(notification);
									// The adapter is refreshed after every item rather than once,
									// so rows appear as they are parsed.
									adapter.notifyDataSetChanged();
								}
								// Bitmaps are fetched only after every item has been parsed, so
								// DownloadPictures sees the complete list.
								new DownloadPictures().execute((Void) null);
							} else {
								// Reached when the result is null or not an array, for example
								// when the call failed and only the exception is set.
								pDialog.dismiss();
								Utilities
										.createAlert(
												"Error",
												"Unable to perform request, please try again later",
												"Back", Notifications.this)
										.show();
							}

						} catch (Exception e) {
							// A notification without the fields its type needs ends the list here:
							// the ones read so far get their pictures, and the user is told.
							new DownloadPictures().execute((Void) null);
							Utilities.createAlert("Error",
									"Unable to perform request, please try again later",
									"Back", Notifications.this).show();
						}

					}
				});

	}

	/**
	 * Publishes each notification as its images finish, so rows fill in one at a time rather than
	 * when the whole task ends.
	 */
	class DownloadPictures extends AsyncTask<Void, Notification, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			for (Notification notification : notifications) {
				// Skips a picture that is already loaded, and any URL ending in user.png, which is
				// left without a bitmap. A URL that is null here would throw and stop the task.
				if (notification.getUserPicture() == null
						&& !notification.getUserProfilePictureUrl().endsWith(
								"user.png")) {
					Bitmap bmp = null;
					try {
						bmp = Utilities.downloadBitmap(notification.getUserProfilePictureUrl(), 150, 150);
					} catch (Exception e) {
						e.printStackTrace();
					}
					notification.setUserPicture(bmp);
				}
				// Thumbnails are fetched for the three video types on every run, with no check for
				// an existing bitmap, at 100 by 180 as passed to downloadBitmap.
				if (notification.getNotifType() == 1
						|| notification.getNotifType() == 3
						|| notification.getNotifType() == 4) {
					Bitmap bmpThumb = null;
					try {
						bmpThumb = Utilities.downloadBitmap(notification.getThumbnailUrl(), 100, 180);
					} catch (Exception e) {
						e.printStackTrace();
					}
					notification.setThumbnailPicture(bmpThumb);
				}

				// Sent even when nothing was downloaded, so every notification triggers one
				// refresh.
				publishProgress(notification);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Notification... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread, the only place the adapter may be told the data changed.
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The tapped position maps straight to the list because the adapter shows the same list in
		// the same order.
		final Notification notif = notifications.get(position);
		switch (notif.getNotifType()) {
		case 1:
		case 3:
		case 4:
			final ProgressDialog pDialogVideo = new ProgressDialog(this);
			pDialogVideo.setCancelable(false);
			pDialogVideo.setMessage("Loading...");
			pDialogVideo.show();
			// Fetches the video row whose id matches the notification, because the notification
			// holds only the id and thumbnail URL, not the fields WatchSingleVideo needs.
			MainFeed.client.getTable("Tiltr_videos").where()
					.field("id").eq(notif.getVideoId())
					.execute(new TableJsonQueryCallback() {

						@Override
						public void onCompleted(JsonElement result, int count,
								Exception exception, ServiceFilterResponse response) {
							// The dialog is dismissed before the result is checked, so both the
							// success and error branches run without it.
							pDialogVideo.dismiss();

							// An empty array means the video is gone, which is told like a
							// failed request.
							if (result != null && !(result.isJsonArray() && result
									.getAsJsonArray().size() == 0)) {
								JsonObject videoObj;
								// The table query may return an array or a single object.
								if (result.isJsonArray()) {
									videoObj = result.getAsJsonArray().get(0)
											.getAsJsonObject();
								} else {
									videoObj = result.getAsJsonObject();
								}
								Intent watchIntent = new Intent(
										Notifications.this,
										WatchSingleVideo.class);
								// Every getAsString and getAsInt here throws if the column is
								// missing or null, which would end the callback before
								// startActivity.
								watchIntent.putExtra("id_azure", videoObj.get(
										"id").getAsString());
								watchIntent.putExtra("uploader_name", videoObj
										.get("uploader_name").getAsString());
								watchIntent.putExtra("uploader_id", videoObj
										.get("uploader_id").getAsString());
								watchIntent.putExtra("shared_comment", videoObj
										.get("shared_comment").getAsString());
								watchIntent.putExtra("thumbnail_url", videoObj
										.get("thumbnail_url").getAsString());
								watchIntent.putExtra("frames_number", videoObj
										.get("frames_number").getAsInt());
								watchIntent.putExtra("views_number", videoObj
										.get("views_number").getAsInt());
								watchIntent.putExtra("file_name", videoObj.get(
										"file_name").getAsString());
								watchIntent.putExtra("file_url", videoObj.get(
										"file_url").getAsString());
								// is_gyro and is_landscape are true for any stored string other
								// than "false".
								watchIntent.putExtra(
										"is_gyro",
										!videoObj.get("is_gyro").getAsString()
												.equals("false"));
								watchIntent.putExtra(
										"is_landscape",
										!videoObj.get("is_landscape")
												.getAsString()
												.equals("false"));
								SimpleDateFormat format = new SimpleDateFormat(
										"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
										Locale.getDefault());
								format.setTimeZone(TimeZone.getTimeZone("GMT"));
								try {
									// If upload_date fails to parse, the extra is simply left out
									// and the activity still starts.
									watchIntent
											.putExtra("upload_date", format
													.parse(videoObj.get(
															"upload_date")
															.getAsString())
													.getTime());
								} catch (ParseException e) {
									e.printStackTrace();
								}
								// hasInfo is always false here, as only the raw video fields are
								// passed.
								watchIntent.putExtra("hasInfo", false);
								startActivity(watchIntent);

							} else {
								Utilities.createAlert("Error",
										"Unable to perform request", "Back",
										Notifications.this).show();
							}

						}
					});
			break;

		case 2:
			String intentUserId;
			// The id is compared case-insensitively. If the current user is the one followed, the
			// profile opened is the follower's (action user); otherwise it is the followed user's.
			// For example, when someone follows you, tapping opens their profile.
			if (notif.getFollowedId().equalsIgnoreCase(
					MainFeed.currentUser.getId_azure())) {
				intentUserId = notif.getActionUserId();
			} else {
				intentUserId = notif.getFollowedId();
			}
			Intent profileIntent = new Intent(this, Profile.class);
			profileIntent.putExtra("userId", intentUserId);
			startActivity(profileIntent);

			break;
		}

	}
}
