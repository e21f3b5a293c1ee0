/*
 * Renders Notification models as rows whose text is built at bind time from the notification type,
 * the acting user's name and, for some types, whether the current user is the target. Types 1 to 4
 * give like, follow, upload and comment messages; any other type leaves the text the notification
 * already holds. The built string is written back into the Notification, then shown with a
 * relative date, the actor's picture or a placeholder, and a video thumbnail that is hidden when
 * absent. Tapping the picture opens Profile for the acting user, found through the position stored
 * in the picture's tag. Rows are recycled through a ViewHolder kept in the view tag.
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

import com.qualator.tiltr.MainFeed;
import com.qualator.tiltr.Models.Notification;
import com.qualator.tiltr.Profile;

import java.util.ArrayList;

public class NotificationsAdapter extends BaseAdapter implements View.OnClickListener {

    private ArrayList<Notification> notifications;
    private Context                 context;
    private LayoutInflater          inflater;

    public NotificationsAdapter(ArrayList<Notification> videos, Context context) {
        this.notifications = videos;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    public int getCount() {
        return this.notifications.size();
    }

    public Object getItem(int position) {
        return this.notifications.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public static class ViewHolder {

        private Notification rowNotification;
        private TextView     notificationContent;
        private TextView     notificationDate;
        private ImageView    profilePictureIV;
        private ImageView    thumbnail;

        public ImageView getProfilePictureIV() {
            return this.profilePictureIV;
        }

        public void setProfilePictureIV(ImageView profilePictureIV) {
            this.profilePictureIV = profilePictureIV;
        }

        public TextView getNotificationContent() {
            return this.notificationContent;
        }

        public void setNotificationContent(TextView notificationContent) {
            this.notificationContent = notificationContent;
        }

        public TextView getNotificationDate() {
            return this.notificationDate;
        }

        public void setNotificationDate(TextView notificationDate) {
            this.notificationDate = notificationDate;
        }

        public Notification getRowNotification() {
            return this.rowNotification;
        }

        public void setRowNotification(Notification rowNotification) {
            this.rowNotification = rowNotification;
        }

    }

    public ViewHolder holder;

    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate and look up the four child views only for a fresh row; recycled rows take the
        // holder saved in their tag.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.notification_item, null);
            this.holder = new ViewHolder();
            this.holder.notificationContent = (TextView) convertView.findViewById(R.id.item_notification_content);
            this.holder.profilePictureIV = (ImageView) convertView.findViewById(R.id.item_notification_prof_picture);
            this.holder.notificationDate = (TextView) convertView.findViewById(R.id.item_notification_date);
            this.holder.thumbnail = (ImageView) convertView.findViewById(R.id.notif_thumbnail);
            convertView.setTag(this.holder);
        } else {
            this.holder = (ViewHolder) convertView.getTag();
        }
        Notification rowNotification = this.notifications.get(position);
        // The text is recomputed on every bind, so it reflects the current user at draw time; the
        // general message is set first and replaced only when the target id equals
        // MainFeed.currentUser's id, compared ignoring case, so currentUser must already be set.
        switch (rowNotification.getNotifType()) {
        // LIKE NOTIFICATION
        case 1:
            rowNotification.setNotificationText(rowNotification.getActionUserName() + " liked a tilt");
            // With actor name "A", "A liked a tilt" becomes "A liked your tilt" when the video
            // owner id matches the current user's id.
            if (rowNotification.getVideoOwnerId().equalsIgnoreCase(MainFeed.currentUser.getId_azure())) {
                rowNotification.setNotificationText(rowNotification.getActionUserName() + " liked your tilt");
            }
            break;
        // FOLLOW NOTIFICATION
        case 2:
            // A follow between two other users names both sides; when the followed id is the
            // current user's, the followed name is replaced by "you".
            rowNotification.setNotificationText(rowNotification.getActionUserName() + " is now following "
                    + rowNotification.getFollowedName());
            if (rowNotification.getFollowedId().equalsIgnoreCase(MainFeed.currentUser.getId_azure())) {
                rowNotification.setNotificationText(rowNotification.getActionUserName() + " is now following you");
            }
            break;
        // VIDEO UPLOAD NOTIFICATION
        case 3:
            // Upload messages have no "your" form, since no target id is checked.
            rowNotification.setNotificationText(rowNotification.getActionUserName() + " added a tilt");
            break;
        // COMMENT NOTIFICATION
        case 4:
            // The comment text is quoted on a new line after the header, e.g. comment "nice" gives
            // "A commented a tilt :\n 'nice'".
            rowNotification.setNotificationText(rowNotification.getActionUserName() + " commented a tilt :\n '"
                    + rowNotification.getCommentText() + "'");
            if (rowNotification.getVideoOwnerId().equalsIgnoreCase(MainFeed.currentUser.getId_azure())) {
                rowNotification.setNotificationText(rowNotification.getActionUserName() + " commented your tilt :\n '"
                        + rowNotification.getCommentText() + "'");
            }
            break;
        // Unknown types keep whatever text is already stored on the notification, which may be the
        // text from an earlier bind.
        default:
            break;
        }

        this.holder.notificationContent.setText(rowNotification.getNotificationText());
        this.holder.notificationDate.setText(DateUtils.getRelativeTimeSpanString(rowNotification.getNotifDate()
                .getTime()));
        if (rowNotification.getUserPicture() != null) {
            this.holder.profilePictureIV.setImageBitmap(rowNotification.getUserPicture());
        } else {
            this.holder.profilePictureIV.setImageResource(R.drawable.user_rounded);
        }
        // One listener serves every row; the position tag set next is what onClick uses, and it is
        // rewritten each bind because recycled views keep old tags.
        this.holder.profilePictureIV.setOnClickListener(this);
        this.holder.profilePictureIV.setTag(position);
        // The thumbnail is set VISIBLE explicitly because a recycled row may have been hidden;
        // GONE takes it out of the layout so it uses no space.
        if (rowNotification.getThumbnailPicture() != null) {
            this.holder.thumbnail.setImageBitmap(rowNotification.getThumbnailPicture());
            this.holder.thumbnail.setVisibility(View.VISIBLE);
        } else {
            this.holder.thumbnail.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.item_notification_prof_picture:
            // The position tag leads back to the notification, and its acting user's id is sent to
            // Profile as "userId".
            Notification rowNotification = this.notifications.get((Integer) v.getTag());
            Intent in = new Intent(this.context, Profile.class);
            in.putExtra("userId", rowNotification.getActionUserId());
            this.context.startActivity(in);
            break;
        }
    }
}
