/*
 * Builds one user's profile from three service reads. loadUser fills the name and description,
 * then starts a DownloadPictures for the picture. loadVideos pairs the user's videos into rows of
 * two for the timeline list. LoadFriends swaps the timeline for the Google contacts list.
 * DownloadPictures is reused with a null argument to fill in missing thumbnails and friend
 * pictures, and it refreshes both adapters after each one. The background comes from the user's
 * colour, and onResume publishes through the static shouldBeWhite whether that background is dark.
 */
package com.qualator.tiltr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.tiltology.R;

import com.google.android.gms.plus.People;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.TableJsonQueryCallback;
import com.qualator.tiltr.Models.GoogleUser;
import com.qualator.tiltr.Models.TiltrVideo;
import com.qualator.tiltr.Models.User;
import com.qualator.tiltr.adapters.FriendsListAdapter;
import com.qualator.tiltr.adapters.ProfileTimelineAdapter;
import com.qualator.tiltr.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A user's profile ("userId" extra): picture, name, description and videos two a row, with the
 * followers and following lists. The signed-in user's own profile also finds Google friends to
 * invite.
 */
public class Profile extends Activity implements View.OnClickListener {

	/** True while the profile's background is dark, so rows drawn on it use white. */
	public static boolean shouldBeWhite;

	/**
	 * Indexed by User.getUserColor, which stays in 0 to 7, so all eight entries are needed. Index
	 * 2 is the plain background that a user without an id gets.
	 */
	private static final int[] BACKGROUNDS = { R.drawable.manage_background_black, R.drawable.manage_background_red,
			R.drawable.manage_background, R.drawable.manage_background_yellow, R.drawable.manage_background_green,
			R.drawable.manage_background_blue, R.drawable.manage_background_black_blue, R.drawable.manage_background_pink };

	private String userId;
	private int color;
	private ImageView pictureIV;
	private TextView nameTV;
	private TextView descriptionTV;
	private ListView videosList;
	private ListView friendsList;
	/**
	 * Each element is one timeline row: two videos side by side, with the second null when the
	 * count is odd.
	 */
	private ArrayList<TiltrVideo[]> videos = new ArrayList<TiltrVideo[]>();
	private ArrayList<GoogleUser> friends = new ArrayList<GoogleUser>();
	private ProfileTimelineAdapter videosAdapter;
	private FriendsListAdapter friendsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_activity);
		userId = getIntent().getStringExtra("userId");
		// A bare User is built only to reach getUserColor from the id. For example, an id whose
		// hashCode is -13 gives -13 % 8 = -5, then 5, which picks the blue background.
		User user = new User();
		user.setId_azure(userId);
		color = user.getUserColor();
		findViewById(R.id.profile_main_layout).setBackgroundResource(BACKGROUNDS[color]);
		pictureIV = (ImageView) findViewById(R.id.profile_picture);
		nameTV = (TextView) findViewById(R.id.profile_name);
		descriptionTV = (TextView) findViewById(R.id.profile_description);
		videosList = (ListView) findViewById(R.id.profile_videos);
		friendsList = (ListView) findViewById(R.id.profile_friends);
		videosAdapter = new ProfileTimelineAdapter(videos, this);
		videosList.setAdapter(videosAdapter);
		friendsAdapter = new FriendsListAdapter(friends, this);
		friendsList.setAdapter(friendsAdapter);
		View findFriends = findViewById(R.id.profile_find_friends);
		// Only the signed-in user's own profile shows the find-friends button. The id comparison
		// ignores case.
		if (MainFeed.currentUser != null && userId.equalsIgnoreCase(MainFeed.currentUser.getId_azure())) {
			findFriends.setVisibility(View.VISIBLE);
			findFriends.setOnClickListener(this);
		}
		for (int id : new int[] { R.id.profile_back, R.id.profile_followers, R.id.profile_following }) {
			findViewById(id).setOnClickListener(this);
		}
		loadUser();
		loadVideos();
	}

	/** The profile in front sets the colour of the rows drawn on its background, also when it comes back. */
	@Override
	protected void onResume() {
		super.onResume();
		// Colours 0 and 6 are the black and black-blue backgrounds. The flag is static, so it is
		// set again on resume to undo the value that another profile opened on top of this one
		// left behind.
		shouldBeWhite = color == 0 || color == 6;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile_back:
			finish();
			break;
		case R.id.profile_followers:
		case R.id.profile_following:
			Intent peopleIntent = new Intent(this, ProfileUsersList.class);
			peopleIntent.putExtra("userId", userId);
			// Both buttons open the same list screen; only the title extra tells it which list to
			// show.
			peopleIntent.putExtra("title", v.getId() == R.id.profile_followers ? "Followers" : "Following");
			startActivity(peopleIntent);
			break;
		case R.id.profile_find_friends:
			new LoadFriends().execute((Void) null);
			break;
		}
	}

	private void loadUser() {
		MainFeed.client.getTable("Tiltr_users").where().field("id").eq(userId).execute(new TableJsonQueryCallback() {
			@Override
			public void onCompleted(JsonElement result, int count, Exception exception, ServiceFilterResponse response) {
				// The query filters on the id, so a count of 0 means the service has no such user.
				if (result == null || count == 0) {
					Utilities.createAlert("Error", "Unable to load this profile", "Back", Profile.this).show();
					return;
				}
				// Only the first matching row is read.
				JsonObject row = result.getAsJsonArray().get(0).getAsJsonObject();
				nameTV.setText(row.get("tiltr_username").getAsString());
				// The description may be missing or JSON null; in that case the text view keeps
				// its layout text.
				if (row.has("description") && !row.get("description").isJsonNull()) {
					descriptionTV.setText(row.get("description").getAsString());
				}
				new DownloadPictures().execute(row.get("profile_picture_url").getAsString());
			}
		});
	}

	private void loadVideos() {
		MainFeed.client.getTable("Tiltr_videos").where().field("uploader_id").eq(userId).execute(new TableJsonQueryCallback() {
			@Override
			public void onCompleted(JsonElement result, int count, Exception exception, ServiceFilterResponse response) {
				if (result == null || !result.isJsonArray()) {
					return;
				}
				ArrayList<TiltrVideo> userVideos = new ArrayList<TiltrVideo>();
				for (JsonElement row : result.getAsJsonArray()) {
					userVideos.add(MainFeed.videoFromJson(row.getAsJsonObject()));
				}
				// Sorted by TiltrVideo's own ordering, the same one the feed uses, before pairing.
				Collections.sort(userVideos);
				// Pairs consecutive videos. Five videos give the rows [v0, v1], [v2, v3] and [v4,
				// null].
				for (int i = 0; i < userVideos.size(); i += 2) {
					videos.add(new TiltrVideo[] { userVideos.get(i), i + 1 < userVideos.size() ? userVideos.get(i + 1) : null });
				}
				videosAdapter.notifyDataSetChanged();
				// The rows are already in the list, so the download can fill in their thumbnails
				// one by one.
				new DownloadPictures().execute((String) null);
			}
		});
	}

	/**
	 * Given a URL, fetches the profile picture; given null, the thumbnails of the timeline and the
	 * pictures of the friends that have none yet.
	 */
	class DownloadPictures extends AsyncTask<String, Void, Bitmap> {

		/**
		 * Runs off the UI thread. It returns the profile picture only in URL mode; in null mode it
		 * returns null, so onPostExecute leaves the picture as it is.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			try {
				if (params[0] != null) {
					return Utilities.downloadBitmap(params[0], 150, 150);
				}
				// Only entries without a bitmap are fetched, so running again after the friends
				// load skips thumbnails that are already there.
				for (TiltrVideo[] row : videos) {
					for (TiltrVideo video : row) {
						if (video != null && video.getVideoThumbnail() == null) {
							// Thumbnails are decoded at 300 by 530, and profile pictures at 150 by
							// 150.
							video.setVideoThumbnail(Utilities.downloadBitmap(video.getThumbnail_url(), 300, 530));
							// Each finished picture triggers a refresh on the UI thread, so images
							// appear one at a time instead of all at the end.
							publishProgress((Void) null);
						}
					}
				}
				for (GoogleUser friend : friends) {
					if (friend.getBitmap() == null) {
						friend.setBitmap(Utilities.downloadBitmap(friend.getPerson().getImage().getUrl(), 150, 150));
						publishProgress((Void) null);
					}
				}
			} catch (Exception e) {
				// One try covers every download, so the first failure stops the rest of the loop.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// Both adapters are refreshed whichever list the picture belongs to.
			videosAdapter.notifyDataSetChanged();
			friendsAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Bitmap picture) {
			if (picture != null) {
				pictureIV.setImageBitmap(picture);
			}
		}
	}

	/** Loads the Google contacts of the signed-in account and lists them in place of the videos. */
	class LoadFriends extends AsyncTask<Void, Void, ArrayList<Person>> {

		/**
		 * Kept so that onPostExecute, which runs on the UI thread, can show the message of the
		 * failure caught in the background.
		 */
		private Exception error;

		@Override
		protected ArrayList<Person> doInBackground(Void... params) {
			try {
				// Loads the people visible to the signed-in user's stored email address.
				return People.loadVisible(Profile.this, MainFeed.currentUser.getEmail_address());
			} catch (Exception e) {
				error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Person> people) {
			// A null result means the background call threw.
			if (people == null) {
				Utilities.createAlert("Error", "Unable to load your Google friends: " + error.getMessage(), "Back", Profile.this).show();
				return;
			}
			// The list is cleared first, so pressing the button again replaces the friends instead
			// of adding duplicates.
			friends.clear();
			for (Person person : people) {
				friends.add(new GoogleUser(person));
			}
			friendsAdapter.notifyDataSetChanged();
			// The two lists take turns in the layout: the timeline is hidden while the friends are
			// shown.
			videosList.setVisibility(View.GONE);
			friendsList.setVisibility(View.VISIBLE);
			new DownloadPictures().execute((String) null);
		}
	}
}
