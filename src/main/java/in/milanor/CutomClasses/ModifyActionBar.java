/*
 * Styles an activity's support action bar. On Lollipop and later it first colours the status bar
 * with titlebar_color. It then installs the given custom view, with its title TextView showing the
 * title cut to 16 characters plus "...". Last, it turns on the back-arrow home button with a
 * custom icon. The static method needs no instance from the singleton.
 */
package in.milanor.CutomClasses;

import android.content.Context;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import in.milanor.R;

public class ModifyActionBar {
    /**
     * Created lazily in getInstance without locking, and it holds no state.
     */
    private static ModifyActionBar modifyActionBarInstance;

    public static ModifyActionBar getInstance()
    {
        if(modifyActionBarInstance == null)
        {
            modifyActionBarInstance = new ModifyActionBar();
        }
        return modifyActionBarInstance;
    }

    private ModifyActionBar()
    {
    }


    /**
     * viewActionBar must contain action_bar_title and title must be non-null, or this throws
     * NullPointerException.
     */
    public static void modifyActionBar(ActionBar actionBar, View viewActionBar, String title, Window window, Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The window must draw the system bar backgrounds and must not have translucent status
            // for setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(context.getResources().getColor(R.color.titlebar_color));
        }


        // The custom view is centred with wrap-content width, so the title sits in the middle of
        // the bar.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        //if title length is greater than 16, cut it and add "..."

        TextView textviewTitle = viewActionBar.findViewById(R.id.action_bar_title);

        // For example, a 20-character title shows its first 16 characters plus "...", 19 in all,
        // while a title of exactly 16 is shown unchanged.
        if(title.length() > 16)
        {
            String upToNCharacters = title.substring(0, Math.min(title.length(), 16));
            textviewTitle.setText(upToNCharacters + "...");
        }
        else{
                /* These lines used to create Title of the ActionBar. */
                textviewTitle.setText(title);
        }

        actionBar.setCustomView(viewActionBar, params);

        actionBar.setDisplayShowCustomEnabled(true);
        // Hiding the default title keeps it from appearing next to the custom view's title.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.backicon);
    }

}
