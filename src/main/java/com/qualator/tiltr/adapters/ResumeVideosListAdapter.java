/*
 * Lists videos saved for later, each row showing a thumbnail, its shared comment as a title, and a
 * delete button. Deleting removes the saved record through TiltrCoreDataService by database id,
 * deletes the video and thumbnail files from their save-for-later directories when they exist,
 * drops the entry from the list and refreshes. When the last video is removed, the hosting
 * Activity is finished and a toast says all videos were deleted, so the context must be an
 * Activity.
 */
package com.qualator.tiltr.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.tiltology.R;

import com.qualator.tiltr.Models.TiltrVideo;
import com.qualator.tiltr.coredata.TiltrCoreDataService;
import com.qualator.tiltr.util.Utilities;

import java.io.File;
import java.util.ArrayList;

public class ResumeVideosListAdapter extends BaseAdapter {

    private ArrayList<TiltrVideo>   videos;
    private Context                 context;
    private LayoutInflater          inflater;
    private Typeface                proximaBold;
    private TiltrCoreDataService    databaseService;

    public ResumeVideosListAdapter(ArrayList<TiltrVideo> objects, Context context) {
        this.videos = objects;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        // One service instance per adapter, opened again by each delete click before use.
        this.databaseService = new TiltrCoreDataService(context);
        proximaBold = Typeface.createFromAsset(context.getAssets(), "fonts/proxima_bold.otf");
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

        private ImageView deleteButton;
        private ImageView thumbnailIV;
        private TextView  videoName;

        public ImageView getDeleteButton() {
            return this.deleteButton;
        }

        public void setDeleteButton(ImageView deleteButton) {
            this.deleteButton = deleteButton;
        }

        public ImageView getThumbnailIV() {
            return this.thumbnailIV;
        }

        public void setThumbnailIV(ImageView thumbnailIV) {
            this.thumbnailIV = thumbnailIV;
        }

        public TextView getVideoName() {
            return this.videoName;
        }

        public void setVideoName(TextView videoName) {
            this.videoName = videoName;
        }

    }

    public ViewHolder holder;

    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.resume_video_list_item, null);
            this.holder = new ViewHolder();
            this.holder.videoName = (TextView) convertView.findViewById(R.id.resume_item_video_name);
            this.holder.deleteButton = (ImageView) convertView.findViewById(R.id.resume_item_delete_image);
            this.holder.thumbnailIV = (ImageView) convertView.findViewById(R.id.resume_item_thumbnail);
            convertView.setTag(this.holder);
        } else {
            this.holder = (ViewHolder) convertView.getTag();
        }
        // Declared final so the anonymous delete listener can capture this row's video along with
        // the final position parameter.
        final TiltrVideo rowVideo = this.videos.get(position);
        // No placeholder branch here, so a null thumbnail leaves the image view empty.
        this.holder.thumbnailIV.setImageBitmap(rowVideo.getVideoThumbnail());
        this.holder.videoName.setText(rowVideo.getShared_comments());
        this.holder.videoName.setTypeface(proximaBold);

        // A new listener is attached on every bind, replacing the one on the recycled button, so
        // the captured video and position always match the row currently shown.
        this.holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service is opened before the delete call, which removes the saved record by
                // its database id.
                databaseService.open();
                databaseService.deleteFromSavedWithId(rowVideo.getDatabaseId());
                // Files are located by joining the save-for-later directory, "/" and the stored
                // name; the exists check skips files already gone.
                File f1 = new File(Utilities.VIDEOS_LATER_PATH + "/" + rowVideo.getFile_name());
                if (f1.exists()) {
                    f1.delete();
                }
                File f2 = new File(Utilities.THUMBNAIL_LATER_PATH + "/" + rowVideo.getThumbnailName());
                if (f2.exists()) {
                    f2.delete();
                }

                // Removes by the captured index; notifyDataSetChanged then rebinds the remaining
                // rows, so their listeners capture updated positions.
                videos.remove(position);
                notifyDataSetChanged();
                // An empty list ends the screen; the toast is shown with the same context after
                // finish is requested.
                if (videos.size() == 0) {
                    ((Activity) context).finish();
                    Toast.makeText(context, "All videos have been deleted", Toast.LENGTH_LONG).show();
                }

            }
        });

        return convertView;
    }

}
