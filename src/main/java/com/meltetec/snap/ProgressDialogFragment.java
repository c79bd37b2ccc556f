/*
 * Shows a spinning progress dialog whose message is a string resource id that newInstance stores
 * in the fragment arguments and onCreateDialog reads back each time the dialog is built, including
 * after re-creation.
 */
package com.meltetec.snap;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * An indeterminate progress dialog that the user cannot cancel; the caller dismisses it.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String MESSAGE = "message";

    public static ProgressDialogFragment newInstance(int messageRes) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(MESSAGE, messageRes);
        fragment.setArguments(args);
        // Non-cancelable on the fragment stops Back from dismissing it; the dialog flags set below
        // also block touches outside the dialog.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        // getArguments() is non-null only when the fragment came from newInstance, and the stored
        // id must name a string resource or getString throws.
        dialog.setMessage(getString(getArguments().getInt(MESSAGE)));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
