/*
 * Stand-in for DatabaseReference (com.google.firebase.database, Firebase Realtime Database, not
 * served by any registry here, and its server can't be had): a location in the database that the
 * API stand-in serves, read as JSON from <edu.api.host>/firebase/<path>.json, the host setting the
 * app's API calls use. While a value listener is added, the location is read again every second off
 * the main thread, and onDataChange gets the first value and each changed one on the main thread;
 * a read that the server refuses ends the listener through onCancelled, a failed one is tried again.
 * removeEventListener stops it; goOffline stops every read until goOnline.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DatabaseReference {

    static final long POLL_MILLIS = 1000;
    private static final List<Poll> polls = new ArrayList<>();
    private static final ExecutorService reads = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "database-reads");
        thread.setDaemon(true);
        return thread;
    });
    private static boolean online = true;

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Poll poll = new Poll(path, listener);
        polls.add(poll);
        poll.handler.post(poll);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        for (Poll poll : new ArrayList<>(polls)) {
            if (poll.listener == listener && poll.path.equals(path)) {
                poll.stop();
            }
        }
    }

    public static void goOffline() {
        online = false;
    }

    public static void goOnline() {
        online = true;
        for (Poll poll : polls) {
            poll.handler.removeCallbacks(poll);
            poll.handler.post(poll);
        }
    }

    /** The value at the path as JSON text; a DatabaseError where the server refuses it. */
    static Object read(String path) throws IOException {
        String host = System.getProperty("edu.api.host");
        if (host == null) {
            return new DatabaseError(-4, "No database host is set (edu.api.host)");
        }
        StringBuilder url = new StringBuilder(host.replaceAll("/+$", "")).append("/firebase");
        for (String segment : path.split("/")) {
            url.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url + ".json").openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return new DatabaseError(-3, "Read of " + path + " refused: HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    /** One added listener: reads its path, hands on what changed and reads again a second later. */
    private static final class Poll implements Runnable {
        final String path;
        final ValueEventListener listener;
        final Handler handler = new Handler(Looper.getMainLooper());
        boolean reading, delivered;
        String last;

        Poll(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (reading || !online || !polls.contains(this)) {
                return;
            }
            reading = true;
            reads.execute(() -> {
                Object value;
                try {
                    value = read(path);
                } catch (IOException e) {
                    value = null;
                }
                final Object result = value;
                handler.post(() -> deliver(result));
            });
        }

        void deliver(Object value) {
            reading = false;
            if (!online || !polls.contains(this)) {
                return;
            }
            if (value instanceof DatabaseError) {
                stop();
                listener.onCancelled((DatabaseError) value);
                return;
            }
            if (value != null && (!delivered || !value.equals(last))) {
                delivered = true;
                last = (String) value;
                listener.onDataChange(new DataSnapshot(last));
            }
            if (polls.contains(this)) {
                handler.removeCallbacks(this);
                handler.postDelayed(this, POLL_MILLIS);
            }
        }

        void stop() {
            polls.remove(this);
            handler.removeCallbacks(this);
        }
    }
}
