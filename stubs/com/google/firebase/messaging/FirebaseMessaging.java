// Stand-in for Firebase Cloud Messaging (which needs Google's servers): the token is made on the
// device; as in FCM, requests fail with SERVICE_NOT_AVAILABLE without a connected network.
package com.google.firebase.messaging;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final FirebaseApp app = FirebaseApp.getInstance();
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null || instance.app != FirebaseApp.getInstance()) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        return complete(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        // The topic is ignored; any name succeeds while connected.
        return complete(null);
    }

    private <T> Task<T> complete(T result) {
        NetworkInfo network = app.getApplicationContext().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        return network != null && network.isConnected()
            ? new Task<>(result, null)
            : new Task<>(null, new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
