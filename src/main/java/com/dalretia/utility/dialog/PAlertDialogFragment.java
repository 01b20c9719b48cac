/*
 * Shows a titled yes/no alert built from its argument bundle and forwards each button press to a
 * listener kept in a field. showDialog packs the title and message into the arguments, attaches
 * the listener, marks the fragment retained and shows it. onCreateDialog reads the bundle back, so
 * the dialog can be rebuilt from it whenever the view is recreated. The listener is not in the
 * bundle, so retention is what carries it across activity recreation, and onDestroyView keeps that
 * recreation from dismissing the fragment.
 */
package com.dalretia.utility.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dalretia.prota.R;

/**
 * A two-button (yes / no) alert dialog that reports the chosen button to its listener.
 */
public class PAlertDialogFragment extends DialogFragment {
    private static final String TAG = PAlertDialogFragment.class.getSimpleName();
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    public interface PAlertDialogListener {
        void onPositiveClick(DialogFragment dialog);

        void onNegativeClick(DialogFragment dialog);
    }

    private PAlertDialogListener listener;

    /**
     * The listener may be null; the buttons then only close the dialog.
     */
    public static PAlertDialogFragment showDialog(Activity activity, String title, String message, PAlertDialogListener listener) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);

        PAlertDialogFragment dialogFragment = new PAlertDialogFragment();
        dialogFragment.setArguments(args);
        dialogFragment.listener = listener;
        dialogFragment.setRetainInstance(true); // keeps the listener when the activity is recreated
        dialogFragment.show(activity.getFragmentManager(), TAG);

        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Title and message come from the arguments rather than fields, so a rebuilt dialog shows
        // the same text.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onPositiveClick(PAlertDialogFragment.this);
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onNegativeClick(PAlertDialogFragment.this);
                        }
                    }
                })
                .create();
    }

    @Override
    public void onDestroyView() {
        // the activity is recreated: only the dialog goes, the retained fragment makes a new one
        if (getDialog() != null && getRetainInstance()) {
            // With the dismiss message cleared, tearing the dialog down with the view sends no
            // dismiss, so the retained fragment is not removed.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
