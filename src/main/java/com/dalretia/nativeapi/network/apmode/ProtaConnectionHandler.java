package com.dalretia.nativeapi.network.apmode;

import android.os.Handler;
import android.util.Log;

import com.dalretia.ProtaApplication;
import com.dalretia.events.ResultCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Retrieves the id of a connected prota over a socket
 */
public class ProtaConnectionHandler {
    static String TAG = ProtaConnectionHandler.class.getSimpleName();
    static Handler mainThreadHandler = new Handler(ProtaApplication.getSharedInstance().getMainLooper());

    public static void getProtaId(final ResultCallback<String, String> callback) {
        Log.d(TAG, "Try to get prota id.");
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Log.i(TAG, "Try to connect socket to prota to get its ID");
                final String value = retrieveProtaIdFromSocket();
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (value != null)
                            callback.success(value);
                        else
                            callback.error("Failed to get prota id");
                    }
                });
            }
        });
        thread.start();
    }

    public static String retrieveProtaIdFromSocket() {
        String protaId = null;
        try {
            Socket protaSocket = new Socket("prota.local", 20003);
            BufferedReader protaBufferedReader = new BufferedReader(new InputStreamReader(protaSocket.getInputStream()));
            protaId = protaBufferedReader.readLine();
            Log.d(TAG, "Got prota id from prota: " + protaId);
            protaBufferedReader.close();
            protaSocket.close();
        } catch (Exception e) {
            Log.w(TAG, "Failed to get prota id. " + e.getMessage());
        }
        return protaId;
    }
}
