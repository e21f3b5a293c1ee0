/*
 * Feeds a list widget from a list of TiltrVideo arrays, drawing each array as one row of up to two
 * video tiles. Each tile shows a thumbnail or a logo fallback, the uploader name, and a view
 * count, all in a shared font. getView recycles rows through a ViewHolder stored in the row tag
 * and hides the second tile when its entry is null. Clicking a thumbnail reaches onClick, which
 * reads the tagged video and starts WatchSingleVideo with that video's fields copied into the
 * Intent one by one.
 */
package com.qualator.tiltr.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.tiltology.R;

import com.qualator.tiltr.Models.TiltrVideo;
import com.qualator.tiltr.WatchSingleVideo;

import java.util.ArrayList;

public class SearchTiltsAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * Each element is one row, with index 0 for the first tile and index 1 for the second. Index 0
	 * is dereferenced without a check and index 1 is read unconditionally, so each array needs at
	 * least two slots and a non-null first entry, while the second may be null.
	 */
	private ArrayList<TiltrVideo[]> videos;
	private LayoutInflater inflater;
	private Context context;
    /**
     * Overwritten on each getView call with the holder of the row being bound.
     */
    public ViewHolder holder;
    private  Typeface proximaSemiBold;
    
	public SearchTiltsAdapter(ArrayList<TiltrVideo[]> videos,Context context) {
        this.videos = videos;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        // The font is created once per adapter and reused for every text view on every bind.
        proximaSemiBold = Typeface.createFromAsset(context.getAssets(), "fonts/Proxima_semibold.otf");
    }
	
	@Override
	public int getCount() {
		return videos.size();
	}

	@Override
	public Object getItem(int position) {
		return videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so ids do not distinguish rows.
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates the row only when nothing is recycled, and stores the looked-up children in the
		// tag so later binds of this view skip findViewById.
		if (convertView == null) {		 
			convertView = inflater.inflate(R.layout.search_video_item, null);
			holder = new ViewHolder();
			holder.videoThumbnail = (ImageView) convertView.findViewById(R.id.search_video_item1);
			holder.uploaderName = (TextView) convertView.findViewById(R.id.search_video_item_name1);
			holder.viewsNumber = (TextView) convertView.findViewById(R.id.search_video_item_views1);
			holder.item1 = (RelativeLayout) convertView.findViewById(R.id.search_video_1); 
			holder.videoThumbnail2 = (ImageView) convertView.findViewById(R.id.search_video_item2);
			holder.uploaderName2 = (TextView) convertView.findViewById(R.id.search_video_item_name2);
			holder.viewsNumber2 = (TextView) convertView.findViewById(R.id.search_video_item_views2);
			holder.item2 = (RelativeLayout) convertView.findViewById(R.id.search_video_2); 
			        
			convertView.setTag(holder);
			
		     } else {
		    	 holder = (ViewHolder) convertView.getTag();
		 }
		
		TiltrVideo[] video = videos.get(position);
		
		TiltrVideo vid1 = video[0];
		TiltrVideo vid2 = video[1];
		 
		 holder.videoThumbnail.setOnClickListener(this);
		 // The tag carries the video to onClick. It is reset on each bind because a recycled row
		 // still holds the previous position's video.
		 holder.videoThumbnail.setTag(vid1);
		 
		 holder.uploaderName.setText(vid1.getUploader_name());
		 // String concatenation builds the label, so a count of 42 becomes "42 views".
		 holder.viewsNumber.setText(vid1.getViewsNumber() + " views");
		 
		 holder.uploaderName.setTypeface(proximaSemiBold);
		 holder.viewsNumber.setTypeface(proximaSemiBold);
		 
		 // Both branches set an image, because a recycled ImageView would otherwise keep the
		 // thumbnail of whatever row it showed before.
		 if(vid1.getVideoThumbnail() != null){
			 holder.videoThumbnail.setImageBitmap(vid1.getVideoThumbnail());
		 }else{
			 holder.videoThumbnail.setImageResource(R.drawable.logo350);
		 }
		
		 // VISIBLE is restored here because the recycled row may have had its second tile hidden
		 // for an earlier position whose second entry was null.
		 if(vid2 != null){
			 holder.item2.setVisibility(View.VISIBLE);
			 holder.videoThumbnail2.setTag(vid2);
			 holder.videoThumbnail2.setOnClickListener(this);
			 holder.uploaderName2.setTypeface(proximaSemiBold);
			 holder.viewsNumber2.setTypeface(proximaSemiBold);
			 holder.uploaderName2.setText(vid2.getUploader_name());
			 holder.viewsNumber2.setText(vid2.getViewsNumber() + " views");
			
			 if(vid2.getVideoThumbnail() != null){
				 holder.videoThumbnail2.setImageBitmap(vid2.getVideoThumbnail());
			 }else{
				 holder.videoThumbnail2.setImageResource(R.drawable.logo350);
			 }
		 }else{
			 // GONE frees the space of the empty slot. Its stale tag is harmless because a GONE
			 // view receives no clicks.
			 holder.item2.setVisibility(View.GONE);
		 }
		return convertView;
	}

	/**
	 * Caches the eight child views found when the row is inflated; getView works on the private
	 * fields directly.
	 */
	public static class ViewHolder {
		
        private ImageView videoThumbnail;
        private TextView uploaderName;
        private TextView viewsNumber;
        
        private RelativeLayout item1;
        
        private ImageView videoThumbnail2;
        private TextView uploaderName2;
        private TextView viewsNumber2;
        
        private RelativeLayout item2;
        
		/**
		 * @return the videoThumbnail
		 */
		public ImageView getVideoThumbnail() {
			return videoThumbnail;
		}
		/**
		 * @param videoThumbnail the videoThumbnail to set
		 */
		public void setVideoThumbnail(ImageView videoThumbnail) {
			this.videoThumbnail = videoThumbnail;
		}
		/**
		 * @return the uploaderName
		 */
		public TextView getUploaderName() {
			return uploaderName;
		}
		/**
		 * @param uploaderName the uploaderName to set
		 */
		public void setUploaderName(TextView uploaderName) {
			this.uploaderName = uploaderName;
		}
		/**
		 * @return the viewsNumber
		 */
		public TextView getViewsNumber() {
			return viewsNumber;
		}
		/**
		 * @param viewsNumber the viewsNumber to set
		 */
		public void setViewsNumber(TextView viewsNumber) {
			this.viewsNumber = viewsNumber;
		}
		/**
		 * @return the videoThumbnail2
		 */
		public ImageView getVideoThumbnail2() {
			return videoThumbnail2;
		}
		/**
		 * @param videoThumbnail2 the videoThumbnail2 to set
		 */
		public void setVideoThumbnail2(ImageView videoThumbnail2) {
			this.videoThumbnail2 = videoThumbnail2;
		}
		/**
		 * @return the uploaderName2
		 */
		public TextView getUploaderName2() {
			return uploaderName2;
		}
		/**
		 * @param uploaderName2 the uploaderName2 to set
		 */
		public void setUploaderName2(TextView uploaderName2) {
			this.uploaderName2 = uploaderName2;
		}
		/**
		 * @return the viewsNumber2
		 */
		public TextView getViewsNumber2() {
			return viewsNumber2;
		}
		/**
		 * @param viewsNumber2 the viewsNumber2 to set
		 */
		public void setViewsNumber2(TextView viewsNumber2) {
			this.viewsNumber2 = viewsNumber2;
		}
		/**
		 * @return the item1
		 */
		public RelativeLayout getItem1() {
			return item1;
		}
		/**
		 * @param item1 the item1 to set
		 */
		public void setItem1(RelativeLayout item1) {
			this.item1 = item1;
		}
		/**
		 * @return the item2
		 */
		public RelativeLayout getItem2() {
			return item2;
		}
		/**
		 * @param item2 the item2 to set
		 */
		public void setItem2(RelativeLayout item2) {
			this.item2 = item2;
		}
		
      }

	@Override
	public void onClick(View v) {
		
		// Only the two thumbnail ids open the player; any other id is ignored.
		switch(v.getId()){
		 case R.id.search_video_item1:
		 case R.id.search_video_item2:
			 
			
			 Intent watchIntent = new Intent(context,WatchSingleVideo.class);
			 // The cast depends on getView having tagged the clicked thumbnail with a TiltrVideo.
			 TiltrVideo vid = (TiltrVideo) v.getTag();
		     // Each field of the video travels as its own extra under a string key, so the
		     // receiving screen has to read them back with these same keys.
		     watchIntent.putExtra("id_azure", vid.getId_azure());
		     watchIntent.putExtra("uploader_name", vid.getUploader_name());
		     watchIntent.putExtra("uploader_id",vid.getUploader_id());
		     watchIntent.putExtra("shared_comment", vid.getShared_comments());
		     watchIntent.putExtra("thumbnail_url", vid.getThumbnail_url());
		     watchIntent.putExtra("frames_number", vid.getFrames_number());
		     watchIntent.putExtra("views_number", vid.getViewsNumber());
		     watchIntent.putExtra("file_name", vid.getFile_name());
		     watchIntent.putExtra("file_url", vid.getFile_url());
		     watchIntent.putExtra("is_gyro", vid.isIs_gyro());
		     watchIntent.putExtra("is_landscape", vid.isIs_landscape());
		     // getTime() turns the upload date into a millisecond count, so the date is passed as
		     // a long extra.
		     watchIntent.putExtra("upload_date", vid.getUpload_date().getTime());
		 	 
			 context.startActivity(watchIntent);
		 	break;
		}	
	}
}
