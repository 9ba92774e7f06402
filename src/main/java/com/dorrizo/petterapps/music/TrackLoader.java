package com.dorrizo.petterapps.music;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the start of a track, from its URL or a file: URL of its cached copy, and hands its ID3v2
 * tag to the listener. Blocking: the caller runs it off the main thread.
 */
final class TrackLoader {

    interface TrackInfoListener {
        void onTrackData(TrackData trackData);

        /**
         * @param errorCode the HTTP status of a failed request, or -1 when the audio could not be
         *                  read
         */
        void onError(String error, int errorCode);
    }

    private final String url;
    private final TrackInfoListener listener;

    TrackLoader(String url, TrackInfoListener listener) {
        this.url = url;
        this.listener = listener;
    }

    /**
     * @return false when the audio could not be read; the listener has had onError then
     */
    boolean load() {
        try {
            URLConnection connection = new URL(url).openConnection();
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                if (http.getResponseCode() >= 400) {
                    listener.onError(http.getResponseMessage(), http.getResponseCode());
                    http.disconnect();
                    return false;
                }
            }
            try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
                byte[] header = new byte[10];
                in.readFully(header);
                byte[] tag = null;
                if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
                    // the tag size is a synchsafe integer: 7 bits a byte
                    int size = (header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14
                            | (header[8] & 0x7f) << 7 | (header[9] & 0x7f);
                    tag = new byte[10 + size];
                    System.arraycopy(header, 0, tag, 0, 10);
                    in.readFully(tag, 10, size);
                }
                listener.onTrackData(new TrackData(tag));
            }
            return true;
        } catch (IOException e) {
            listener.onError(String.valueOf(e.getMessage()), -1);
            return false;
        }
    }
}
