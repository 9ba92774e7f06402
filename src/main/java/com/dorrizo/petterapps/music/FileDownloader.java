/*
 * Requests run one after another on the IntentService's single worker thread. A CANCEL is seen
 * twice. First, onStartCommand on the main thread flags its URI at once. Later, onHandleIntent
 * clears that flag once the queue reaches it. The download checks the flag after each read,
 * answers through broadcast, and deletes the partial file on cancel or I/O failure.
 */
package com.dorrizo.petterapps.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports through local
 * broadcasts that carry all the extras of the request: DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL for a URI stops its running or queued downloads.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.example.music.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.music.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.example.music.extra.FROM_URI";

    /**
     * URIs flagged by CANCEL on the main thread and read by the download loop on the worker
     * thread. The CANCEL intent itself is queued behind the downloads it stops, and clears its
     * flag when the worker reaches it.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The flag is set here because onHandleIntent would reach this CANCEL only after the
        // downloads queued before it had already finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this CANCEL has run by now, so clearing the flag lets
            // later requests for the same URI download normally.
            cancelledUris.remove(fromUri);
            return;
        }
        final File file = new File(intent.getStringExtra("com.example.music.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra("com.example.music.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any code outside 200 to 299 ends with an ERROR
            // such as "HTTP 404 Not Found".
            final int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.music.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, trimmed and lower-cased, so "Audio/MPEG; charset=x"
            // is checked as "audio/mpeg"; list entries must be lower case to match.
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type " + contentType);
                return;
            }
            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES may be -1.
            final long totalBytes = connection.getContentLength();
            broadcast(new Intent(BROADCAST_PREFIX + "DOWNLOADING"), intent);
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                long progressBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so the bytes of that read are
                    // dropped and a cancel takes effect within one buffer of at most 8192 bytes.
                    if (cancelledUris.contains(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // One PROGRESS per read with the running total: reads of 8192, 8192 and 100
                    // bytes report 8192, 16384 and 16484.
                    broadcast(new Intent(BROADCAST_PREFIX + "PROGRESS")
                            .putExtra("com.example.music.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.example.music.extra.TOTAL_BYTES", totalBytes), intent);
                }
            }
            if (cancelled) {
                // Removes the partly written file so nothing incomplete stays at TO_PATH.
                file.delete();
                broadcast(new Intent(BROADCAST_PREFIX + "CANCELLED"), intent);
            } else {
                broadcast(new Intent(BROADCAST_PREFIX + "DOWNLOADED"), intent);
            }
        } catch (IOException e) {
            // Covers failures while connecting, reading or opening and writing the output file;
            // deleting a file that was never created just returns false.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            // Runs on every path, including the early ERROR returns, so each connection is
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String errorMessage) {
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra("com.example.music.extra.ERROR_MESSAGE", errorMessage), request);
    }

    /**
     * Sends answer with the extras of the request added.
     */
    private void broadcast(Intent answer, Intent request) {
        // The request's extras go in last and replace any answer extras of the same name;
        // receivers get FROM_URI, TO_PATH and the rest back to match each answer to its request.
        answer.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
