/*
 * Stand-in for Google Play services' Google+ people api (Google's services are not rebuilt here):
 * loads the contacts of a signed-in account from the Google address setting.
 */
package com.google.android.gms.plus;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public final class People {

	private People() {
	}

	/**
	 * Blocks on HTTP and returns the list directly, unlike Play services' People.loadVisible,
	 * which takes a GoogleApiClient and gives back a PendingResult.
	 */
	public static ArrayList<Person> loadVisible(Context context, String accountName) throws IOException, GoogleAuthException {
		String token = GoogleAuthUtil.getToken(context, accountName, "oauth2:https://www.googleapis.com/auth/plus.login");
		URL url = new URL(GoogleAuthUtil.googleUrl(context) + "/plus/v1/people/me/people/visible?access_token=" + URLEncoder.encode(token, "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			GoogleAuthUtil.invalidateToken(context, token);
			throw new GoogleAuthException("People request refused (" + connection.getResponseCode() + ")");
		}
		JsonArray items = JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), "UTF-8")).getAsJsonObject().getAsJsonArray("items");
		ArrayList<Person> people = new ArrayList<Person>();
		for (JsonElement item : items) {
			JsonObject person = item.getAsJsonObject();
			people.add(new Person(person.get("id").getAsString(), person.get("displayName").getAsString(),
					person.getAsJsonObject("image").get("url").getAsString()));
		}
		return people;
	}
}
