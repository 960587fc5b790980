// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService, which no served firebase-iid holds.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that calls onTokenRefresh when it is started with the token-refresh intent
 * (com.google.firebase.INSTANCE_ID_EVENT), then stops.
 */
public class FirebaseInstanceIdService extends Service {

    public static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";

    /**
     * Called when the instance token is issued or rotated; read it with FirebaseInstanceId.getToken().
     */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction()))
            onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
