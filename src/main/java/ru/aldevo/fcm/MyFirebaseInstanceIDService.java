/*
 * Registers a refreshed Firebase instance ID token with the server by starting a
 * RegisterDeviceTask from the token-refresh callback. It does this only when AppUtils.getAccount
 * returns a non-empty account; otherwise the new token is logged and nothing is sent.
 */
package ru.aldevo.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import ru.aldevo.sync.RegisterDeviceTask;
import ru.aldevo.util.AppUtils;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);
        sendTokenToServer(refreshedToken);
    }

    private void sendTokenToServer(String token) {
        if (!AppUtils.getAccount(this).equals(""))
            new RegisterDeviceTask(this, token).execute();
    }
}
