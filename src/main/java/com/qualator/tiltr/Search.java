/*
 * Runs a text search against a remote API in one of two modes, users or tilts, chosen by
 * isUserSelected. performSearch posts the query through MainFeed.client. Its callback rebuilds the
 * current mode's result list, packing users three per row and videos two per row, binds the
 * matching adapter and starts DownloadPictures. That task fills in missing profile pictures or
 * thumbnails on a background thread and refreshes the adapters after each one. The mode buttons
 * and the search button clear lists and rerun the query with the current text.
 */
package com.qualator.tiltr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.tiltology.R;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.ServiceFilterResponse;
import com.qualator.tiltr.Models.TiltrVideo;
import com.qualator.tiltr.Models.User;
import com.qualator.tiltr.adapters.SearchResultsAdapter;
import com.qualator.tiltr.adapters.SearchTiltsAdapter;
import com.qualator.tiltr.util.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Search extends Activity implements OnClickListener{
	

	private ImageView searchBackBtn,searchBtn;
	private ListView resultsList;
	private EditText searchET;
	private Button userSearchBtn,tiltSearchBtn;
	private SearchResultsAdapter usersAdapter;
	private SearchTiltsAdapter tiltsAdapter;
	/**
	 * Decides which API is called, which list the callback fills and which branch DownloadPictures
	 * takes; true, the default, means users mode.
	 */
	private boolean isUserSelected=true;
	/**
	 * Each element is one row of two videos; the second slot is null when the result count is odd.
	 */
	private ArrayList<TiltrVideo[]>videosResultsArrayList=new ArrayList<TiltrVideo[]>();
	/**
	 * Each element is one row of three users; slots 1 and 2 are null when the last row is short.
	 */
	private ArrayList<User[]>usersResultsArrayList=new ArrayList<User[]>();
	private LinearLayout noResultsLayout;
	private TextView noResText;
	private Typeface proximaBold;
	
	/**
	 * Hold the last non-blank query sent in each mode; blank queries leave them unchanged.
	 */
	private String lastSearchUsers="";
	private String lastSearchTilts="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		
		userSearchBtn=(Button) findViewById(R.id.search_user_btn);
		tiltSearchBtn=(Button) findViewById(R.id.search_tilt_btn);
		resultsList=(ListView) findViewById(R.id.people_list);
		searchET=(EditText) findViewById(R.id.search_edit);
		searchBackBtn=(ImageView) findViewById(R.id.people_back);
		searchBtn=(ImageView) findViewById(R.id.search_btn);
		resultsList=(ListView) findViewById(R.id.people_list);
		noResultsLayout=(LinearLayout) findViewById(R.id.search_no_results);
		noResText=(TextView) findViewById(R.id.search_no_res_text);
		usersAdapter=new SearchResultsAdapter(usersResultsArrayList, Search.this);
		tiltsAdapter=new SearchTiltsAdapter(videosResultsArrayList, Search.this);
		// The users adapter is bound first, matching isUserSelected starting as true.
		resultsList.setAdapter(usersAdapter);
		proximaBold=Typeface.createFromAsset(getAssets(), "fonts/proxima_bold.otf");
		noResText.setTypeface(proximaBold);
		noResText.setTextSize(15);
		searchBackBtn.setOnClickListener(this);
		tiltSearchBtn.setOnClickListener(this);
		userSearchBtn.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Keeps the keyboard hidden when the screen opens.
		mgr.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
		
		searchET.setOnKeyListener(new OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Only key-down acts, so one press runs one search; returning true consumes the
		        // key so the EditText does not also handle it.
		        if(event.getAction() == KeyEvent.ACTION_DOWN){
		            switch (keyCode) {
		            case KeyEvent.KEYCODE_DPAD_CENTER:
		            case KeyEvent.KEYCODE_ENTER:
		                performSearch();
		                return true;
		            default:
		                break;
		            }
		        }
		        return false;
		    }
		});

	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.people_back:
			finish();
			break;

		case R.id.search_user_btn:
			// Acts only when the mode changes; tapping the active mode does nothing. The new
			// mode's list is emptied before the search, and the buttons are restyled at once,
			// since results arrive later in the callback.
			if(!isUserSelected){
				isUserSelected=true;
				this.usersResultsArrayList.clear();
				usersAdapter.notifyDataSetChanged();
				performSearch();
				tiltSearchBtn.setBackgroundResource(R.drawable.search_black_btn);
				tiltSearchBtn.setTextColor(Color.WHITE);
				userSearchBtn.setBackgroundResource(R.drawable.search_white_btn);
				userSearchBtn.setTextColor(Color.BLACK);
			}
			break;
			
		case R.id.search_tilt_btn:
			if(isUserSelected){
				isUserSelected=false;
				this.videosResultsArrayList.clear();
				
				tiltsAdapter.notifyDataSetChanged();
				performSearch();
				
				tiltSearchBtn.setBackgroundResource(R.drawable.search_white_btn);
				tiltSearchBtn.setTextColor(Color.BLACK);
				userSearchBtn.setBackgroundResource(R.drawable.search_black_btn);
				userSearchBtn.setTextColor(Color.WHITE);
			}
			break;
			
		case R.id.search_btn:
			// Clears both modes' lists so no old results remain whichever mode is active.
			usersResultsArrayList.clear();
			usersAdapter.notifyDataSetChanged();
			videosResultsArrayList.clear();
			tiltsAdapter.notifyDataSetChanged();
			performSearch();
			
			break;
			

		default:
			break;
		}
		
	}
	
	private void performSearch(){
		
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
		
		final String searchParam=searchET.getText().toString();
		// A blank or all-whitespace query sends nothing, shows no dialog and leaves the current
		// results in place; otherwise the untrimmed text is what gets stored and sent.
		if(searchParam.trim().length()>0){
			if(isUserSelected)
				lastSearchUsers=searchParam;
			else
				lastSearchTilts=searchParam;
			
			// The endpoint follows the mode: searech_users in users mode, search_tilts otherwise.
			String apiName="search_tilts";
			if(isUserSelected)
				apiName="searech_users";
			final ProgressDialog pDialog;
			pDialog = new ProgressDialog(Search.this);
			// Not cancelable; the callback dismisses it first, whatever the outcome.
			pDialog.setCancelable(false);
			pDialog.setMessage("Searching ...");
			pDialog.show();
			
			JsonObject obj=new JsonObject();
			obj.addProperty("searchParam", searchParam);
			// Posts {"searchParam": text}; the callback runs when the call completes, with result
			// null on failure.
			MainFeed.client.invokeApi(apiName, obj, "POST", null, new ApiJsonOperationCallback(){
				
				@Override
				public void onCompleted(JsonElement result, Exception exception,
						ServiceFilterResponse response) {
					
					pDialog.dismiss();
					if(result!=null){
						// The reply must be an object whose "search_result" member is an array.
						JsonArray array=result.getAsJsonObject().get("search_result").getAsJsonArray();
						if(array.size()==0){
							resultsList.setVisibility(View.GONE);
							noResultsLayout.setVisibility(View.VISIBLE);
						}else{
							noResultsLayout.setVisibility(View.GONE);
							resultsList.setVisibility(View.VISIBLE);
						}
						// isUserSelected is read when the reply arrives, not when the request was
						// sent.
						if(isUserSelected){
							usersResultsArrayList.clear();
							// users are shown three per row
							for(int i=0;i<array.size();i=i+3){
								JsonObject userObj=array.get(i).getAsJsonObject();
								User usr1=new User();
								usr1.setId_azure(userObj.get("id").getAsString());
								usr1.setProfilePictureUrl(userObj.get("profile_picture_url").getAsString());
								usr1.setUsername(userObj.get("tiltr_username").getAsString());
							
								User[] userCouple=new User[3];
								userCouple[0]=usr1;
								
								// array.size() >= i+2 means item i+1 exists; likewise i+3 below
								// means item i+2 exists.
								if(array.size()>=i+2){
									JsonObject userObj2=array.get(i+1).getAsJsonObject();
									User usr2=new User();
									usr2.setId_azure(userObj2.get("id").getAsString());
									usr2.setProfilePictureUrl(userObj2.get("profile_picture_url").getAsString());
									usr2.setUsername(userObj2.get("tiltr_username").getAsString());
									userCouple[1]=usr2;
								}
								
								if(array.size()>=i+3){
									JsonObject userObj3=array.get(i+2).getAsJsonObject();
									User usr3=new User();
									usr3.setId_azure(userObj3.get("id").getAsString());
									usr3.setProfilePictureUrl(userObj3.get("profile_picture_url").getAsString());
									usr3.setUsername(userObj3.get("tiltr_username").getAsString());
									userCouple[2]=usr3;
								}
								
								usersResultsArrayList.add(userCouple);
								usersAdapter.notifyDataSetChanged();
								// Rebinding makes the list show this mode's rows; with an empty
								// result the loop never runs and the previous adapter stays bound.
								resultsList.setAdapter(usersAdapter);
							}
							
							// Started only after the rows exist, because the task copies the lists
							// when it starts.
							new DownloadPictures().execute((Void)null);
							return;
						}
						
						videosResultsArrayList.clear();
						// Reads the server timestamp with its literal Z as GMT; one formatter
						// serves every row.
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
						formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
						// videos are shown two per row
						for(int i=0;i<array.size();i=i+2){
							JsonObject videoObject1=array.get(i).getAsJsonObject();
							TiltrVideo tiltrVideo1 = new TiltrVideo();
							tiltrVideo1.setId_azure(videoObject1.get("id").getAsString());
							tiltrVideo1.setUploader_name(videoObject1.get("uploader_name").getAsString());
							tiltrVideo1.setUploader_id(videoObject1.get("uploader_id").getAsString());
							tiltrVideo1.setShared_comments(videoObject1.get("shared_comment").getAsString());
							tiltrVideo1.setThumbnail_url(videoObject1.get("thumbnail_url").getAsString());
							tiltrVideo1.setFrames_number(videoObject1.get("frames_number").getAsInt());
							// A missing views_number makes get return null and the call throw, so
							// the count falls back to 0; no other field has this fallback.
							try{
								tiltrVideo1.setViewsNumber(videoObject1.get("views_number").getAsInt());
							}catch(Exception e){
								tiltrVideo1.setViewsNumber(0);
							}
							
							tiltrVideo1.setFile_name(videoObject1.get("file_name").getAsString());
							tiltrVideo1.setFile_url(videoObject1.get("file_url").getAsString());
							// Any value other than the exact string "false" counts as true, so
							// "False" or "0" also become true.
							tiltrVideo1.setIs_gyro(videoObject1.get("is_gyro").getAsString().equals("false")?false:true);
							tiltrVideo1.setIs_landscape(videoObject1.get("is_landscape").getAsString().equals("false")?false:true);
							// original_video_id is optional. When it is absent or null, the field is
							// left unset.
							if(videoObject1.get("original_video_id")!=null && !videoObject1.get("original_video_id").isJsonNull())
								tiltrVideo1.setOriginal_video_id(videoObject1.get("original_video_id").getAsString());
							Date uploadDate=null;
							// The time of parsing on this device, not a value sent by the server.
							Date downloadedAt=new Date();
							try {
								 formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
								 uploadDate=formatter.parse(videoObject1.get("upload_date").getAsString());
								
							} catch (ParseException e) {
							
							}
							tiltrVideo1.setUpload_date(uploadDate);
							tiltrVideo1.setDownloaded_at(downloadedAt);
							
							TiltrVideo[] videosCouple=new TiltrVideo[2];
							videosCouple[0]=tiltrVideo1;
							
							// The second video is read with the same rules and fallbacks as the
							// first.
							if(array.size()>=i+2){
								JsonObject videoObject2=array.get(i+1).getAsJsonObject();
								TiltrVideo tiltrVideo2 = new TiltrVideo();
								tiltrVideo2.setId_azure(videoObject2.get("id").getAsString());
								tiltrVideo2.setUploader_name(videoObject2.get("uploader_name").getAsString());
								tiltrVideo2.setUploader_id(videoObject2.get("uploader_id").getAsString());
								tiltrVideo2.setShared_comments(videoObject2.get("shared_comment").getAsString());
								tiltrVideo2.setThumbnail_url(videoObject2.get("thumbnail_url").getAsString());
								tiltrVideo2.setFrames_number(videoObject2.get("frames_number").getAsInt());
								try{
									tiltrVideo2.setViewsNumber(videoObject2.get("views_number").getAsInt());
								}catch(Exception e){
									tiltrVideo2.setViewsNumber(0);
								}
								
								tiltrVideo2.setFile_name(videoObject2.get("file_name").getAsString());
								tiltrVideo2.setFile_url(videoObject2.get("file_url").getAsString());
								tiltrVideo2.setIs_gyro(videoObject2.get("is_gyro").getAsString().equals("false")?false:true);
								tiltrVideo2.setIs_landscape(videoObject2.get("is_landscape").getAsString().equals("false")?false:true);
								if(videoObject2.get("original_video_id")!=null && !videoObject2.get("original_video_id").isJsonNull())
									tiltrVideo2.setOriginal_video_id(videoObject2.get("original_video_id").getAsString());
								Date uploadDate2=null;
								Date downloadedAt2=new Date();
								try {
									 formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
									 uploadDate2=formatter.parse(videoObject2.get("upload_date").getAsString());
									
								} catch (ParseException e) {
								
								}
								tiltrVideo2.setUpload_date(uploadDate2);
								tiltrVideo2.setDownloaded_at(downloadedAt2);
								videosCouple[1]=tiltrVideo2;
							}
							
							videosResultsArrayList.add(videosCouple);
							tiltsAdapter.notifyDataSetChanged();
							resultsList.setAdapter(tiltsAdapter);
						}
						
						new DownloadPictures().execute((Void)null);
						return;
					}
					// Reached only when result is null, since both branches above return.
					Utilities.createAlert("Error", "Unable to perform request,  please try again later ", "Back", Search.this).show();
			
				}
			});
		}
		
		
	}
	
	
	
	
	/**
	 * Fetches pictures slot by slot and skips any already decoded, so a rerun only downloads new
	 * ones. It reads isUserSelected when it runs, not when it was started, and works on copies of
	 * the result lists taken when it starts, as a new search or mode clears the lists meanwhile.
	 */
	class DownloadPictures extends AsyncTask<Void, Void, Void>{
		
		private ArrayList<User[]> users;
		private ArrayList<TiltrVideo[]> videos;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shallow copies: they share the row arrays and the User and TiltrVideo objects, so
			// bitmaps set in the background reach the objects the adapters show.
			users=new ArrayList<User[]>(usersResultsArrayList);
			videos=new ArrayList<TiltrVideo[]>(videosResultsArrayList);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if(isUserSelected){
				for(int i=0;i<users.size();i++){
					User[] coupleUsers=users.get(i);
					// Slot 0 is always set; slots 1 and 2 may be null and are checked before use.
					User user1=coupleUsers[0];
					User user2=coupleUsers[1];
					User user3=coupleUsers[2];
					
					if(user1.getProfileBitmap()==null){
						try {
						    // Profile pictures are scaled to 150x150 and video thumbnails to
						    // 300x530. The helper recycles the full-size original.
							Bitmap bmp = Utilities.downloadBitmap(user1.getProfilePictureUrl(), 150, 150);
						    user1.setProfileBitmap(bmp);
						} catch (Exception e) {
							// A failed download is logged and leaves the bitmap null; progress is
							// still published, and the next run tries that user again.
							e.printStackTrace();
						}
						
						// One refresh per fetched picture, so a row of three users without
						// pictures gives three adapter refreshes.
						publishProgress((Void)null);
					}
					
					if(user2!=null && user2.getProfileBitmap()==null){
						try {
							Bitmap bmp = Utilities.downloadBitmap(user2.getProfilePictureUrl(), 150, 150);
						    user2.setProfileBitmap(bmp);
						} catch (Exception e) {
							e.printStackTrace();
						}
						publishProgress((Void)null);
					}
					
					if(user3!=null && user3.getProfileBitmap()==null){
						try {
							Bitmap bmp = Utilities.downloadBitmap(user3.getProfilePictureUrl(), 150, 150);
						    user3.setProfileBitmap(bmp);
						} catch (Exception e) {
							e.printStackTrace();
						}
						publishProgress((Void)null);
					}
				
		

				}
				return null;
			}
			// Reached only in tilts mode, since users mode returns above.
			for(int k=0;k<videos.size();k++){
				TiltrVideo[] couplevideos=videos.get(k);
				TiltrVideo video1=couplevideos[0];
				// Null for the last row when the video count is odd.
				TiltrVideo video2=couplevideos[1];
				
				if(video1.getVideoThumbnail()==null){
					try {
						Bitmap bmp = Utilities.downloadBitmap(video1.getThumbnail_url(), 300, 530);
					    video1.setVideoThumbnail(bmp);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					publishProgress((Void)null);
				}
				if(video2!=null && video2.getVideoThumbnail()==null){
					try {
						Bitmap bmp = Utilities.downloadBitmap(video2.getThumbnail_url(), 300, 530);
					    video2.setVideoThumbnail(bmp);
					} catch (Exception e) {
						e.printStackTrace();
					}
					publishProgress((Void)null);
				}
				
			}
			
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// Both adapters are notified, whichever mode the task ran in.
			usersAdapter.notifyDataSetChanged();
			tiltsAdapter.notifyDataSetChanged();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Nothing more is done at the end; each picture was already shown through
			// onProgressUpdate.
			super.onPostExecute(result);
			
		}
		
	}

}
