/*
 * Holds one request as immutable values: URI, method, headers, an optional body and optional
 * credentials. equals and hashCode cover all five fields, so two requests built from equal values
 * compare and hash equally. Credentials pairs a user name with a password, and HttpMethod lists
 * the verbs.
 */
package com.calravik.retail.android.http;

import com.calravik.retail.android.optional.Option;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

public final class HttpRequest {
	public final URI uri;
	public final HttpMethod method;
	public final Map<String, String> headers;
	public final Option<String> body;
	public final Option<Credentials> credentials;

	public HttpRequest(URI uri, HttpMethod method, Option<Credentials> credentials, Map<String, String> headers, Option<String> body) {
		this.uri = uri;
		this.method = method;
		this.headers = headers;
		this.body = body;
		this.credentials = credentials;
	}

	/**
	 * Each field comparison tolerates null on either side, and method is compared by identity
	 * because it is an enum.
	 */
	@SuppressWarnings("SimplifiableIfStatement")
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		HttpRequest that = (HttpRequest) o;

		if (body != null ? !body.equals(that.body) : that.body != null) return false;
		if (credentials != null ? !credentials.equals(that.credentials) : that.credentials != null)
			return false;
		if (headers != null ? !headers.equals(that.headers) : that.headers != null) return false;
		if (method != that.method) return false;
		return uri != null ? uri.equals(that.uri) : that.uri == null;
	}

	@Override
	public int hashCode() {
		// Null fields contribute 0, and each step multiplies by 31, matching the fields equals
		// compares.
		int result = uri != null ? uri.hashCode() : 0;
		result = 31 * result + (method != null ? method.hashCode() : 0);
		result = 31 * result + (headers != null ? headers.hashCode() : 0);
		result = 31 * result + (body != null ? body.hashCode() : 0);
		result = 31 * result + (credentials != null ? credentials.hashCode() : 0);
		return result;
	}

	public static class Credentials {
		public final String username;
		public final String password;

		/**
		 * Only password is checked for null; username is stored as given.
		 */
		public Credentials(String username, String password) {
			this.username = username;
			this.password = Objects.requireNonNull(password, "password");
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Credentials that = (Credentials) o;

			// Both fields are dereferenced here and in hashCode.
			return password.equals(that.password) && username.equals(that.username);
		}

		@Override
		public int hashCode() {
			int result = username.hashCode();
			result = 31 * result + password.hashCode();
			return result;
		}
	}

	public enum HttpMethod {
		GET, POST, PUT, DELETE
	}
}
