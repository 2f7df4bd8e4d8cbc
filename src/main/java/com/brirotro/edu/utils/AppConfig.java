package com.brirotro.edu.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The app's login code: the 11-character hash of the package name and signing certificate that an
 * OTP SMS must end with for the SMS Retriever to hand it to this app (MySMSBroadcastReceiver).
 */
public class AppConfig {

    private static final String TAG = AppConfig.class.getSimpleName();
    private final Context context;

    public AppConfig(Context context) {
        this.context = context;
    }

    /**
     * The hash for the first signing certificate, or "" when the package shows no signature.
     */
    public String getLoginCode() {
        String packageName = context.getPackageName();
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            String appInfo = packageName + " " + signatures[0].toCharsString();
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] hash = Arrays.copyOfRange(messageDigest.digest(appInfo.getBytes(StandardCharsets.UTF_8)), 0, 9);
            String base64Hash = Base64.encodeToString(hash, Base64.NO_PADDING | Base64.NO_WRAP);
            return base64Hash.substring(0, 11);
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            Log.e(TAG, "Login code not available", e);
            return "";
        }
    }
}
