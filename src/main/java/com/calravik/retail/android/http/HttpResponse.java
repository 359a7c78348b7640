/*
 * Holds in final fields the status code, the body parsed to type T and the header map that
 * HttpClient builds from a 2xx reply.
 */
package com.calravik.retail.android.http;

import java.util.List;
import java.util.Map;

public class HttpResponse<T> {

    public final int statusCode;
    public final T body;
    public final Map<String, List<String>> headers;

    public HttpResponse(int statusCode, final T body, final Map<String, List<String>> headers) {
        this.statusCode = statusCode;
        this.body = body;
        this.headers = headers;
    }
}
