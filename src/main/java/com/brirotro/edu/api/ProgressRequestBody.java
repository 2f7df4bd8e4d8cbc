/*
 * Streams a file as an OkHttp request body in 2048-byte chunks and reports upload progress to a
 * listener on the main thread as a whole percentage. contentLength gives the file size so the
 * request can declare it. writeTo posts one ProgressRunnable per chunk through a main-looper
 * Handler.
 */
package com.brirotro.edu.api;

import android.os.Handler;
import android.os.Looper;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ProgressRequestBody extends RequestBody {
    private File file;
    private ProgressListener listener;
    private MediaType contentType;

    public interface ProgressListener {
        void onProgress(int percentage);
    }

    public ProgressRequestBody(File file, ProgressListener listener, MediaType contentType) {
        this.file = file;
        this.listener = listener;
        this.contentType = contentType;
    }

    @Override
    public MediaType contentType() {
        return this.contentType;
    }

    @Override
    public long contentLength() throws IOException {
        return this.file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long length = file.length();
        byte[] buffer = new byte[2048];
        FileInputStream in = new FileInputStream(file);
        long uploaded = 0;

        try {
            Handler handler = new Handler(Looper.getMainLooper());
            int read;
            while ((read = in.read(buffer)) != -1) {
                // update progress on UI thread
                handler.post(new ProgressRunnable(uploaded, length));

                uploaded += read;
                sink.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
    }

    private class ProgressRunnable implements Runnable {
        private long bytesWritten;
        private long totalBytes;

        public ProgressRunnable(long bytesWritten, long totalBytes) {
            this.bytesWritten = bytesWritten;
            this.totalBytes = totalBytes;
        }

        @Override
        public void run() {
            // Multiplying before dividing keeps the precision in long arithmetic: 2048 of 4096
            // gives 204800 / 4096 = 50.
            listener.onProgress((int) (100 * bytesWritten / totalBytes));
        }
    }
}
