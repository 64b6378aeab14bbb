/*
 * Stand-in for the FCM client's FirebaseMessagingService, which no registry here serves: an Android
 * service that the FCM client hands each push (onMessageReceived) and each new token (onNewToken).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Unlike the FCM client's class, this stub handles no incoming intents, so pushes arrive only
 * through direct calls.
 */
public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
