/*
 * Receives SMS Retriever broadcasts and passes either a six-digit code found in the message or a
 * timeout to the one listener set through setListener. If no listener is set, every broadcast is
 * dropped.
 */
package com.brirotro.edu.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MySMSBroadcastReceiver extends BroadcastReceiver {

    /**
     * The value returned by onCodeReceived is never read by onReceive.
     */
    public interface SmsCodeListener {
        String onCodeReceived(String code);

        void onTimeout();
    }

    private SmsCodeListener listener;

    public void setListener(SmsCodeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
            String message;

            // Status codes other than SUCCESS and TIMEOUT match no case, so no callback is made.
            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    // Get SMS message contents
                    message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    // find() takes the first run of six consecutive digits. In a message holding
                    // 123456789 it matches 123456, so a longer number is cut down rather than
                    // rejected.
                    Pattern regex = Pattern.compile("\\d{6}");
                    // Extract verification code
                    Matcher matcher = regex.matcher(message);
                    if (this.listener != null && matcher.find()) {
                        this.listener.onCodeReceived(matcher.group(0));
                    }
                    break;
                case CommonStatusCodes.TIMEOUT:
                    if (this.listener != null) {
                        this.listener.onTimeout();
                    }
                    break;
            }
        }
    }
}
