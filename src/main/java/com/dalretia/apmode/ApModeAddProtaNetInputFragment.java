/*
 * Form page for typing a Wi-Fi name and password when adding a device. It fills its fields from
 * values given through update, enables Next only while the name field has text, and passes button
 * presses to the host activity, which onAttach requires to implement the listener. The ssid
 * travels base64-encoded: update expects an encoded name and decodes it for display, and Next
 * encodes the typed name before passing it on. Scan is shown only while the shared isConfigured
 * flag is false.
 */
package com.dalretia.apmode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dalretia.nativeapi.network.apmode.ApModeListener;
import com.dalretia.prota.R;
import com.dalretia.utility.Util;

public class ApModeAddProtaNetInputFragment extends Fragment {

    public static interface OnApModeAddProtaNetInputEventListener {
        public void onSelectedAddProtaNetInputBack();

        public void onSelectedAddProtaNetInputNext(String ssid, String password);

        public void onSelectedAddProtaNetInputScan();
    }

    private OnApModeAddProtaNetInputEventListener callback;

    private View parentView;
    private EditText ssidInput;
    private EditText passwordInput;
    private Button nextButton;
    private Button scanButton;
    private ImageButton backButton;

    /**
     * Values from update, kept until the view exists; ssidText holds the encoded name.
     */
    private String ssidText;
    private String passwordText;

    public ApModeAddProtaNetInputFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_ap_mode_add_prota_net_input, container, false);

        ssidInput = (EditText) parentView.findViewById(R.id.editTextApModeAddProtaNetSsid);
        // Runs on every edit, so the Next button tracks whether the name field is empty.
        ssidInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNextButtonState();
            }

            public void afterTextChanged(Editable s) {
            }
        });

        passwordInput = (EditText) parentView.findViewById(R.id.editTextApModeAddProtaNetPassword);

        nextButton = (Button) parentView.findViewById(R.id.buttonApModeAddProtaNetNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSelectedNext();
            }
        });

        scanButton = (Button) parentView.findViewById(R.id.buttonApModeAddProtaNetScan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSelectedScan();
            }
        });
        // Sets INVISIBLE here, but updateView below ends with showScanBtnIfCan, which uses GONE,
        // so a configured state ends up GONE after creation.
        if(ApModeListener.sharedInstance().isConfigured == false) {
            scanButton.setVisibility(View.VISIBLE);
        } else {
            scanButton.setVisibility(View.INVISIBLE);
        }

        backButton = (ImageButton) parentView.findViewById(R.id.imageButtonApModeAddProtaNetBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSelectedBack();
            }
        });

        updateView();

        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        showScanBtnIfCan();
    }

    /**
     * The null check covers calls from update before the view has been created.
     */
    void showScanBtnIfCan() {
        if(scanButton != null)
            if(ApModeListener.sharedInstance().isConfigured == false) {
                scanButton.setVisibility(View.VISIBLE);
            } else {
                scanButton.setVisibility(View.GONE);
            }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement the listener, or attaching throws
            // ClassCastException.
            callback = (OnApModeAddProtaNetInputEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnApModeEmailEventListener");
        }
    }

    /**
     * Nulls become empty strings; if the view is not built yet, updateView skips the fields and
     * onCreateView applies them later.
     */
    public void update(String ssid, String password) {
        if (password == null) {
            password = "";
        }
        if (ssid == null) {
            ssid = "";
        }

        ssidText = ssid;
        passwordText = password;
        updateView();
    }

    private void handleSelectedNext() {
        String ssid = ssidInput.getText().toString();
        String password = passwordInput.getText().toString();

        // Only an empty name is rejected, with an alert; the password may be empty.
        if (isValid(ssid)) {
            // The typed name is base64-encoded, while the password is passed exactly as typed.
            callback.onSelectedAddProtaNetInputNext(Util.encodeBase64String(ssid), password);
        } else {
            popupErrorMessage();
        }
    }

    private void handleSelectedScan() {
        callback.onSelectedAddProtaNetInputScan();
    }

    private void handleSelectedBack() {
        callback.onSelectedAddProtaNetInputBack();
    }

    private void updateNextButtonState() {
        // setText in updateView also fires the text watcher, so a prefilled name enables the
        // button.
        if (ssidInput.length() > 0) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

    private void updateView() {
        // Views are touched only once the fragment is attached; until then the stored values wait
        // for onCreateView to call this again.
        if (isAdded()) {
            if (ssidText != null && ssidInput != null) {
                ssidInput.setText(Util.decodeBase64String(ssidText));
            }

            if (passwordText != null && passwordInput != null) {
                passwordInput.setText(passwordText);
            }
        }

        showScanBtnIfCan();
    }

    private void popupErrorMessage() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.setMessage(getResources().getString(R.string.ap_mode_add_prota_wifi_ssid_error));
        alert.show();
    }

    /**
     * Checks only for a non-empty string; there are no length or character rules.
     */
    private boolean isValid(String ssid) {
        return (ssid != null && ssid.length() > 0);
    }
}
