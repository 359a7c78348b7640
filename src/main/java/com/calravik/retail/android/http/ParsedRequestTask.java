/*
 * Runs a string request as an AsyncTask. doInBackground calls HttpClient.execute with the string
 * parser off the main thread. It then rewraps any response as a StringResponse that keeps the
 * status, body and headers. onPostExecute hands the result to the StringResponseCallback on the
 * main thread.
 */
package com.calravik.retail.android.http;

import android.os.AsyncTask;

import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.SomeOption;

public class ParsedRequestTask extends AsyncTask<Void, Void, HttpClient.HttpResult<String>> {

    public final HttpClient client;
    public final HttpRequest request;
    public final StringResponseCallback listener;

    public ParsedRequestTask(final HttpClient client,
                             final HttpRequest request,
                             final StringResponseCallback listener) {
        this.client = client;
        this.request = request;
        this.listener = listener;
    }

    @Override
    public HttpClient.HttpResult<String> doInBackground(Void... voids) {

        final HttpClient.HttpResult<String> result = this.client.execute(this.request, ResponseParser.STRING_PARSER);
        HttpClient.HttpResult<String> parsed;

        // execute sets a response only on success, so failures take the else branch, keeping their
        // success flag and error.
        if (!result.response.isEmpty()) {
            final HttpResponse<String> response = result.response.get();
            final StringResponse parsedResponse = new StringResponse(response.statusCode, response.body, response.headers);

            parsed = new HttpClient.HttpResult<>(
                    result.success,
                    new SomeOption<HttpResponse<String>>(parsedResponse),
                    result.error);
        } else {
            parsed = new HttpClient.HttpResult<>(result.success, EmptyOption.<HttpResponse<String>>empty(), result.error);
        }

        return parsed;
    }

    @Override
    public void onPostExecute(final HttpClient.HttpResult<String> response) {

        if (response.success) {
            // get always finds a value here: every successful result from execute carries a
            // response, and the rewrap above keeps it.
            this.listener.onSuccess(response.response.get());
        } else {
            this.listener.onFailure(response.response, response.error);
        }
    }
}
