/*
 * Extends MetadataTask with two methods. fetch requests the status page and parses it, and deliver
 * passes the result, or its absence, to the listener.
 */
package com.mivorio.dev872461.app995822;

import android.net.Uri;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream's Shoutcast server: the 7.html page at the server's root,
 * whose body is "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,
 * song title".
 */
public class ShoutcastInfoTask extends MetadataTask<String, ShoutcastInfo> {
    private static final int TIMEOUT_MS = 15000;

    private final ShoutcastInfoListener listener;

    public ShoutcastInfoTask(ShoutcastInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo fetch(String streamUri) throws Exception {
        Uri stream = Uri.parse(streamUri);
        // Only the stream's scheme and authority are kept: a stream on h:8000 with path
        // /;stream.mp3 leads to h:8000/7.html over the same scheme.
        URL url = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        // Connect and read each give up after 15 seconds.
        connection.setReadTimeout(TIMEOUT_MS);
        // The server answers players with the stream itself and browsers with the page.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 answer yields null, which deliver reports as a failure.
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            for (int count; (count = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, count);
            }
            in.close();
            // The page is decoded as ISO-8859-1, its tags are stripped, and it is split into at
            // most seven fields, so commas in the song title stay in it. For example,
            // 5,1,9,100,4,128,Blue &amp; Green gives six numbers and a title that fromHtml turns
            // into Blue & Green. Fewer fields, or a non-number, throws out of fetch.
            String[] fields = page.toString("ISO-8859-1").replaceAll("<[^>]*>", "").trim().split(",", 7);
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    Html.fromHtml(fields[6]).toString().trim());
        } finally {
            // Runs on every path, including the early null return and a parse failure.
            connection.disconnect();
        }
    }

    @Override
    protected void deliver(ShoutcastInfo info) {
        // Null means no status was read; any other value is passed on.
        if (info != null) {
            listener.onShoutcastInfoReceived(info);
        } else {
            listener.onShoutcastInfoFailed();
        }
    }
}
