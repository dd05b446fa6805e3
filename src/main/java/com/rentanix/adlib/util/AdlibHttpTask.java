package com.rentanix.adlib.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.platform.AdlibConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one HTTP request off the main thread. Its handler gets what 2 with the body as a String on
 * success, what 1 with the error on failure; without a handler the answer is dropped.
 */
public class AdlibHttpTask {

	public enum AdlibHttpMethod { GET, POST }

	private Handler handler = null;

	public AdlibHttpTask() {
	}

	public AdlibHttpTask(Handler handler) {
		this.handler = handler;
	}

	/** POST sends the builder's query as a form body; GET adds it to the URL. */
	public void request(final String url, final Uri.Builder params, final AdlibHttpMethod method) {
		final String query = params != null ? params.build().getEncodedQuery() : null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String target = url;
					if (method == AdlibHttpMethod.GET && query != null) {
						target += (url.contains("?") ? "&" : "?") + query;
					}
					HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
					connection.setConnectTimeout(AdlibConstants.HTTP_CONNECTION_TIMEOUT);
					connection.setReadTimeout(AdlibConstants.HTTP_READ_TIMEOUT);
					if (method == AdlibHttpMethod.POST) {
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = connection.getOutputStream();
						out.write((query != null ? query : "").getBytes("UTF-8"));
						out.close();
					}
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + connection.getResponseCode());
					}
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0; ) {
						body.write(buffer, 0, n);
					}
					in.close();
					send(2, body.toString("UTF-8"));
				} catch (Exception e) {
					send(1, e);
				}
			}
		}).start();
	}

	private void send(int what, Object obj) {
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, what, obj));
		}
	}
}
