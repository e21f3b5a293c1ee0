/*
 * Holds one notification entry as a plain mutable bean, with no logic beyond getters and setters.
 * It groups the text and type code, the acting user, the video owner, the video and its thumbnail,
 * a comment, and a followed user. Every field starts null, or 0 for notifType, and callers fill in
 * only the groups that apply to the notification's kind.
 */
package com.qualator.tiltr.Models;

import android.graphics.Bitmap;

import java.util.Date;

public class Notification {
	
	private String notificationText;
	private String videoId;
	private int notifType;
	private String actionUserId;
	private String actionUserName;
	private String videoOwnerId;
	private String videoOwnerName;
	private Date notifDate;
	/**
	 * Each URL field below is paired with a Bitmap field that holds the decoded image in memory,
	 * so the picture can be loaded once and reused.
	 */
	private String userProfilePictureUrl;
	private Bitmap userPicture;
	private String thumbnailUrl;
	private Bitmap thumbnailPicture;
	private String commentId;
	private String commentText;
	
	/**
	 * The followed-user group is separate from the acting user, so one entry can name both the
	 * user who acted and the user who was followed.
	 */
	private String followedId;
	private String followedName;
	private String followedProfilePictureUrl;
	/**
	 * Unlike the other Bitmap fields, followedPicture has no getter or setter in this class, so
	 * code outside it cannot read or write the field.
	 */
	private Bitmap followedPicture;

	public String getNotificationText() {
		return notificationText;
	}
	public void setNotificationText(String notificationText) {
		this.notificationText = notificationText;
	}
	public String getVideoId() {
		return videoId;
	}
	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}
	public int getNotifType() {
		return notifType;
	}
	public void setNotifType(int notifType) {
		this.notifType = notifType;
	}
	public String getActionUserId() {
		return actionUserId;
	}
	public void setActionUserId(String actionUserId) {
		this.actionUserId = actionUserId;
	}
	public String getVideoOwnerId() {
		return videoOwnerId;
	}
	public void setVideoOwnerId(String videoOwnerId) {
		this.videoOwnerId = videoOwnerId;
	}
	public Date getNotifDate() {
		return notifDate;
	}
	public void setNotifDate(Date notifDate) {
		this.notifDate = notifDate;
	}
	public String getUserProfilePictureUrl() {
		return userProfilePictureUrl;
	}
	public void setUserProfilePictureUrl(String userProfilePictureUrl) {
		this.userProfilePictureUrl = userProfilePictureUrl;
	}
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
	public Bitmap getUserPicture() {
		return userPicture;
	}
	public void setUserPicture(Bitmap userPicture) {
		this.userPicture = userPicture;
	}
	public Bitmap getThumbnailPicture() {
		return thumbnailPicture;
	}
	public void setThumbnailPicture(Bitmap thumbnailPicture) {
		this.thumbnailPicture = thumbnailPicture;
	}
	public String getActionUserName() {
		return actionUserName;
	}
	public void setActionUserName(String actionUserName) {
		this.actionUserName = actionUserName;
	}
	public String getVideoOwnerName() {
		return videoOwnerName;
	}
	public void setVideoOwnerName(String videoOwnerName) {
		this.videoOwnerName = videoOwnerName;
	}
	public String getCommentId() {
		return commentId;
	}
	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}
	public String getCommentText() {
		return commentText;
	}
	public void setCommentText(String commentText) {
		this.commentText = commentText;
	}
	
	public String getFollowedName() {
		return followedName;
	}
	public void setFollowedName(String followedName) {
		this.followedName = followedName;
	}
	public String getFollowedId() {
		return followedId;
	}
	public void setFollowedId(String followedId) {
		this.followedId = followedId;
	}
	public String getFollowedProfilePictureUrl() {
		return followedProfilePictureUrl;
	}
	public void setFollowedProfilePictureUrl(String followedProfilePictureUrl) {
		this.followedProfilePictureUrl = followedProfilePictureUrl;
	}
}
