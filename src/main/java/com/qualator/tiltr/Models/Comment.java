/*
 * Holds one video comment: the commenter's id, name and picture address, and the text and date.
 * All of these are set once in the constructor. The picture bitmap starts null and stays null
 * until setUserPicture stores the downloaded image, so code that draws it must allow for null.
 */
package com.qualator.tiltr.Models;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * One comment of a video, as the Tiltr_comments table holds it, with the commenter's picture once
 * it is downloaded.
 */
public class Comment {

	private String comment_content;
	private Date comment_date;
	private String userName;
	private String user_id;
	private String profilePictureUrl;
	private Bitmap userPicture;

	public Comment(String user_id, String userName, String profilePictureUrl, String comment_content, Date comment_date) {
		this.user_id = user_id;
		this.userName = userName;
		this.profilePictureUrl = profilePictureUrl;
		this.comment_content = comment_content;
		this.comment_date = comment_date;
	}

	public String getComment_content() {
		return comment_content;
	}
	public Date getComment_date() {
		return comment_date;
	}
	public String getUserName() {
		return userName;
	}
	public String getUser_id() {
		return user_id;
	}
	public String getProfilePictureUrl() {
		return profilePictureUrl;
	}
	public Bitmap getUserPicture() {
		return userPicture;
	}
	public void setUserPicture(Bitmap userPicture) {
		this.userPicture = userPicture;
	}
}
