package com.jalvibex.library.dialog;

/**
 * Hears which button of a ConfirmationDialog was pressed, after the dialog closed.
 */
public interface ConfirmationDialogListener {
    void onPositiveClick();

    void onNegativeClick();
}
