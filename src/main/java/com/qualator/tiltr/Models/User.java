package com.qualator.tiltr.Models;

import android.graphics.Bitmap;

/**
 * A Tiltr user: the signed-in user kept in the local store, or a user shown in a list. The
 * picture bitmap is only filled by the lists that download it.
 */
public class User {

	private String id_azure;
	private String email_address;
	private String username;
	private String profilePictureUrl;
	private String userDescription;
	private String userUrl;
	private Bitmap profileBitmap;

	public User() {
	}

	public User(String id_azure, String email_address, String username, String profilePictureUrl, String userDescription, String userUrl) {
		this.id_azure = id_azure;
		this.email_address = email_address;
		this.username = username;
		this.profilePictureUrl = profilePictureUrl;
		this.userDescription = userDescription;
		this.userUrl = userUrl;
	}

	/**
	 * The user's colour, 0 to 7, picks the background of the screens that show the user's own
	 * things. It follows from the id, so a user keeps the same colour on every device; a user
	 * without an id gets the plain background, 2.
	 */
	public int getUserColor() {
		if (id_azure == null) {
			return 2;
		}
		return Math.abs(id_azure.hashCode() % 8);
	}

	public String getId_azure() {
		return id_azure;
	}
	public void setId_azure(String id_azure) {
		this.id_azure = id_azure;
	}
	public String getEmail_address() {
		return email_address;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getProfilePictureUrl() {
		return profilePictureUrl;
	}
	public void setProfilePictureUrl(String profilePictureUrl) {
		this.profilePictureUrl = profilePictureUrl;
	}
	public String getUserDescription() {
		return userDescription;
	}
	public String getUserUrl() {
		return userUrl;
	}
	public Bitmap getProfileBitmap() {
		return profileBitmap;
	}
	public void setProfileBitmap(Bitmap profileBitmap) {
		this.profileBitmap = profileBitmap;
	}
}
