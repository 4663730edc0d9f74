/*
 * Defines an IOException subtype that carries a reply's HTTP status code, so callers can branch on
 * the code.
 */
package com.lanvenor.autoupdater.utils;

import java.io.IOException;

public class HttpClient {
	/** A reply whose HTTP status is not 200 OK. */
	public static class HttpStatusException extends IOException {
		private final int mStatusCode;

		public HttpStatusException(int statusCode) {
			super("HTTP status " + statusCode);
			mStatusCode = statusCode;
		}

		public int getStatusCode() {
			return mStatusCode;
		}
	}
}
