package com.qualator.tiltr.Models;

import android.graphics.Bitmap;

import com.google.android.gms.plus.model.people.Person;

/**
 * A Google contact of the signed-in user, with the picture once it is downloaded.
 */
public class GoogleUser {

	private Person person;
	private Bitmap bitmap;

	public GoogleUser(Person person) {
		this.person = person;
	}

	public Person getPerson() {
		return person;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
