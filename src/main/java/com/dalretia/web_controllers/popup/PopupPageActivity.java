/*
 * Base activity for popup web pages. It sets the external-page layout and gives subclasses the
 * WebView through the protected webview field. Both the back key and onBackPressed lead to
 * closeOverlay. closeOverlay sets RESULT_OK on the parent activity if there is one, otherwise on
 * itself, logs a guide-close event only for InternalPageActivity, and finishes. openPopupUrl
 * starts ExternalPageActivity with the URL as its request extra.
 */
package com.dalretia.web_controllers.popup;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.dalretia.prota.R;
import com.dalretia.services.FirebaseLogger;
import com.dalretia.utility.Constants;

//////////////////////////////////////////////
///// This activity is for showing external page
//////////////////////////////////////////////
public class PopupPageActivity extends AppCompatActivity {

    private static final String TAG = "PopupPageActivity";
    protected WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_page);

        webview = (WebView) findViewById(R.id.externalWebView);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits this to the first key-down, so holding back does not call
        // onBackPressed again and again.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            Log.d(TAG, "onKeyDown Called");
            onBackPressed();

            // Returning true consumes the key, so the default back handling does not also run.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed Called");
        closeOverlay(null);
    }

    public void loadRequest(String url) {
        webview.loadUrl(url);
    }

    /**
     * The View parameter fits the signature of a click handler; every caller shown here passes
     * null.
     */
    public void closeOverlay(View view) {
        // An embedded activity has a parent, and in that case the result must be set on the
        // parent.
        if (this.getParent()==null) {
            setResult(RESULT_OK, null);
        } else {
            this.getParent().setResult(RESULT_OK, null);
        }

        if (this instanceof InternalPageActivity) {
            FirebaseLogger.getSharedInstance()
                    .logEvent(Constants.FIREBASE_EVENT_GUIDE_CLOSE, null);
        }

        finish();
    }

    public static void openPopupUrl(Context parent, String url) {
        // Always targets ExternalPageActivity; InternalPageActivity is never started from here.
        Intent intent = new Intent(parent, ExternalPageActivity.class);
        intent.putExtra("request", url);

        parent.startActivity(intent);
    }
}
