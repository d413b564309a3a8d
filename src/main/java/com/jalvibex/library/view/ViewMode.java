package com.jalvibex.library.view;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

/**
 * What a tracked view holds: a password field, a container of inputs that a keyboard types into
 * (a web view), or other content that is hidden whenever it shows.
 */
public enum ViewMode {
    None,
    PasswordEdit,
    EditContainer;

    public static ViewMode resolve(View view, boolean isWebView) {
        if (isWebView) {
            return EditContainer;
        }

        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            int type = editText.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
            if (type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    || type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                    || type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                    || type == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                    || editText.getTransformationMethod() instanceof PasswordTransformationMethod) {
                return PasswordEdit;
            }
        }

        return None;
    }
}
