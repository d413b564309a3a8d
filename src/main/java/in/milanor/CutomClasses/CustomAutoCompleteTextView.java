package in.milanor.CutomClasses;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

/**
 * The school search field of SchoolVerification (R.id.school_name_input). It behaves as the plain
 * AppCompat auto-complete view; this constructor lets layouts inflate it.
 */
public class CustomAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
