/*
 * Lists users three to a row: getPeople posts the userId and title extras to the get_people API,
 * packs the returned people array into User[3] rows held in usersResultsArrayList, and hands that
 * list to a SearchResultsAdapter. After the rows are built, DownloadPictures fetches each user's
 * profile picture in the background and refreshes the list as each one finishes.
 */
package com.qualator.tiltr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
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
import com.qualator.tiltr.Models.User;
import com.qualator.tiltr.adapters.SearchResultsAdapter;
import com.qualator.tiltr.util.Utilities;

import java.util.ArrayList;

public class ProfileUsersList extends Activity implements View.OnClickListener {
	private SearchResultsAdapter adapter;
	private ListView peopleList;
	private ImageView backBtn;
	private TextView titleTV;
	/**
	 * Each entry is one displayed row of up to three users; slot order follows the server's array
	 * order.
	 */
	private ArrayList<User[]> usersResultsArrayList = new ArrayList<User[]>();
	private Typeface proximaBold;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_users_activity);
		peopleList = (ListView) findViewById(R.id.people_list);
		backBtn = (ImageView) findViewById(R.id.people_back);
		titleTV = (TextView) findViewById(R.id.activity_title);
		proximaBold = Typeface.createFromAsset(getAssets(),
				"fonts/proxima_bold.otf");
		titleTV.setTypeface(proximaBold);
		titleTV.setTextSize(17);
		// The title extra is both the heading shown and the type field sent to the API, so it must
		// match a type the server accepts.
		titleTV.setText(getIntent().getStringExtra("title"));
		backBtn.setOnClickListener(this);
		adapter = new SearchResultsAdapter(usersResultsArrayList, this);
		peopleList.setAdapter(adapter);
		getPeople(getIntent().getStringArrayExtra("ids"));

	}

	private void getPeople(String[] ids) {
		final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setCancelable(false);
		pDialog.setMessage("Loading ...");
		pDialog.show();
		JsonObject obj = new JsonObject();
		// The listed user's id comes from the launching intent, not from MainFeed's current user.
		obj.addProperty("userId", getIntent().getStringExtra("userId"));
		obj.addProperty("type", getIntent().getStringExtra("title"));
		MainFeed.client.invokeApi("get_people", obj, "POST", null,
				new ApiJsonOperationCallback() {

					@Override
					public void onCompleted(JsonElement result,
							Exception exception, ServiceFilterResponse response) {

						pDialog.dismiss();
						if (result != null) {
							// Assumes an object whose people key holds an array; any other shape
							// throws inside the callback.
							JsonArray array = result.getAsJsonObject()
									.get("people").getAsJsonArray();
							User[] coupleUsers;
							// The loop steps by three. With 7 people, the rows are indices 0 to 2,
							// 3 to 5, and 6 alone. At i = 6 the check 7 >= 8 fails, so slots 1 and
							// 2 stay null.
							for (int i = 0; i < array.size();) {
								JsonObject userObj = array.get(i)
										.getAsJsonObject();
								User usr1 = new User();
								usr1.setId_azure(userObj.get("id").getAsString());
								usr1.setProfilePictureUrl(userObj.get(
										"profile_picture_url").getAsString());
								usr1.setUsername(userObj.get("tiltr_username")
										.getAsString());
								coupleUsers = new User[3];
								coupleUsers[0] = usr1;
								// User 2
								if (array.size() >= i + 2) {
									JsonObject userObj2 = array.get(i + 1)
											.getAsJsonObject();
									User usr2 = new User();
									usr2.setId_azure(userObj2.get("id")
											.getAsString());
									usr2.setProfilePictureUrl(userObj2.get(
											"profile_picture_url")
											.getAsString());
									usr2.setUsername(userObj2.get(
											"tiltr_username").getAsString());
									coupleUsers[1] = usr2;
								}

								// User 3
								if (array.size() >= i + 3) {
									JsonObject userObj3 = array.get(i + 2)
											.getAsJsonObject();
									User usr3 = new User();
									usr3.setId_azure(userObj3.get("id")
											.getAsString());
									usr3.setProfilePictureUrl(userObj3.get(
											"profile_picture_url")
											.getAsString());
									usr3.setUsername(userObj3.get(
											"tiltr_username").getAsString());
									coupleUsers[2] = usr3;
								}
								usersResultsArrayList.add(coupleUsers);
								adapter.notifyDataSetChanged();

								i += 3;
							}
							// Started once, after all rows are added, so the task walks the full
							// list.
							new DownloadPictures().execute((Void) null);
						} else {
							Utilities.createAlert("Error",
									"Unable to perform request,  please try again later",
									"Back", ProfileUsersList.this).show();
						}

					}
				});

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
	 * Fetches 150x150 profile bitmaps for slot 0 and, when present, slots 1 and 2 of each row. A
	 * failed fetch leaves the bitmap null.
	 */
	class DownloadPictures extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			for (int i = 0; i < usersResultsArrayList.size(); i++) {
				User[] coupleUsers = usersResultsArrayList.get(i);
				// Slot 0 is always filled; slots 1 and 2 may be empty in the last row.
				for (User user : coupleUsers) {
					// Users whose bitmap is already set are skipped, so each picture is requested
					// at most once per run.
					if (user != null && user.getProfileBitmap() == null) {

						try {
							Bitmap bmp = Utilities.downloadBitmap(user.getProfilePictureUrl(), 150, 150);
							user.setProfileBitmap(bmp);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Sent only after a download was attempted, so the list refreshes once per
						// fetched picture, even a failed one.
						publishProgress((Void) null);
					}
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

	}

}
