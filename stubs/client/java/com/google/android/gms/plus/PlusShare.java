/*
 * Stand-in for Google Play services' Google+ share (Google's services are not rebuilt here): builds
 * the send intent that the Google+ app would take, with the chosen recipients' ids and names.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an ACTION_SEND intent aimed at the Google+ app's package, with text, a content URL and
 * the recipients' ids and names as extras; each setter returns the builder for chaining.
 */
public final class PlusShare {

	public static final String EXTRA_RECIPIENT_IDS = "com.google.android.apps.plus.RECIPIENT_IDS";
	public static final String EXTRA_RECIPIENT_DISPLAY_NAMES = "com.google.android.apps.plus.RECIPIENT_DISPLAY_NAMES";
	public static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";

	private PlusShare() {
	}

	public static class Builder {

		private final Intent intent = new Intent(Intent.ACTION_SEND);

		public Builder(Activity activity) {
			intent.setPackage("com.google.android.apps.plus");
		}

		public Builder setType(String mimeType) {
			intent.setType(mimeType);
			return this;
		}

		public Builder setText(CharSequence text) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			intent.putExtra(EXTRA_CONTENT_URL, uri.toString());
			return this;
		}

		public Builder setRecipients(List<Person> recipients) {
			ArrayList<String> ids = new ArrayList<String>();
			ArrayList<String> names = new ArrayList<String>();
			for (Person person : recipients) {
				ids.add(person.getId());
				names.add(person.getDisplayName());
			}
			intent.putStringArrayListExtra(EXTRA_RECIPIENT_IDS, ids);
			intent.putStringArrayListExtra(EXTRA_RECIPIENT_DISPLAY_NAMES, names);
			return this;
		}

		public Intent getIntent() {
			return intent;
		}
	}
}
