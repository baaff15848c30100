package org.altaria.fibr.receiver;

/**
 * Told by the NFC dialogs when they are shown and dismissed.
 */
public interface Listener {

    void onDialogDisplayed();

    void onDialogDismissed();
}
