package com.dalretia.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dalretia.nativeapi.storage.Storage;
import com.dalretia.utility.Constants;

/**
 * Keeps the FCM token in Storage under Constants.KEY_MESSAGE_TOKEN, where Device reads it as msgToken.
 */
public class PFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = PFirebaseInstanceIDService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        getToken();
    }

    public static String getToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "FCM token: " + token);

        if (token != null) {
            Storage.saveCustomObject(Constants.KEY_MESSAGE_TOKEN, token);
        }
        return token;
    }
}
