/*
 * Lays out a profile's videos as a two-column grid: each list entry is a TiltrVideo array whose
 * element 0 fills the left cell and whose element 1, when non-null, fills the right cell. Each
 * cell shows a thumbnail or logo placeholder, a relative upload date and a views count in a
 * semi-bold font. The video object itself is the thumbnail's tag, and onClick copies its fields
 * into extras to start WatchSingleVideo for a result. setVideos swaps in a whole new list and
 * redraws. The context must be an Activity for that launch.
 */
package com.qualator.tiltr.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.format.DateUtils;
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

public class ProfileTimelineAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Each array must have at least two slots; element 0 must be non-null, while a null element 1
     * marks a row with one video.
     */
    private ArrayList<TiltrVideo[]> videos;
    private Context                 context;
    private LayoutInflater          inflater;
    private Typeface                proximaSemiBold;

    /**
     * Replaces the list reference and calls notifyDataSetChanged so every visible row is rebound
     * from the new data.
     */
    public void setVideos(ArrayList<TiltrVideo[]> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    public ProfileTimelineAdapter(ArrayList<TiltrVideo[]> videos, Context context) {
        this.videos = videos;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        // Loaded once per adapter and reused for all four date and view labels.
        proximaSemiBold = Typeface.createFromAsset(context.getAssets(), "fonts/Proxima_semibold.otf");
    }

    public int getCount() {
        return this.videos.size();
    }

    public Object getItem(int position) {
        return this.videos.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public static class ViewHolder {

        RelativeLayout item1;
        /**
         * Wraps the right cell; getView hides it for single-video rows, while item1 is never
         * hidden.
         */
        RelativeLayout item2;
        ImageView      videoThumbnail;
        TextView       uploadDate;
        TextView       viewsNumber;

        ImageView      videoThumbnail2;
        TextView       uploadDate2;
        TextView       viewsNumber2;

    }

    public ViewHolder holder;

    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.profile_timeline_ietm, null);
            this.holder = new ViewHolder();
            this.holder.videoThumbnail = (ImageView) convertView.findViewById(R.id.timeline_item_image);
            this.holder.uploadDate = (TextView) convertView.findViewById(R.id.timeline_item_name);
            this.holder.viewsNumber = (TextView) convertView.findViewById(R.id.timeline_item_views);
            this.holder.item1 = (RelativeLayout) convertView.findViewById(R.id.timeline_video);

            this.holder.videoThumbnail2 = (ImageView) convertView.findViewById(R.id.timeline_item_image2);
            this.holder.uploadDate2 = (TextView) convertView.findViewById(R.id.timeline_item_name2);
            this.holder.viewsNumber2 = (TextView) convertView.findViewById(R.id.timeline_item_views2);
            this.holder.item2 = (RelativeLayout) convertView.findViewById(R.id.timeline_video2);

            convertView.setTag(this.holder);
        } else {
            this.holder = (ViewHolder) convertView.getTag();
        }
        // Element 0 is bound with no null check, so a null there throws.
        TiltrVideo rowVideo = this.videos.get(position)[0];
        this.holder.videoThumbnail.setOnClickListener(this);
        // The tag holds the video itself rather than a position, so onClick needs no list lookup
        // and is unaffected by later changes to the list.
        this.holder.videoThumbnail.setTag(rowVideo);
        // The relative span, e.g. "2 days ago", is turned into a String by concatenation.
        this.holder.uploadDate.setText("" + DateUtils.getRelativeTimeSpanString(rowVideo.getUpload_date().getTime()));
        // A count of 42 shows as "42 views".
        this.holder.viewsNumber.setText((rowVideo.getViewsNumber() + " views"));
        this.holder.uploadDate.setTypeface(proximaSemiBold);
        this.holder.viewsNumber.setTypeface(proximaSemiBold);

        if (rowVideo.getVideoThumbnail() != null) {
            this.holder.videoThumbnail.setImageBitmap(rowVideo.getVideoThumbnail());
        } else {
            this.holder.videoThumbnail.setImageResource(R.drawable.logo350);
        }

        TiltrVideo rowVideo2 = this.videos.get(position)[1];

        // A null second element hides the right cell; the non-null branch sets VISIBLE again
        // because a recycled row may have been hidden on an earlier bind.
        if (rowVideo2 != null) {
            this.holder.videoThumbnail2.setOnClickListener(this);
            this.holder.videoThumbnail2.setTag(rowVideo2);
            this.holder.uploadDate2.setText("" + DateUtils.getRelativeTimeSpanString(rowVideo2.getUpload_date().getTime()));
            this.holder.viewsNumber2.setText((rowVideo2.getViewsNumber() + " views"));
            this.holder.uploadDate2.setTypeface(proximaSemiBold);
            this.holder.viewsNumber2.setTypeface(proximaSemiBold);

            if (rowVideo2.getVideoThumbnail() != null) {
                this.holder.videoThumbnail2.setImageBitmap(rowVideo2.getVideoThumbnail());
            } else {
                this.holder.videoThumbnail2.setImageResource(R.drawable.logo350);
            }
            this.holder.item2.setVisibility(View.VISIBLE);
        } else {
            this.holder.item2.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Both thumbnails share this branch; which video opens depends only on the tag of the
        // tapped view.
        switch (v.getId()) {
        case R.id.timeline_item_image:
        case R.id.timeline_item_image2:
            // The result returns to the hosting activity's onActivityResult with request code
            // 75912.
            Intent watchIntent = new Intent(this.context, WatchSingleVideo.class);
            TiltrVideo rowVideo = (TiltrVideo) v.getTag();
            watchIntent.putExtra("id_azure", rowVideo.getId_azure());
            watchIntent.putExtra("uploader_name", rowVideo.getUploader_name());
            watchIntent.putExtra("uploader_id", rowVideo.getUploader_id());
            watchIntent.putExtra("shared_comment", rowVideo.getShared_comments());
            watchIntent.putExtra("thumbnail_url", rowVideo.getThumbnail_url());
            watchIntent.putExtra("frames_number", rowVideo.getFrames_number());
            watchIntent.putExtra("views_number", rowVideo.getViewsNumber());
            watchIntent.putExtra("file_name", rowVideo.getFile_name());
            watchIntent.putExtra("file_url", rowVideo.getFile_url());
            watchIntent.putExtra("is_gyro", rowVideo.isIs_gyro());
            watchIntent.putExtra("is_landscape", rowVideo.isIs_landscape());
            // The upload date travels as epoch milliseconds, so the receiving screen gets a long
            // rather than a Date.
            watchIntent.putExtra("upload_date", rowVideo.getUpload_date().getTime());
            ((Activity) this.context).startActivityForResult(watchIntent, 75912);
            break;
        }
    }
}
