/*
 * Stand-in for the mobile service SDK's client (the SDK is not served by any registry). It sends
 * each call as HTTP to the service address on a background thread and runs the callback on the
 * main thread: apis at api/NAME, tables at tables/NAME.
 */
package com.microsoft.windowsazure.mobileservices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MobileServiceClient {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	private final URL appUrl;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * appKey and context are ignored, so no application key is sent, whereas the Mobile Services
	 * SDK sends the key with every request.
	 */
	public MobileServiceClient(String appUrl, String appKey, Context context) throws MalformedURLException {
		this.appUrl = new URL(appUrl.endsWith("/") ? appUrl : appUrl + "/");
	}

	public MobileServiceJsonTable getTable(String name) {
		return new MobileServiceJsonTable(this, name);
	}

	public void invokeApi(String apiName, JsonElement body, String httpMethod, List<Pair<String, String>> parameters, ApiJsonOperationCallback callback) {
		StringBuilder path = new StringBuilder("api/").append(apiName);
		if (parameters != null) {
			char separator = '?';
			for (Pair<String, String> parameter : parameters) {
				path.append(separator).append(encode(parameter.first)).append('=').append(encode(parameter.second));
				separator = '&';
			}
		}
		request(path.toString(), httpMethod, body, callback);
	}

	void request(final String path, final String method, final JsonElement body, final ApiJsonOperationCallback callback) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				JsonElement result = null;
				Exception error = null;
				ServiceFilterResponse response = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(appUrl, path).openConnection();
					// HttpURLConnection has no PATCH; the service reads the override header.
					connection.setRequestMethod("PATCH".equals(method) ? "POST" : method);
					connection.setRequestProperty("X-HTTP-Method-Override", method);
					if (body != null) {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/json");
						OutputStream out = connection.getOutputStream();
						out.write(body.toString().getBytes("UTF-8"));
						out.close();
					}
					int status = connection.getResponseCode();
					InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
					String content = in == null ? "" : read(in);
					response = new ServiceFilterResponse(content);
					if (status < 400) {
						result = content.isEmpty() ? null : JsonParser.parseString(content);
					} else {
						error = new MobileServiceException("The service answered " + status + ": " + content, null);
					}
				} catch (Exception e) {
					error = new MobileServiceException(e.getMessage(), e);
				}
				final JsonElement finalResult = result;
				final Exception finalError = error;
				final ServiceFilterResponse finalResponse = response;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onCompleted(finalResult, finalError, finalResponse);
					}
				});
			}
		});
	}

	static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
