/*
 * Each request intent is handled in turn on the IntentService's single worker thread. It is
 * checked against the set of cancelled URIs, fetched with HttpURLConnection, and each step is
 * announced by a broadcast built from the request's own extras. A CANCEL intent acts twice:
 * onStartCommand marks its URI on the main thread as soon as it arrives, so a running download
 * sees the mark between reads. The same intent later reaches onHandleIntent in queue order.
 * answer, broadcast and error build and send every reply.
 */
package com.quatenix.hayati;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP or HTTPS to TO_PATH, one download at a time. Reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras
 * back. A failed or cancelled download leaves no partial file.
 */
public class FileDownloader extends IntentService {

    /**
     * A reply's action is this prefix followed by the outcome word, such as DOWNLOADED or
     * PROGRESS.
     */
    private static final String BROADCAST = "com.quatenix.hayati.FileDownloader.broadcast.";

    /**
     * URIs to cancel, set on the main thread in onStartCommand. The CANCEL intent, queued behind
     * the downloads it is meant for, clears its URI when it is handled.
     */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Marking here rather than in onHandleIntent lets a cancel reach a download that is
        // running now, not only the ones queued behind it.
        if ((intent != null) && "com.quatenix.hayati.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.quatenix.hayati.extra.FROM_URI");
            if (uri != null)
                cancelledUris.add(uri);
        }
        // The super call queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;
        final String uri = intent.getStringExtra("com.quatenix.hayati.extra.FROM_URI");
        if ("com.quatenix.hayati.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // This clears a mark that no download consumed, so a later request for the same URI is
            // not cancelled by it.
            cancelledUris.remove(uri);
            return;
        }
        final File file = new File(intent.getStringExtra("com.quatenix.hayati.extra.TO_PATH"));
        // A URI cancelled while its request waited in the queue is reported CANCELLED without
        // connecting. remove both tests for the mark and consumes it.
        if (cancelledUris.remove(uri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.quatenix.hayati.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any status of 400 or more fails. For example, a 404 yields an ERROR whose message
            // starts with HTTP 404 and the server's reason.
            if (code >= 400) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.quatenix.hayati.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, trimmed and lower-cased, so
            // entries in the refused list match only when written in lower case.
            if ((type != null) && (refused != null) && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                error(intent, "Refused content type " + type + ": " + uri);
                return;
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                // The loop ends when read returns zero or less; -1 marks the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // The check runs once per buffer of up to 65536 bytes, so a cancel takes
                    // effect at the next read. The stream is closed before the partial file is
                    // deleted.
                    if (cancelledUris.remove(uri)) {
                        out.close();
                        file.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // A PROGRESS broadcast follows every buffer with the running total. For full
                    // buffers that is 65536, then 131072.
                    Intent progress = answer(intent, "PROGRESS");
                    progress.putExtra("com.quatenix.hayati.extra.PROGRESS_BYTES", bytes);
                    progress.putExtra("com.quatenix.hayati.extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // This removes whatever was written before the failure. The ERROR message carries the
            // exception's text and the URI.
            file.delete();
            error(intent, "I/O error " + e + ": " + uri);
        } finally {
            // The connection is released on every way out of the try, including the early returns
            // for a bad status or a refused type.
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent answer(final Intent request, final String what) {
        Intent answer = new Intent(BROADCAST + what);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so a listener can match a reply on FROM_URI or
        // any other extra it sent.
        answer.putExtras(request);
        return (answer);
    }

    private void broadcast(final Intent request, final String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer(request, what));
    }

    private void error(final Intent request, final String message) {
        Intent answer = answer(request, "ERROR");
        answer.putExtra("com.quatenix.hayati.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
