/*
 * Checks that ConfirmationDialog shows the title and description as set and shows its button
 * labels in capitals. It also checks that either button closes the dialog and calls the matching
 * listener method. The listener records isShowing at the moment it is called, so "showing false"
 * shows the dialog was already dismissed when the callback ran.
 */
package com.jalvibex.library.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.jalvibex.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfirmationDialogTest {

    @Test
    public void eitherButtonClosesTheDialogAndTellsTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> heard = new ArrayList<>();
        ConfirmationDialog dialog = new ConfirmationDialog(activity);
        dialog.setTitleText("Send the report?");
        dialog.setDescriptionText("The last minute of video goes with it.");
        dialog.setPositiveText("send");
        dialog.setNegativeText("later");
        dialog.setListener(new ConfirmationDialogListener() {
            @Override
            public void onPositiveClick() {
                heard.add("positive, showing " + dialog.isShowing());
            }

            @Override
            public void onNegativeClick() {
                heard.add("negative, showing " + dialog.isShowing());
            }
        });

        dialog.show();
        assertEquals("Send the report?", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("The last minute of video goes with it.", ((TextView) dialog.findViewById(R.id.description)).getText().toString());
        // The labels were set as "send" and "later" but are expected back as "SEND" and "LATER".
        assertEquals("SEND", ((TextView) dialog.findViewById(R.id.positiveButton)).getText().toString());
        assertEquals("LATER", ((TextView) dialog.findViewById(R.id.negativeButton)).getText().toString());

        dialog.findViewById(R.id.negativeButton).performClick();
        assertFalse(dialog.isShowing());

        // Showing the same dialog again after the negative click checks that it can be reopened
        // and that its positive button still closes it.
        dialog.show();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.positiveButton).performClick();
        assertFalse(dialog.isShowing());

        // The exact list proves that each click reached only its own listener method, once, in
        // click order, and each time after the dialog had closed.
        assertEquals(Arrays.asList("negative, showing false", "positive, showing false"), heard);
    }
}
