package com.qualator.tiltr.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import co.tiltology.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Helpers shared by the screens: the storage folders, the connection check, alerts, bitmap
 * scaling, the service and Google addresses, and the sign-in mark with its terms.
 */
public class Utilities {

	private static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Tiltology";
	/** Downloaded sequence files of the feed. */
	public static final String VIDEOS_STORAGE_PATH = ROOT_PATH + "/videos";
	/** Sequences being recorded or shared. */
	public static final String VIDEOS_TEMP_PATH = ROOT_PATH + "/temp";
	/** Sequences saved for later. */
	public static final String VIDEOS_LATER_PATH = ROOT_PATH + "/later";
	public static final String THUMBNAIL_STORAGE_PATH = ROOT_PATH + "/thumbnails";
	public static final String THUMBNAIL_LATER_PATH = ROOT_PATH + "/later_thumbnails";

	private static final String PREFERENCES = "preferences";
	private static final String SERVICE_URL = "service_url";
	private static final String DEFAULT_SERVICE_URL = "http://localhost:8080/";
	private static final String GOOGLE_URL = "google_url";
	private static final String DEFAULT_GOOGLE_URL = "https://www.googleapis.com";
	private static final String CONNECTED_WITH_GOOGLE = "connected_with_google";

	private static View termsView;

	/** Creates the storage folders that are missing. */
	public static void createFolders() {
		for (String path : new String[] { VIDEOS_STORAGE_PATH, VIDEOS_TEMP_PATH, VIDEOS_LATER_PATH, THUMBNAIL_STORAGE_PATH, THUMBNAIL_LATER_PATH }) {
			new File(path).mkdirs();
		}
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static AlertDialog createAlert(String title, String message, String button, Context context) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(button, null).create();
	}

	/** Always a new bitmap, so the caller may recycle the original. */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		if (scaled == bitmap) {
			scaled = bitmap.copy(bitmap.getConfig(), true);
		}
		return scaled;
	}

	/** Fetches a picture and scales it; the downloaded original is recycled. */
	public static Bitmap downloadBitmap(String url, int width, int height) throws IOException {
		InputStream in = new URL(url).openConnection().getInputStream();
		Bitmap original = BitmapFactory.decodeStream(in);
		in.close();
		Bitmap scaled = scaleBitmap(original, width, height);
		original.recycle();
		return scaled;
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static String getServiceUrl(Context context) {
		return getPreferences(context).getString(SERVICE_URL, DEFAULT_SERVICE_URL);
	}

	public static String getGoogleUrl(Context context) {
		return getPreferences(context).getString(GOOGLE_URL, DEFAULT_GOOGLE_URL);
	}

	/** Marks that the user signed in with Google, so the next start skips the sign-in. */
	public static void setConnectedWithGoogle(Context context) {
		getPreferences(context).edit().putBoolean(CONNECTED_WITH_GOOGLE, true).commit();
	}

	public static boolean isConnectedWithGoogle(Context context) {
		return getPreferences(context).getBoolean(CONNECTED_WITH_GOOGLE, false);
	}

	/**
	 * Shows the terms over the given content view and returns their agree button, which the caller
	 * wires.
	 */
	public static Button displayTerms(Activity activity, View content) {
		dismissTerms();
		termsView = activity.getLayoutInflater().inflate(R.layout.terms, (ViewGroup) content, false);
		((ViewGroup) content).addView(termsView);
		return (Button) termsView.findViewById(R.id.terms_agree);
	}

	public static void dismissTerms() {
		if (termsView != null && termsView.getParent() != null) {
			((ViewGroup) termsView.getParent()).removeView(termsView);
		}
		termsView = null;
	}
}
