/*
 * Generic AsyncTask form of a request: doInBackground runs HttpClient.execute with the caller's
 * parser off the main thread, and onPostExecute passes the result to the ResponseCallback on the
 * main thread.
 */
package com.calravik.retail.android.http;

import android.os.AsyncTask;

public class RequestTask<T> extends AsyncTask<Void, Void, HttpClient.HttpResult<T>> {

    public final HttpClient client;
    public final HttpRequest request;
    public final ResponseParser<T> parser;
    public final ResponseCallback<T> callback;

    public RequestTask(final HttpClient client, final HttpRequest request, final ResponseParser<T> parser, final ResponseCallback<T> callback) {

        this.client = client;
        this.request = request;
        this.parser = parser;
        this.callback = callback;
    }

    @Override
    public HttpClient.HttpResult<T> doInBackground(Void... voids) {
        return this.client.execute(this.request, this.parser);
    }

    @Override
    public void onPostExecute(final HttpClient.HttpResult<T> response) {

        // Successful results from execute always hold a response, so get has a value; failures
        // pass their optional response and error on unchanged.
        if (response.success) {
            this.callback.onSuccess(response.response.get());
        } else {
            this.callback.onFailure(response.response, response.error);
        }
    }
}
