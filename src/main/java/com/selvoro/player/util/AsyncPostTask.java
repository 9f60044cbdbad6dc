/*
 * Sends its body as a POST in the background, reusing AsyncGetTask's connection setup, token
 * header and main-thread callback, and changing only how the connection is prepared.
 */
package com.selvoro.player.util;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Same as AsyncGetTask, but sends the body with POST.
 */
final class AsyncPostTask extends AsyncGetTask {
    private final RequestBody body;

    AsyncPostTask(String url, String token, RequestBody body, HttpHelper.ResponseCallback callback) {
        super(url, token, callback);
        this.body = body;
    }

    @Override
    HttpURLConnection connect() throws IOException {
        HttpURLConnection connection = super.connect();
        // The method is set before the body is written, as HttpURLConnection refuses a method
        // change once connected.
        connection.setRequestMethod("POST");
        HttpHelper.writeBody(connection, body);
        return connection;
    }
}
