package com.ralvezo.itzymusicfree.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the Shoutcast (v1) server of a stream URI for its status page, <scheme>://<host>:<port>/7.html.
 * execute(uri). On a failure the listener gets onFailure and then the empty info, so the track
 * info dialog still opens.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** The server can't be reached or read. */
    static final int ERROR_CONNECTION = -1;
    /** The server's answer is no 7.html status line. */
    static final int ERROR_NOT_SHOUTCAST = -3;
    private static final int TIMEOUT_MS = 10000;
    /** A server that streams instead of answering the page would never end; read no more than this. */
    private static final int MAX_PAGE_BYTES = 8192;

    private final Listener listener;
    private String uri;
    private int failureCode;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    /** Null on a failure, whose code is left in failureCode. */
    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        uri = params[0];
        String page;
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection)pageUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast v1 answers 7.html only to a browser; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A server that answers but not with 200 counts as not Shoutcast, not as a connection
            // error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                failureCode = ERROR_NOT_SHOUTCAST;
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                // The size is checked before each read, so up to 1023 bytes past the limit may be
                // kept: at 8191 bytes one more read can bring it to 9215.
                while (bytes.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                page = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            failureCode = ERROR_CONNECTION;
            return null;
        } finally {
            // Runs on every path, including the early return for a non-200 answer.
            if (connection != null) connection.disconnect();
        }
        ShoutcastInfo info = ShoutcastInfo.parse(page);
        if (info == null) {
            failureCode = ERROR_NOT_SHOUTCAST;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // A cancelled AsyncTask never reaches onPostExecute, so a cancelled task calls neither
        // listener method.
        if (info != null) {
            listener.onTrackInfo(info);
        } else {
            listener.onFailure(uri, failureCode);
            listener.onTrackInfo(ShoutcastInfo.empty());
        }
    }
}
