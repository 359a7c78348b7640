/*
 * An HttpResponse whose body is a String, adding nothing to its parent.
 */
package com.calravik.retail.android.http;

import java.util.List;
import java.util.Map;

public final class StringResponse extends HttpResponse<String> {
	public StringResponse(int statusCode, String body, Map<String, List<String>> headers) {
		super(statusCode, body, headers);
	}
}
