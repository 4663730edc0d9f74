/*
 * Sends one UTF-8 POST over HttpURLConnection and reads the whole reply into a string,
 * disconnecting in every case.
 */
package com.lanvenor.autoupdater.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtils {
	private static final int TIMEOUT = 15 * 1000;

	/**
	 * POSTs the body with the given headers and returns the reply's body; any status but 200 throws
	 * {@link HttpClient.HttpStatusException}.
	 */
	public static String commonPost(Context context, String url, String body,
			Map<String, String> headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			// Headers must be set before getOutputStream starts the request; setting one
			// afterwards throws IllegalStateException.
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// getResponseCode waits for the status line. A non-200 reply throws before any body is
			// read, so the caller gets the code but not the body.
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new HttpClient.HttpStatusException(status);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				reply.write(buffer, 0, n);
			}
			in.close();
			// The reply is decoded as UTF-8, whatever charset the server declares.
			return reply.toString("UTF-8");
		} finally {
			// disconnect in finally releases the connection both on success and when anything
			// above throws.
			conn.disconnect();
		}
	}
}
