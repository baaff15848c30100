package org.altaria.fibr.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.io.IOException;

import org.altaria.fibr.R;
import org.altaria.fibr.receiver.Listener;
import org.altaria.fibr.utility.StaticUtils;

/**
 * Dialog asking for a farmer's card, and the reader of its text. onNfcDetected needs no views or
 * context, so it also works on an instance that is never shown.
 */
public class NFCFragmentRead extends DialogFragment {

    public static final String TAG = NFCFragmentRead.class.getSimpleName();

    // Contains "Lift", which MainActivity checks for to tell a failed read from card text.
    private static final String READ_ERROR = "The card could not be read. Lift the card and tap it again.";

    private Listener mListener;

    public static NFCFragmentRead newInstance() {
        return new NFCFragmentRead();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setMessage(R.string.nfc_tap_card).create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (Listener) context;
        mListener.onDialogDisplayed();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener.onDialogDismissed();
    }

    /**
     * Returns the payload of the card's first NDEF record as text. For a text record this starts
     * with the status byte and the language code ("en"), which the caller strips. Any failure
     * returns READ_ERROR.
     */
    public String onNfcDetected(Ndef ndef) {
        if (ndef == null) {
            return READ_ERROR;
        }
        try {
            ndef.connect();
            NdefMessage ndefMessage = ndef.getNdefMessage();
            // An empty card has no NDEF message
            if (ndefMessage == null) {
                return READ_ERROR;
            }
            return new String(ndefMessage.getRecords()[0].getPayload());
        } catch (IOException | FormatException e) {
            StaticUtils.saveErrorLogs(e);
            return READ_ERROR;
        } finally {
            try {
                ndef.close();
            } catch (IOException e) {
                StaticUtils.saveErrorLogs(e);
            }
        }
    }
}
