/*
 * Obtains a GCM registration token for the device and passes it, together with the logged-in
 * account's token and masterUid, to AppUtils.sendPushRegistration. The work runs on the
 * IntentService worker thread, one intent at a time.
 */
package com.brirotro.edu.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.database.SchoolDataAccess;
import com.brirotro.edu.utils.AppUtils;

public class PushGcmRegistrationService extends IntentService {

    String userId;
    String userEmail;

    private Context context;

    public PushGcmRegistrationService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        context = this;

        SchoolDataAccess dbHelper = new SchoolDataAccess(context);
        // userId receives the account's token and userEmail its masterUid. With no logged-in user,
        // both keep earlier values, initially null.
        UserAccount lastActiveAccount = dbHelper.getLoggedInUser();
        if (lastActiveAccount != null) {
            userId = lastActiveAccount.token;
            userEmail = lastActiveAccount.masterUid;
        }

        try {

            InstanceID instanceID = InstanceID.getInstance(this);
            String SENDER_ID = "YOUR_GCM_SENDER_ID";
            String FIREBASE_TOKEN = instanceID.getToken(SENDER_ID, "GCM", null);

            storeToken(FIREBASE_TOKEN);

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private void storeToken(String token) {
        AppUtils.sendPushRegistration(context, token, userEmail, userId);
    }
}
