package com.selvoro.player.util;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Runs a GET in the background and reports the outcome to the callback on the main thread. The
 * token goes out as the Cookie header.
 */
class AsyncGetTask extends AsyncTask<Void, Void, String> {
    private final String url;
    private final String token;
    private final HttpHelper.ResponseCallback callback;
    private Exception error;

    AsyncGetTask(String url, String token, HttpHelper.ResponseCallback callback) {
        this.url = url;
        this.token = token;
        this.callback = callback;
    }

    /**
     * Opens the connection with its headers; subclasses add the method and the body.
     */
    HttpURLConnection connect() throws IOException {
        HttpURLConnection connection = HttpHelper.openConnection(url);
        HttpHelper.setHeaders(connection, token);
        return connection;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            return HttpHelper.readResponse(connect(), callback, url, token);
        } catch (Exception e) {
            // A status read before the failure stays on the callback.
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        HttpHelper.notifyCallback(error, callback, response);
    }
}
