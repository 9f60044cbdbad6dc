/*
 * Static helpers for HTTP calls whose results are delivered through ResponseCallback hooks.
 * asyncGet and asyncPost log the request and start a task that is given the url, token, callback
 * and, for posts, the body. The package-level helpers are steps for such a request: open the
 * connection, set headers, write any body, read the response, then notify the callback. Headers
 * and body must be written before the response is read, because HttpURLConnection refuses request
 * changes once connected. The only state shared across calls is the cached user agent.
 */
package com.selvoro.player.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.selvoro.player.Player;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

public class HttpHelper {

    /**
     * Built once and cached; it stays null if the package lookup fails, so the next call tries
     * again.
     */
    private static String userAgent;

    private static ResponseCallback defaultCallback = new ResponseCallback();

    /**
     * Its hooks do nothing by default, so callers override only the ones they need; readResponse
     * fills the status fields before any hook runs.
     */
    public static class ResponseCallback {
        public int statusCode;
        String statusMessage;

        public void onError(Exception error) {}
        public void onSuccess(String response) {}
    }

    /**
     * Builds "label/versionName" from the app's package data, for example "Demo/2.0"; any error is
     * logged and null is returned.
     */
    static String getUserAgent() {
        if (userAgent == null) {
            try {
                Context context = Player.getInstance().getContext().getApplicationContext();
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), 0);
                String applicationName = packageManager.getApplicationLabel(info).toString();
                String applicationVersion =  packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
                if (applicationName != null) {
                    userAgent = applicationName + "/" + applicationVersion;
                }
                Log.i(HttpHelper.class.getName(), "User-agent: " + userAgent);
            } catch (Exception e) {
                Log.e(HttpHelper.class.getName(), "Error retrieving package data", e);
            }
        }
        return userAgent;
    }

    // Stores the status on the callback and reads the whole body, unzipping it when gzip encoded.
    static String readResponse(HttpURLConnection connection, ResponseCallback callback, String url, String token) throws IOException {
        String response = null;
        // The status is stored first because getInputStream throws for error statuses, and the
        // code must survive that.
        callback.statusCode = connection.getResponseCode();
        callback.statusMessage = connection.getResponseMessage();
        InputStream inputStream = connection.getInputStream();
        if (inputStream != null) {
            // Setting Accept-encoding by hand turns off HttpURLConnection's automatic unzipping,
            // so gzip bodies are unwrapped here.
            InputStream stream = "gzip".equals(connection.getContentEncoding()) ? new GZIPInputStream(inputStream)
                    : inputStream;
            // "\\A" matches only the start of input, so next() returns the whole body as one
            // token; an empty body makes next() throw NoSuchElementException.
            response = new Scanner(stream).useDelimiter("\\A").next();
            Log.d("HttpHelper", "asyncGet: " + url + " - " + token + " , response: " + response);
        }
        return response;
    }

    static HttpURLConnection openConnection(String url) throws MalformedURLException, IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * An error takes priority, and a null response without an error reaches neither hook.
     */
    static void notifyCallback(Exception error, ResponseCallback callback, String response) {
        if (error != null) {
            callback.onError(error);
        } else if (response != null) {
            callback.onSuccess(response);
        }
    }

    public static void asyncGet(String url, String token, ResponseCallback callback) {
        Log.i("HttpHelper", "asyncGet: " + url + " - " + token);
        new AsyncGetTask(url, token, callback).execute();
    }

    public static void asyncPost(String url, String token, ResponseCallback callback, RequestBody body) {
        Log.i("HttpHelper", "asyncPost: " + url + " - " + token + " - " + body);
        new AsyncPostTask(url, token, body, callback).execute();
    }

    static void writeBody(HttpURLConnection connection, RequestBody body) throws IOException {
        connection.setDoOutput(true);
        if (body != null) {
            // Length 0 asks for the default chunk size, so the body is streamed without a known
            // Content-Length.
            connection.setChunkedStreamingMode(0);
            OutputStream outputStream = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(body.toString());
            writer.flush();
            writer.close();
            outputStream.close();
        }
    }

    static void setHeaders(HttpURLConnection connection, String cookie) {
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        // This pairs with the gzip handling in readResponse.
        connection.setRequestProperty("Accept-encoding", "gzip");
        String agent = getUserAgent();
        if (agent != null) {
            connection.setRequestProperty("User-agent", agent);
        }
    }

}
