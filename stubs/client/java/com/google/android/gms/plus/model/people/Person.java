/* Stand-in for Google Play services' Google+ person: a contact's id, name and picture. */
package com.google.android.gms.plus.model.people;

public class Person {

	private final String id;
	private final String displayName;
	private final String imageUrl;

	public Person(String id, String displayName, String imageUrl) {
		this.id = id;
		this.displayName = displayName;
		this.imageUrl = imageUrl;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Image getImage() {
		return new Image();
	}

	public class Image {
		public String getUrl() {
			return imageUrl;
		}
	}
}
