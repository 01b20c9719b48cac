/*
 * Shows the connection-failure screen: onCreateView inflates the layout, loads a failure picture
 * into a zoomable image view and wires one retry button. onAttach binds the hosting activity as
 * the listener that the button reports to. Because the cast in onAttach comes before any click, an
 * activity that does not implement OnApModeConnFailEventListener fails at attach time.
 */
package com.dalretia.apmode;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.dalretia.prota.R;

public class ApModeConnFailFragment extends Fragment {

    // Interface
    public interface OnApModeConnFailEventListener {
        public void onSelectedConnFailTryAgain();
    }
    private OnApModeConnFailEventListener callback;

    // View
    private View parentView;
    private Button tryButton;
    SubsamplingScaleImageView imageViewNetworkFail;

    public ApModeConnFailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_ap_mode_conn_fail, container, false);
        imageViewNetworkFail = (SubsamplingScaleImageView)parentView.findViewById(R.id.imageViewNetworkFail);
        imageViewNetworkFail.setImage(ImageSource.resource(R.drawable.am_network_fail));
        tryButton = (Button)parentView.findViewById(R.id.buttonApModeConnFailTry);
        tryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // callback is assigned in onAttach, which the fragment lifecycle runs before
                // onCreateView, so it is set by the time a click can arrive.
                callback.onSelectedConnFailTryAgain();
            }
        });
        return parentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (OnApModeConnFailEventListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnApModeEmailEventListener");
        }
    }

}
