/*
 * Collects an email address. update() stores a prefilled value that the view shows. Next checks
 * the typed text against a regex before handing it to the hosting activity, and invalid input
 * raises a dialog instead. Back goes straight to the activity. The activity must implement
 * OnApModeEmailEventListener, and the cast in onAttach enforces this.
 */
package com.dalretia.apmode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dalretia.prota.R;

public class ApModeEmailFragment extends Fragment {

    // Interface
    public interface OnApModeEmailEventListener {
        public void onSelectedEmailNext(String email);
        public void onSelectedEmailBack();
    }
    private OnApModeEmailEventListener callback;

    // View
    private View parentView;
    private EditText emailInput;
    private Button nextButton;
    private ImageButton backButton;

    // Email
    private String emailText;

    public ApModeEmailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_ap_mode_email, container, false);

        // Email
        emailInput = (EditText)parentView.findViewById(R.id.editTextApModeEmailInput);
        nextButton = (Button)parentView.findViewById(R.id.buttonApModeEmailNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSelectedNext();
            }
        });
        backButton = (ImageButton)parentView.findViewById(R.id.imageButtonApModeEmailBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onSelectedEmailBack();
            }
        });

        // Applies a value given to update() before the view existed.
        updateView();
        return parentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (OnApModeEmailEventListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnApModeEmailEventListener");
        }
    }

    public void update(String email) {
        // Null becomes empty, so updateView still writes to the field and clears any old text.
        emailText = (email == null) ? "" : email;
        updateView();
    }

    private void handleSelectedNext() {
        // Reads the field rather than emailText, so the user's edits are what get validated and
        // sent.
        String email = emailInput.getText().toString();
        if(ApModeEmailFragment.this.isValidEmail(email)) {
            callback.onSelectedEmailNext(email);
        } else {
            popupErrorMessage();
        }
    }

    private void updateView() {
        if(isAdded()) {
            // The emailInput check covers update() being called before onCreateView has run;
            // emailText is kept for that later render.
            if (emailText != null && emailInput != null) {
                emailInput.setText(emailText);
            }
        }
    }

    private boolean isValidEmail(String email) {
        boolean isValid = false;
        if(email != null) {
            String EMAIL_REGEX = "^([\\w-]+(?:\\.[\\w-]+)*)@((?:[\\w-]+\\.)*\\w[\\w-]{0,66})\\.([a-zA-Z]{2,6}(?:\\.[a-zA-Z]{2})?)$";
            isValid = email.matches(EMAIL_REGEX);
        }
        return isValid;
    }

    private void popupErrorMessage() {
        // The message comes from a string resource, and the single OK button only dismisses the
        // dialog, leaving the field as typed.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which)
            {
                dialog.dismiss();
            }
        });
        alert.setMessage(getResources().getString(R.string.ap_mode_email_error_desc));
        alert.show();
    }
}
