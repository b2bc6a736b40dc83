/*
 * Builds an AlertDialog with the agreement title and text. newInstance stores the two listeners in
 * fields, and onCreateDialog chooses between a plain OK dialog and a forced choice depending on
 * whether an agree listener was set.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import eu.pelnemex.conversations.R;

/**
 * The user agreement. With listeners it asks Agree or Decline and hands the choice on; without,
 * it only shows the agreement.
 */
public class AgreementDialogFragment extends DialogFragment {
    private DialogInterface.OnClickListener agreeListener, declineListener;

    public static AgreementDialogFragment newInstance(DialogInterface.OnClickListener agree, DialogInterface.OnClickListener decline) {
        AgreementDialogFragment fragment = new AgreementDialogFragment();
        fragment.agreeListener = agree;
        fragment.declineListener = decline;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.agreement_title)
                .setMessage(R.string.agreement_text);
        // Without an agree listener there is only an OK button that closes the dialog, and the
        // dialog stays cancelable.
        if (agreeListener == null) {
            return builder.setPositiveButton(android.R.string.ok, null).create();
        }
        // Back presses and outside taps are ignored, so the user has to pick Agree or Decline.
        setCancelable(false);
        return builder.setPositiveButton(R.string.agreement_agree, (dialog, which) -> {
                    // The fragment is dismissed before the agree listener runs.
                    dismiss();
                    agreeListener.onClick(dialog, which);
                })
                .setNegativeButton(R.string.agreement_decline, (dialog, which) -> {
                    // A decline with no listener only closes the dialog.
                    if (declineListener != null) {
                        declineListener.onClick(dialog, which);
                    }
                })
                .create();
    }
}
