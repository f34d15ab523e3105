package com.pelvario.chandranandini.serialindia;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's statistics from its server's SHOUTcast v1 status page
 * (scheme://host:port/7.html, body "current,status,peak,max,unique,bitrate,song title").
 * execute(streamUrl); the callback gets the StreamInfo, or onItemError(streamUrl, code) and then
 * StreamInfo.empty().
 */
public class StreamInfoTask extends TrackInfoLoader<String, StreamInfo> {
    /** No status page (the server answered with an error, e.g. 404). */
    static final int NO_STATUS_PAGE = -1;
    /** Network error. */
    static final int NETWORK_ERROR = -2;
    /** The page is not in the status format. */
    static final int BAD_FORMAT = -3;

    // A SHOUTcast server sends the status page instead of the stream only to a browser.
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    private static final int TIMEOUT_MS = 15000;
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final AudioSource.ItemCallback callback;
    private String url;
    private int errorCode;

    public StreamInfoTask(AudioSource.ItemCallback cb) {
        callback = cb;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = NO_STATUS_PAGE;
                return null;
            }
            StreamInfo info = parse(Playlist.PlaylistExpander.read(connection.getInputStream()));
            if (info == null) {
                errorCode = BAD_FORMAT;
            }
            return info;
        } catch (IOException e) {
            errorCode = NETWORK_ERROR;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            callback.onItemError(url, errorCode);
            callback.onLoaded(StreamInfo.empty());
        } else {
            callback.onLoaded(info);
        }
    }

    /** The statistics in the page's body, or null when it is not in the status format. */
    private static StreamInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The song title may itself hold commas, so it takes the rest of the body.
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo(fields[6].trim());
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return info;
    }
}
