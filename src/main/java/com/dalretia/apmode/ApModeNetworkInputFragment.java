/*
 * Collects a Wi-Fi SSID and password, prefills them from update and reports the user's choice to
 * the host activity. update turns null inputs into empty strings and stores them. updateView then
 * copies the stored values into the fields once the fragment is added and its views exist.
 * onCreateView calls updateView again, so values given before the view existed still appear. A
 * watcher on the SSID field enables Next only while the field holds text. Next, Scan and Back each
 * forward to the listener bound in onAttach.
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

import com.dalretia.prota.R;
import com.dalretia.utility.Util;

public class ApModeNetworkInputFragment extends Fragment {

    private OnApModeNetworkInputEventListener callback;
    private View parentView;

    private EditText ssidInput;
    private EditText passwordInput;

    private Button nextButton;
    private Button scanButton;
    private ImageButton backButton;

    private String ssidText;
    private String passwordText;

    /**
     * The stored SSID goes through Util.decodeBase64String before it is shown. Next hands the
     * listener Util.encodeBase64String of the typed text. The password passes through unchanged
     * both ways.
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

    private void updateView() {

        if (isAdded()) {
            // The null checks cover calls made before onCreateView. Setting the SSID text also
            // fires the watcher, which updates Next.
            if (ssidInput != null && ssidText != null) {
                ssidInput.setText(Util.decodeBase64String(ssidText));
            }

            if (passwordInput != null && passwordText != null) {
                passwordInput.setText(passwordText);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_ap_mode_network_input, container, false);
        ssidInput = (EditText) parentView.findViewById(R.id.editTextApModeNetworkInputNetSsid);
        ssidInput.addTextChangedListener(new TextWatcher() {
                                             @Override
                                             public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                             }

                                             @Override
                                             public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                 // Runs on every edit, including setText from
                                                 // updateView, so Next's enabled state follows the
                                                 // field.
                                                 updateNextButtonState();
                                             }

                                             @Override
                                             public void afterTextChanged(Editable s) {

                                             }
                                         }
        );

        passwordInput = (EditText) parentView.findViewById(R.id.editTextApModeNetworkInputNetPassword);
        nextButton = (Button) parentView.findViewById(R.id.buttonApModeNetworkInputNetNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SSID is read from the field at tap time and encoded; the password is passed
                // as typed, and may be empty.
                callback.onSelectedNetworkInputNext(Util.encodeBase64String(ssidInput.getText().toString()), passwordInput.getText().toString());
            }
        });

        scanButton = (Button) parentView.findViewById(R.id.buttonApModeNetworkInputNetScan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onSelectedNetworkInputScan();
            }
        });
        backButton = (ImageButton) parentView.findViewById(R.id.imageButtonApModeNetworkInputBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSelectedNetworkInputBack();
            }
        });

        updateView();
        return parentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that doesn't implement the listener fails at attach time instead of at the first
        // button tap.
        try {
            callback = (OnApModeNetworkInputEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnApModeEmailEventListener");
        }
    }

    private void handleSelectedNext() {

        String ssid = ssidInput.getText().toString();
        String password = passwordInput.getText().toString();

        if (isValid(ssid)) {
            callback.onSelectedNetworkInputNext(ssid, password);
        } else {
            popupErrorMessage();
        }
    }

    private void handleSelectedBack() {
        callback.onSelectedNetworkInputBack();
    }

    private void clear() {
        ssidInput.setText("");
        passwordInput.setText("");
    }

    private void updateNextButtonState() {
        // Only length counts. Example: an empty field has length 0 and disables Next, while a
        // single character, even a space, enables it.
        if (ssidInput.length() > 0) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

    private void popupErrorMessage() {

        // getActivity must return the attached activity to serve as the dialog's context; the OK
        // button only dismisses the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.setMessage(getResources().getString(R.string.ap_mode_add_prota_wifi_ssid_error));
        alert.show();
    }

    private boolean isValid(String ssid) {

        // Any non-null, non-empty string passes, whitespace included.
        if (ssid != null && ssid.length() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Implemented by the host activity; onSelectedNetworkInputNext receives the SSID in the form
     * produced by Util.encodeBase64String.
     */
    public interface OnApModeNetworkInputEventListener {
        void onSelectedNetworkInputNext(String ssid, String password);
        void onSelectedNetworkInputScan();
        void onSelectedNetworkInputBack();
    }
}
