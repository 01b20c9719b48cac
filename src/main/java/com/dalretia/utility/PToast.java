/*
 * Shows a long toast from any thread by posting it to the main looper via ThreadHelper, with the
 * shared application as context.
 */
package com.dalretia.utility;

import android.widget.Toast;

import com.dalretia.ProtaApplication;

public class PToast {

    public static void toast(final String message) {
        ThreadHelper.runOnMain(new ThreadHelper.CodeBlock() {
            @Override
            public void run() {
                Toast.makeText(ProtaApplication.getSharedInstance(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
