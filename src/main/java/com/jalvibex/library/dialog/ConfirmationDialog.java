/*
 * Shows a two-button confirmation dialog from a fixed layout; callers set the title, description
 * and button labels after construction. Either button dismisses the dialog and then calls the
 * listener's matching method, and the listener may be left unset. bindViews runs from the
 * constructor, right after the content view is set.
 */
package com.jalvibex.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.jalvibex.library.R;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.gui.ViewUtils;

public class ConfirmationDialog extends Dialog {

    private ConfirmationDialogListener listener;

    protected TextView positiveButton;
    protected TextView negativeButton;
    private TextView titleView;
    private TextView descriptionView;

    public ConfirmationDialog(Context context) {
        super(context, R.style.JalvibexConfirmationDialog);
        setContentView(R.layout.jalvibex_standard_dialog);
        // The click-listener fields are assigned by their initializers before this body runs, so
        // bindViews can attach them here.
        bindViews();
    }

    protected void bindViews() {
        titleView = findViewById(R.id.title);
        descriptionView = findViewById(R.id.description);

        positiveButton = findViewById(R.id.positiveButton);
        positiveButton.setOnClickListener(positiveClickListener);
        negativeButton = findViewById(R.id.negativeButton);

        // The layout may have no negative button; then only the positive button is wired.
        if (negativeButton != null) {
            negativeButton.setOnClickListener(negativeClickListener);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Extra right and bottom padding on pre-Lollipop devices
            View contentView = findViewById(R.id.contentContainer);
            // Only right and bottom padding are replaced, with 5dp converted to pixels; left and
            // top keep the layout's values.
            int padding = ViewUtils.dipsToPixels(getContext(), 5);
            contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(), padding, padding);
        }
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setDescriptionText(String description) {
        descriptionView.setText(description);
    }

    public void setPositiveText(String text) {
        // The label is shown upper-cased through StringUtils, using the dialog's context.
        positiveButton.setText(StringUtils.toUpperCase(getContext(), text));
    }

    public void setNegativeText(String text) {
        negativeButton.setText(StringUtils.toUpperCase(getContext(), text));
    }

    public void setListener(ConfirmationDialogListener listener) {
        this.listener = listener;
    }

    private View.OnClickListener negativeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dismissing first means the listener runs with the dialog already closed.
            ConfirmationDialog.this.dismiss();
            if (listener != null) {
                listener.onNegativeClick();
            }
        }
    };

    private View.OnClickListener positiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ConfirmationDialog.this.dismiss();
            if (listener != null) {
                listener.onPositiveClick();
            }
        }
    };
}
