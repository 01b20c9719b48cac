/*
 * Shows a help screen of up to three steps whose button visibility and wording depend on a context
 * map passed to update. onAttach binds the host activity as the listener. onCreateView inflates
 * the views, loads the step strings and applies the current state. update stores the button flags
 * and selected type, then calls updateView, which sets button visibility and calls showGuide to
 * pick one of two step layouts.
 */
package com.dalretia.apmode;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.dalretia.prota.R;
import com.dalretia.utility.Constants;

import java.util.HashMap;

public class ApModeGuideFragment extends Fragment {

    /**
     * Bound in onAttach; the button handlers call it with no null check, so taps need the fragment
     * to have been attached.
     */
    private OnApModeGuideEventListener callback;
    private View parentView;
    private String selectedProtaType;

    private Button closeButton;
    private ImageButton backButton;
    private TextView step1NumberView;
    private TextView step1TextView;
    private TextView step2NumberView;
    private TextView step2TextView;
    private TextView step3NumberView;
    private TextView step3TextView;
    SubsamplingScaleImageView imageViewApModeGuide;

    private String step1Text;
    private String step2Text;
    private String step3Text;

    /**
     * Both flags start false, so until update supplies a context updateView hides both buttons;
     * update itself treats a missing key as true.
     */
    private boolean isCloseButtonEnable;
    private boolean isBackButtonEnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        parentView = inflater.inflate(R.layout.fragment_ap_mode_guide, container, false);
        imageViewApModeGuide = (SubsamplingScaleImageView) parentView.findViewById(R.id.imageViewApModeGuide);
        imageViewApModeGuide.setImage(ImageSource.resource(R.drawable.am_network_list));
        step1NumberView = (TextView) parentView.findViewById(R.id.ApModeGuideStep1Number);
        step1TextView = (TextView) parentView.findViewById(R.id.ApModeGuideStep1Text);
        step2NumberView = (TextView) parentView.findViewById(R.id.ApModeGuideStep2Number);
        step2TextView = (TextView) parentView.findViewById(R.id.ApModeGuideStep2Text);
        step3NumberView = (TextView) parentView.findViewById(R.id.ApModeGuideStep3Number);
        step3TextView = (TextView) parentView.findViewById(R.id.ApModeGuideStep3Text);
        backButton = (ImageButton) parentView.findViewById(R.id.imageButtonApModeGuideBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onSelectedGuideBack();
            }
        });
        closeButton = (Button) parentView.findViewById(R.id.buttonApModeGuideClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onSelectedGuideClose();
            }
        });

        // getText returns a CharSequence, so these casts hold only while the string resources
        // carry no styling.
        step1Text = (String) getResources().getText(R.string.ap_mode_guide_step1);
        step2Text = (String) getResources().getText(R.string.ap_mode_guide_step2);
        step3Text = (String) getResources().getText(R.string.ap_mode_guide_step3);

        // Applies any state from an update call made before the view existed; with no earlier
        // update both buttons are hidden and the three-step guide is shown.
        updateView();

        return parentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that doesn't implement the listener fails here at attach time rather than at the
        // first button tap.
        try {
            callback = (OnApModeGuideEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnApModeEmailEventListener");
        }
    }

    /**
     * A null context changes nothing. Flags are unboxed, so a present key with a non-Boolean value
     * throws ClassCastException and one mapped to null throws NullPointerException. Example: a map
     * holding only isBackButtonEnable=false hides back, shows close and leaves selectedProtaType
     * null, which selects the three-step guide.
     */
    public void update(HashMap<String, Object> context) {

        if (context != null) {

            if (context.containsKey("isCloseButtonEnable")) {
                isCloseButtonEnable = (boolean) context.get("isCloseButtonEnable");
            } else {
                isCloseButtonEnable = true;
            }

            if (context.containsKey("isBackButtonEnable")) {
                isBackButtonEnable = (boolean) context.get("isBackButtonEnable");
            } else {
                isBackButtonEnable = true;
            }

            selectedProtaType = (String) context.get("selectedProtaType");

            updateView();
        }
    }

    public void updateView() {

        // Does nothing while detached; the null checks cover calls made before onCreateView has
        // found the buttons.
        if (isAdded()) {
            if (closeButton != null) {
                if (isCloseButtonEnable) {
                    closeButton.setVisibility(View.VISIBLE);
                } else {
                    closeButton.setVisibility(View.GONE);
                }
            }

            if (backButton != null) {
                if (isBackButtonEnable) {
                    backButton.setVisibility(View.VISIBLE);
                } else {
                    backButton.setVisibility(View.GONE);
                }
            }

            showGuide();
        }
    }

    private void showGuide() {

        // Only an exact match with Constants.AP_MODE_PROTA_TYPE_PI picks the shortened guide; null
        // or any other value gives the three-step one.
        if (selectedProtaType != null && selectedProtaType.equals(Constants.AP_MODE_PROTA_TYPE_PI)) {
            showProtaPiGuide();
        } else {
            showProtaSGuide();
        }
    }

    private void showProtaSGuide() {

        // The view changes are posted to the main looper, so they run in a later main-thread
        // message whichever thread called update.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                step1TextView.setText(step1Text);
                step2TextView.setText(step2Text);

                step3TextView.setText(step3Text);
                // Row three is made visible explicitly because an earlier Pi guide may have hidden
                // it.
                step3TextView.setVisibility(View.VISIBLE);
                step3NumberView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showProtaPiGuide() {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The Pi guide drops the first step: the second and third texts move up into rows
                // one and two, and row three is hidden along with its number.
                step1TextView.setText(step2Text);
                step2TextView.setText(step3Text);

                step3TextView.setVisibility(View.GONE);
                step3NumberView.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Implemented by the host activity; each method matches one of the fragment's two buttons.
     */
    public interface OnApModeGuideEventListener {
        void onSelectedGuideClose();
        void onSelectedGuideBack();
    }
}
