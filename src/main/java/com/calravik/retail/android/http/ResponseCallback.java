/*
 * Receives a finished request: the response on success, or the optional response and error on
 * failure.
 */
package com.calravik.retail.android.http;

import com.calravik.retail.android.optional.Option;

public interface ResponseCallback<T> {

    void onSuccess(HttpResponse<T> response);

    void onFailure(Option<HttpResponse<T>> response, Option<Exception> error);
}
