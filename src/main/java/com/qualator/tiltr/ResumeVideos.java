/*
 * Lists the videos saved on the device so the user can continue or watch one. onCreate opens the
 * database service and binds the list adapter. Each onResume runs GetVideosFromDB, which reads the
 * saved videos on a background thread, decodes each thumbnail file and hands each video to the UI
 * thread to be appended. A tap sends a video with fewer frames than the stored maximum back to
 * recording, or sends a complete one to playback, with its path, frame count and title, then
 * closes this screen. The database stays open from onCreate until onDestroy.
 */
package com.qualator.tiltr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import co.tiltology.R;

import com.qualator.tiltr.Models.TiltrVideo;
import com.qualator.tiltr.adapters.ResumeVideosListAdapter;
import com.qualator.tiltr.coredata.TiltrCoreDataService;
import com.qualator.tiltr.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ResumeVideos extends Activity implements OnClickListener,OnItemClickListener{
	
	private Button createNewTiltrButton;
	private ImageView backBtn;
	private ListView videosList;
	/**
	 * Only changed on the UI thread: onPreExecute clears it and onProgressUpdate appends to it,
	 * while the background step works on its own list.
	 */
	private ArrayList<TiltrVideo>videos=new ArrayList<TiltrVideo>();
	private ResumeVideosListAdapter adapter;
	private TiltrCoreDataService databaseService;
	private LinearLayout mainLayout;
	public static SharedPreferences appPreferences;
	public static SharedPreferences.Editor appPreferencesEditor;
	private int maxFramesNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resume_videos_activity);
		appPreferences=getSharedPreferences("preferences", MODE_PRIVATE);
		appPreferencesEditor=appPreferences.edit();
		// Frame count at which a video counts as complete; 50 when no "max_frames" value is
		// stored.
		maxFramesNumber=appPreferences.getInt("max_frames", 50);
		createNewTiltrButton=(Button) findViewById(R.id.resume_create);
		videosList=(ListView) findViewById(R.id.resume_list);
		adapter=new ResumeVideosListAdapter(videos, ResumeVideos.this);
		mainLayout=(LinearLayout) findViewById(R.id.manage_main_layout);
		databaseService=new TiltrCoreDataService(ResumeVideos.this);
		backBtn=(ImageView) findViewById(R.id.resume_back);
		// Needs mainLayout, found above, and reads the current user's colour from MainFeed.
		setShareBackground();
		// Opened here and closed in onDestroy, so the query started in onResume runs while the
		// service is open.
		databaseService.open();
		videosList.setAdapter(adapter);
		
		createNewTiltrButton.setOnClickListener(this);
		videosList.setOnItemClickListener(this);
		backBtn.setOnClickListener(this);
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes videos directly because the adapter is built over this same list.
		TiltrVideo video=videos.get(position);
		// unfinished videos go back to recording, complete ones are played
		if(video.getFrames_number()<maxFramesNumber){
			// With the default maximum of 50, a video with 30 frames goes to RecordVideo with
			// framesNumber 30, while one with 50 or more goes to WatchSequence.
			Intent startRecording = new Intent(ResumeVideos.this, RecordVideo.class);
	        startRecording.putExtra("filePath",Utilities.VIDEOS_LATER_PATH+"/"+video.getFile_name());
	        startRecording.putExtra("framesNumber", video.getFrames_number());
	        startRecording.putExtra("video_title", video.getShared_comments());
	         startActivity(startRecording);
	        finish();
			
		}else{
			Intent startPlayingActivity = new Intent(ResumeVideos.this, WatchSequence.class);
			 startPlayingActivity.putExtra("filePath",Utilities.VIDEOS_LATER_PATH+"/"+video.getFile_name());
	         startPlayingActivity.putExtra("framesNumber", video.getFrames_number());
	         startPlayingActivity.putExtra("video_title", video.getShared_comments());
	         startActivity(startPlayingActivity);
	         finish();
		}
		
	}



	@Override
	public void onClick(View v) {
		// Both buttons only close this screen; neither starts another activity here.
		switch(v.getId()){
			
		case R.id.resume_back:
			finish();
			
			break;
		case R.id.resume_create:
			finish();
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground; the task clears the list first, so reloading
		// does not duplicate rows.
		new GetVideosFromDB().execute((Void)null);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		databaseService.close();
	}
	
	
	private void setShareBackground(){
		// Codes 0 to 7 each pick a background; any other value leaves the layout's own background.
		switch(MainFeed.currentUser.getUserColor()){
	  case 0:
		  mainLayout.setBackgroundResource(R.drawable.manage_background_black);
		  break;
	  case 1:
		  mainLayout.setBackgroundResource(R.drawable.manage_background_red);
		  break;
	  case 2:
		  mainLayout.setBackgroundResource(R.drawable.manage_background);
		  break;
	  case 3:
		  mainLayout.setBackgroundResource(R.drawable.manage_background_yellow);
		  break;
	  case 4:
		  mainLayout.setBackgroundResource(R.drawable.manage_background_green);
		  break;
	  case 5:
		  mainLayout.setBackgroundResource(R.drawable.manage_background_blue);
		  break;
	  case 6:
		  mainLayout.setBackgroundResource(R.drawable.manage_background_black_blue);
		  break;
	  case 7:
		  mainLayout.setBackgroundResource(R.drawable.manage_background_pink);
		  break;
	}
	}
	
private class GetVideosFromDB extends AsyncTask<Void, TiltrVideo, Void>{
		
	ProgressDialog initDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			videos.clear();
			initDialog=new ProgressDialog(ResumeVideos.this);
			// Not cancelable, so the user waits until a video arrives or the load ends.
			initDialog.setCancelable(false);
			initDialog.setMessage("Loading videos ...");
			initDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			ArrayList<TiltrVideo>vids=databaseService.getAllLaterVideosFromDB();
			Bitmap bitmap = null;
			for(TiltrVideo vid:vids){
				File f=new File(Utilities.THUMBNAIL_LATER_PATH+"/"+vid.getThumbnailName());
				// Videos whose thumbnail file is missing are skipped and never appear in the list.
				if(f.exists()){
					BitmapFactory.Options options = new BitmapFactory.Options();
				    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				    
					try {
						FileInputStream in = new FileInputStream(f);
						bitmap = BitmapFactory.decodeStream(in, null, options);
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					vid.setVideoThumbnail(bitmap);
					// Hands the video to onProgressUpdate on the UI thread, which appends it.
					publishProgress(vid);
				}
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(TiltrVideo... values) {
			super.onProgressUpdate(values);
			videos.add(values[0]);
			adapter.notifyDataSetChanged();
			// Closes the dialog as soon as the first video is shown, not after all have loaded.
			initDialog.dismiss();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			initDialog.dismiss();
			// An empty list means nothing was saved or no saved video had a thumbnail file, so the
			// screen shows a toast and closes.
			if(videos.size()==0){
				Toast.makeText(ResumeVideos.this, "No videos found", Toast.LENGTH_LONG).show();
				finish();
			}
		}
		
		
	}
}
