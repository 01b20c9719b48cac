/*
 * Shows the disconnected screen: a zoomable network-list picture and up to three numbered
 * instruction rows. update() stores the device type from a map and re-renders. The Pi type puts
 * the second and third instruction strings in rows one and two and hides row three; any other type
 * shows all three in order. onAttach binds the hosting activity as
 * OnApModeDisconnectedEventListener.
 */
package com.dalretia.apmode;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.dalretia.prota.R;
import com.dalretia.utility.Constants;

import java.util.HashMap;

public class ApModeDisconnectedFragment extends Fragment {

    // Interface
    public interface  OnApModeDisconnectedEventListener {
        public void onSelectedDisconnectedClose();
    }
    /**
     * Set in onAttach; the cast makes attachment fail for an activity that lacks the interface.
     */
    private OnApModeDisconnectedEventListener callback;

    // View
    private View parentView;
    private TextView step1NumberView;
    private TextView step1TextView;
    private TextView step2NumberView;
    private TextView step2TextView;
    private TextView step3NumberView;
    private TextView step3TextView;
    private SubsamplingScaleImageView imageViewApModeDisconn;

    // Data
    private String  selectedProtaType;
    private String  step1Text;
    private String  step2Text;
    private String  step3Text;

    public ApModeDisconnectedFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_ap_mode_disconnected, container, false);

        // Image
        imageViewApModeDisconn = (SubsamplingScaleImageView)parentView.findViewById(R.id.imageViewApModeDisconn);
        imageViewApModeDisconn.setImage(ImageSource.resource(R.drawable.am_network_list));

        // Step
        step1NumberView = (TextView)parentView.findViewById(R.id.ApModeDisconnStep1Number);
        step1TextView = (TextView)parentView.findViewById(R.id.ApModeDisconnStep1Text);
        step2NumberView = (TextView)parentView.findViewById(R.id.ApModeDisconnStep2Number);
        step2TextView = (TextView)parentView.findViewById(R.id.ApModeDisconnStep2Text);
        step3NumberView = (TextView)parentView.findViewById(R.id.ApModeDisconnStep3Number);
        step3TextView = (TextView)parentView.findViewById(R.id.ApModeDisconnStep3Text);
        // The three texts are read once here, so the guide methods can reorder them without going
        // back to resources.
        step1Text = (String)this.getResources().getText(R.string.ap_mode_disconnected_step1);
        step2Text = (String)this.getResources().getText(R.string.ap_mode_disconnected_step2);
        step3Text = (String)this.getResources().getText(R.string.ap_mode_disconnected_step3);

        // Renders with whatever type is stored; with none stored, the three-step layout is shown.
        updateView();
        return parentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (OnApModeDisconnectedEventListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnApModeEmailEventListener");
        }
    }

    public void update(HashMap<String, Object> context) {
        // A null map is ignored. A map without the key sets the type to null, which selects the
        // three-step layout.
        if(context != null) {
            selectedProtaType = (String)context.get("selectedProtaType");
            updateView();
        }
    }

    private void updateView() {
        // Nothing is drawn while detached; the type stays stored for the next render.
        if(isAdded()) showGuide();
    }

    private void showGuide() {
        if(selectedProtaType != null && selectedProtaType.equals(Constants.AP_MODE_PROTA_TYPE_PI)) {
            showProtaPiGuide();
        } else {
            showProtaSGuide();
        }
    }

    private void showProtaSGuide() {
        step1TextView.setText(step1Text);
        step2TextView.setText(step2Text);
        step3TextView.setText(step3Text);
        // Visibility is restored because an earlier Pi render may have hidden row three.
        step3TextView.setVisibility(View.VISIBLE);
        step3NumberView.setVisibility(View.VISIBLE);
    }

    private void showProtaPiGuide() {
        // Rows shift up by one: the step 1 string is not shown for this type, and row two holds
        // the step 3 string.
        step1TextView.setText(step2Text);
        step2TextView.setText(step3Text);
        step3TextView.setVisibility(View.GONE);
        step3NumberView.setVisibility(View.GONE);
    }
}
