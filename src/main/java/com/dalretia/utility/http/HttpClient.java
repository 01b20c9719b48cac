/*
 * Wraps HttpURLConnection for three kinds of request that share one opener with 15-second connect
 * and read timeouts. The first is a GET handed to a callback on a worker thread. The second is a
 * blocking GET whose body is written to the local cache. The third is a JSON request to the
 * beta-mode endpoint whose text answer or failure goes to a callback. The two callback methods
 * start their work through ThreadHelper.runOnThread and return at once, and each disconnects its
 * connection in a finally block after the callback has returned.
 */
package com.dalretia.utility.http;

import android.util.Log;

import com.dalretia.local_server.LocalCacheDb;
import com.dalretia.local_server.LocalCacheResponse;
import com.dalretia.third_party_libs.io.IOUtils;
import com.dalretia.utility.Constants;
import com.dalretia.utility.ThreadHelper;
import com.dalretia.utility.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Plain HttpURLConnection requests. The asynchronous ones run on their own thread and call back on that thread.
 */
public class HttpClient {
    private static final String TAG = HttpClient.class.getSimpleName();
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Created lazily by the first getInstance call and then reused.
     */
    private static HttpClient instance;

    public static HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * Only the timeouts are set, so the connection stays a GET unless the caller changes the
     * method before connecting.
     */
    private HttpURLConnection openConnection(String urlString) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }

    /**
     * GET off the calling thread; onComplete receives the connection once its response headers are in.
     */
    public void requestHttp(final String urlString, final ThreadHelper.CompleteCallBackCodeBlock<HttpURLConnection> callback) {
        ThreadHelper.runOnThread(new ThreadHelper.CodeBlock() {
            @Override
            protected void runOnThread() {
                HttpURLConnection connection = null;
                try {
                    connection = openConnection(urlString);
                    // Reading the status code forces the request to be sent and the headers to be
                    // received before the callback sees the connection.
                    connection.getResponseCode();
                    // onComplete runs before the finally block disconnects, so the callback must
                    // read what it needs before returning; an exception it throws is caught below
                    // and reported through onError as well.
                    callback.onComplete(connection);
                } catch (Exception e) {
                    Log.d(TAG, "requestHttp failed: " + urlString + " " + e.getMessage());
                    callback.onError(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Blocking GET that stores the body in the internal dir under the url's path.
     */
    public LocalCacheResponse requestHttpConnectionAndMakeLocalCacheResponse(String urlString) throws IOException {
        // Blocks the calling thread while it connects and copies the body; failures reach the
        // caller as IOException.
        HttpURLConnection connection = openConnection(urlString);
        try {
            InputStream inputStream = connection.getInputStream();

            LocalCacheResponse response = new LocalCacheResponse();
            // The cache path keeps only the url's path, so any query is dropped, e.g.
            // /img/a.png?v=2 gives /img/a.png.
            response.path = new URL(urlString).getPath();
            response.contentType = connection.getContentType();
            LocalCacheDb.saveToInternalDir(response.path, inputStream);
            inputStream.close();

            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends data as json to the beta mode api with the given method, off the calling thread.
     * The response body goes to onComplete; a failure or a non-2xx answer (with the server's answer) to onError.
     */
    public void sendBetaRequest(final String method, final Map<String, String> data,
                                final ThreadHelper.CompleteCallBackCodeBlock<String> callback) {
        ThreadHelper.runOnThread(new ThreadHelper.CodeBlock() {
            @Override
            protected void runOnThread() {
                HttpURLConnection connection = null;
                try {
                    connection = openConnection(Constants.BETA_MODE_API_URL);
                    connection.setRequestMethod(method);
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    // Output must be enabled before getOutputStream is called below.
                    connection.setDoOutput(true);

                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(Util.toJson(data).getBytes("UTF-8"));
                    outputStream.close();

                    int code = connection.getResponseCode();
                    // Any status outside 200 to 299 becomes an IOException carrying the code and
                    // any error body, e.g. 404 with body gone gives "Beta mode request failed: 404
                    // gone"; the catch below passes it to onError.
                    if (code < 200 || code >= 300) {
                        InputStream errorStream = connection.getErrorStream();
                        String reason = errorStream == null ? "" : " " + IOUtils.toString(errorStream, "UTF-8");
                        throw new IOException("Beta mode request failed: " + code + reason);
                    }

                    String body = IOUtils.toString(connection.getInputStream(), "UTF-8");
                    callback.onComplete(body);
                } catch (Exception e) {
                    Log.d(TAG, "sendBetaRequest failed: " + e.getMessage());
                    callback.onError(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
