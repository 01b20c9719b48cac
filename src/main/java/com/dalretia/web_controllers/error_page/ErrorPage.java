/*
 * A RelativeLayout that inflates an error layout into itself and switches between two error
 * states. Each make method swaps the background image and rebinds the single recheck button. In
 * the no-internet state a tap goes to the listener the caller passes in; in the host-unreachable
 * state a tap opens a fixed web page through an ACTION_VIEW intent. Both make methods rely on the
 * background and recheck views that initView looks up, so every constructor calls initView first.
 */
package com.dalretia.web_controllers.error_page;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalretia.prota.R;

///
/// error page controller
///
public class ErrorPage extends RelativeLayout {
    ImageView background;
    ImageButton recheck;
    ErrorPageListener listener = null;

    public ErrorPage(Context context) {
        super(context);
        initView();
    }

    public ErrorPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // attachToRoot is true, so the inflated views become children of this layout and
        // findViewById on this can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_error, this, true);
        background = (ImageView)findViewById(R.id.imageView_errorPage_background);
        recheck = (ImageButton)findViewById(R.id.button_errorPage_recheck);
    }

    public void makeNoInternetPage(final ErrorPageListener listener) {
        this.listener = listener;
        background.setImageDrawable(getResources().getDrawable(R.drawable.no_internet_template));
        // A view holds one click listener, so this replaces whatever an earlier make call
        // installed.
        recheck.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRecheckClicked();
            }
        });
    }


    public void makeHostUnreachablePage() {
        background.setImageDrawable(getResources().getDrawable(R.drawable.no_host_template));
        // Overwrites the no-internet handler when the page switches state, so a tap no longer
        // reaches the recheck listener.
        recheck.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent leaves the app and hands the address to whichever activity handles
                // ACTION_VIEW, usually a browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://info.vendor.example"));
                ErrorPage.this.getContext().startActivity(browserIntent);
            }
        });
    }

    public interface ErrorPageListener {
        public void onRecheckClicked();
    }
}
