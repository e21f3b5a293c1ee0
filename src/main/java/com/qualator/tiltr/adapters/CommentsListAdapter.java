/*
 * Binds a list of Comment models to list rows, one row per comment, showing its text, the author
 * name, a relative date and the author's picture or a rounded placeholder. getView inflates the
 * row layout only when no recycled view is passed in, and keeps the looked-up child views in a
 * ViewHolder stored as the row's tag. The row position is also stored as the picture's tag, so the
 * shared onClick handler can map a tapped picture back to its comment and open Profile for that
 * comment's user.
 */
package com.qualator.tiltr.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.tiltology.R;

import com.qualator.tiltr.Models.Comment;
import com.qualator.tiltr.Profile;
import com.qualator.tiltr.util.RoundedIV;

import java.util.ArrayList;

public class CommentsListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Held by reference, not copied, so outside changes to this list appear once the adapter is
     * told the data set changed.
     */
    private ArrayList<Comment> comments;
    private Context            context;
    private LayoutInflater     inflater;

    public CommentsListAdapter(ArrayList<Comment> videos, Context context) {
        this.comments = videos;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    public int getCount() {
        return this.comments.size();
    }

    public Object getItem(int position) {
        return this.comments.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public static class ViewHolder {

        private TextView  commentContent;
        private TextView  commentDate;
        private TextView  userName;
        private ImageView profilePictureIV;

        public TextView getUserName() {
            return this.userName;
        }

        public void setUserName(TextView userName) {
            this.userName = userName;
        }

        public TextView getCommentDate() {
            return this.commentDate;
        }

        public void setCommentDate(TextView commentDate) {
            this.commentDate = commentDate;
        }

        public ImageView getProfilePictureIV() {
            return this.profilePictureIV;
        }

        public void setProfilePictureIV(RoundedIV profilePictureIV) {
            this.profilePictureIV = profilePictureIV;
        }

        public TextView getCommentContent() {
            return this.commentContent;
        }

        public void setCommentContent(TextView commentContent) {
            this.commentContent = commentContent;
        }

    }

    /**
     * Overwritten on every getView call, so after a bind it refers to the holder of whichever row
     * was bound last, not to any fixed row.
     */
    public ViewHolder holder;

    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // children looked up once; recycled rows reuse the holder from their tag and skip the
        // findViewById calls.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.comments_list_item, null);
            this.holder = new ViewHolder();
            this.holder.commentContent = (TextView) convertView.findViewById(R.id.item_comment_content);
            this.holder.profilePictureIV = (ImageView) convertView.findViewById(R.id.item_comment_prof_picture);
            this.holder.userName = (TextView) convertView.findViewById(R.id.item_comment_username);
            this.holder.commentDate = (TextView) convertView.findViewById(R.id.item_comment_date);
            convertView.setTag(this.holder);
        } else {
            this.holder = (ViewHolder) convertView.getTag();
        }
        Comment rowComment = this.comments.get(position);
        this.holder.commentContent.setText(rowComment.getComment_content());
        this.holder.userName.setText(rowComment.getUserName());
        // The comment date is turned into epoch milliseconds and shown relative to now, e.g. "5
        // minutes ago".
        this.holder.commentDate.setText(DateUtils.getRelativeTimeSpanString(rowComment.getComment_date().getTime()));
        // This adapter is the listener for every row's picture; the position tag set next tells
        // rows apart, and it must be rewritten on each bind because a recycled view still carries
        // the position of the row it showed before.
        this.holder.profilePictureIV.setOnClickListener(this);
        this.holder.profilePictureIV.setTag(position);
        // A recycled image view keeps the previous row's bitmap, so the else branch resets it to
        // the placeholder whenever this comment has no picture.
        if (rowComment.getUserPicture() != null) {
            this.holder.profilePictureIV.setImageBitmap(rowComment.getUserPicture());
        } else {
            this.holder.profilePictureIV.setImageResource(R.drawable.user_rounded);
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Only the profile picture id is handled; clicks from any other view fall through and do
        // nothing.
        switch (v.getId()) {
        case R.id.item_comment_prof_picture:
            // The tag is the Integer position written in getView, so this lookup relies on the
            // list still holding an entry at that position.
            Comment rowComment = this.comments.get((Integer) v.getTag());
            Intent in = new Intent(this.context, Profile.class);
            in.putExtra("userId", rowComment.getUser_id());
            this.context.startActivity(in);
            break;
        }
    }
}
