/*
 * Shows a two-item list dialog over the given activity. A tap starts EnterMobileNumber with
 * "activity" set to "register" and "selection" set to the chosen role.
 */
package in.milanor.CustomAdapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import in.milanor.EnterMobileNumber;

/**
 * Asks whether the new account is a parent's or a driver's, then opens the registration by phone.
 */
public class DailogAdapter {

    Activity activity;
    /**
     * These are the lower-case role values sent as the extra. Their order must match the dialog
     * items, because the tapped index picks the entry.
     */
    static final String[] SELECTIONS = {"parent", "driver"};

    public DailogAdapter(Activity activity) {
        this.activity = activity;
    }

    public void showAlert() {
        new AlertDialog.Builder(activity)
                .setTitle("Register as")
                .setItems(new String[]{"Parent", "Driver"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(activity, EnterMobileNumber.class);
                        i.putExtra("activity", "register");
                        // which is the tapped row: 0 for Parent, 1 for Driver.
                        i.putExtra("selection", SELECTIONS[which]);
                        activity.startActivity(i);
                    }
                })
                .show();
    }
}
