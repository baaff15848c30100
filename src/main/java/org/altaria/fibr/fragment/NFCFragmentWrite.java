package org.altaria.fibr.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.io.IOException;

import org.altaria.fibr.R;
import org.altaria.fibr.receiver.Listener;
import org.altaria.fibr.utility.StaticUtils;

/**
 * Dialog asking for a farmer's card, and the writer of its text. onNfcDetected needs no views or
 * context, so it also works on an instance that is never shown.
 */
public class NFCFragmentWrite extends DialogFragment {

    public static final String TAG = NFCFragmentWrite.class.getSimpleName();

    private Listener mListener;

    public static NFCFragmentWrite newInstance() {
        return new NFCFragmentWrite();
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
     * Replaces the card's content with one NDEF text record (language "en") holding the message.
     * Returns false when there is no NDEF card or the write failed.
     */
    public boolean onNfcDetected(Ndef ndef, String message) {
        if (ndef == null) {
            return false;
        }
        try {
            ndef.connect();
            ndef.writeNdefMessage(new NdefMessage(NdefRecord.createTextRecord("en", message)));
            return true;
        } catch (IOException | FormatException e) {
            StaticUtils.saveErrorLogs(e);
            return false;
        } finally {
            try {
                ndef.close();
            } catch (IOException e) {
                StaticUtils.saveErrorLogs(e);
            }
        }
    }
}
