// Stand-in for Firebase Cloud Messaging (Google's push host can't be had here): the service base class.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's service (Google's push host cannot be had here). The
 * host hands a push to the app by calling onMessageReceived, and a token by onNewToken.
 */
public abstract class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
