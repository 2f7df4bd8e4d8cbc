/*
 * Tests the retry rule of ApiCallback using a Call that fails at once on every enqueue and returns
 * itself from clone. Any retry therefore re-enqueues the same object and increments its send
 * count. The recording callback calls the base onFailure first and then stores isRetrying, so each
 * entry shows what the base decided for that failure. A timeout is retried three times; an
 * IOException of another kind is reported at once.
 */
package com.brirotro.edu.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.ResponseBody;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ApiCallbackTest {

    /** A call that fails with the given error each time it is sent. */
    private static class FailingCall implements Call<ResponseBody> {
        final Throwable error;
        /**
         * Counts every enqueue, including those made by retries.
         */
        int sent;

        FailingCall(Throwable error) {
            this.error = error;
        }

        @Override
        public void enqueue(Callback<ResponseBody> callback) {
            sent++;
            // The failure is delivered synchronously, so any retry runs inside this same enqueue
            // call.
            callback.onFailure(this, error);
        }

        @Override
        public Call<ResponseBody> clone() {
            // Returning itself keeps every retry counted on this one object.
            return this;
        }

        @Override
        public Response<ResponseBody> execute() throws IOException {
            throw new IOException("not used");
        }

        @Override
        public boolean isExecuted() {
            return sent > 0;
        }

        @Override
        public void cancel() {
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public Request request() {
            return new Request.Builder().url("https://localhost/").build();
        }

        @Override
        public Timeout timeout() {
            return Timeout.NONE;
        }
    }

    /** Records, for each failure, whether the base callback was still retrying. */
    private static class RecordingCallback extends ApiCallback<ResponseBody> {
        final List<Boolean> retrying = new ArrayList<>();

        RecordingCallback() {
            super(null);
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            // The base handles the failure, and may retry, before isRetrying is read.
            super.onFailure(call, t);
            retrying.add(isRetrying());
        }
    }

    @Test
    public void retriesATimedOutCallAtMostThreeTimes() {
        FailingCall call = new FailingCall(new SocketTimeoutException());
        RecordingCallback callback = new RecordingCallback();
        call.enqueue(callback);

        // One send plus three retries gives four sends.
        assertEquals(4, call.sent);
        // Retries are sent from inside onFailure, so the fourth failure, which is not retried and
        // is the one the screen reports, is recorded first.
        assertEquals(4, callback.retrying.size());
        assertFalse(callback.retrying.get(0));
        assertTrue(callback.retrying.get(1) && callback.retrying.get(2) && callback.retrying.get(3));
    }

    @Test
    public void reportsOtherFailuresAtOnce() {
        FailingCall call = new FailingCall(new IOException("refused"));
        RecordingCallback callback = new RecordingCallback();
        call.enqueue(callback);

        // A refused connection is not a timeout, so it is sent once and never retried.
        assertEquals(1, call.sent);
        assertEquals(1, callback.retrying.size());
        assertFalse(callback.retrying.get(0));
    }
}
