/*
 * Runs one HTTP request per call and reports its outcome through RequestListener.
 * startRequestNetwork opens the connection and treats any status of 400 or higher as a failure. It
 * reads the body through read and posts onResponse or onErrorResponse with the caller's tag, so
 * one listener can tell several requests apart. The activity is held only to reach runOnUiThread.
 */
package com.veltazo.sourcecode.website;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes an HTTP request off the UI thread and hands the body, or the reason it failed, to a
 * listener on the activity's UI thread.
 */
public class RequestNetwork {

	public interface RequestListener {
		void onResponse(String tag, String response);
		void onErrorResponse(String tag, String message);
	}

	private final Activity activity;

	public RequestNetwork(Activity activity) {
		this.activity = activity;
	}

	public void startRequestNetwork(final String method, final String url, final String tag, final RequestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod(method);
					int status = connection.getResponseCode();
					// Throwing here sends HTTP errors down the same catch path as network faults;
					// a 404 reaches the listener as "java.io.IOException: HTTP 404 " followed by
					// the server's reason phrase.
					if (status >= 400) {
						throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
					}
					final String body = read(connection.getInputStream());
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onResponse(tag, body);
						}
					});
				} catch (final Exception e) {
					// Catching Exception also covers a malformed URL, a refused connection and an
					// unknown method; e.toString() gives the exception class name followed by its
					// message.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onErrorResponse(tag, e.toString());
						}
					});
				}
			}
		}).start();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		// The bytes are decoded as UTF-8 whatever charset the response declares.
		return out.toString("UTF-8");
	}
}
