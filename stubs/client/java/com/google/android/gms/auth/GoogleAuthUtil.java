/*
 * Stand-in for Google Play services' GoogleAuthUtil (sign-in services are not rebuilt here). It asks
 * the Google address of the app's "preferences" (setting "google_url") for an access token of a
 * device account, and keeps one token per account and address until it is invalidated.
 */
package com.google.android.gms.auth;

import android.content.Context;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleAuthUtil {

	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private static final Map<String, String> TOKENS = new ConcurrentHashMap<String, String>();

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		String key = googleUrl(context) + " " + accountName;
		String token = TOKENS.get(key);
		if (token != null) {
			return token;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(googleUrl(context) + "/oauth2/v1/token").openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(("account=" + URLEncoder.encode(accountName, "UTF-8") + "&scope=" + URLEncoder.encode(scope, "UTF-8")).getBytes("UTF-8"));
		out.close();
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new GoogleAuthException("No token for " + accountName + " (" + connection.getResponseCode() + ")");
		}
		InputStream in = connection.getInputStream();
		token = JsonParser.parseReader(new InputStreamReader(in, "UTF-8")).getAsJsonObject().get("access_token").getAsString();
		in.close();
		TOKENS.put(key, token);
		return token;
	}

	public static void invalidateToken(Context context, String token) {
		TOKENS.values().remove(token);
	}

	/** The Google address setting, shared with the app. */
	public static String googleUrl(Context context) {
		return context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("google_url", "https://www.googleapis.com");
	}
}
