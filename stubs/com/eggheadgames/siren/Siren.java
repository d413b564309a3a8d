// Stand-in for Siren, the app update checker, plain: no dialogs, no HTTP; a check finds no newer version.
package com.eggheadgames.siren;

import android.app.Activity;
import android.content.Context;

public class Siren {

    private ISirenListener listener;

    public static Siren getInstance(Context context) {
        return new Siren();
    }

    public void setSirenListener(ISirenListener listener) {
        this.listener = listener;
    }

    public void setMajorUpdateAlertType(SirenAlertType type) {
    }

    public void setMinorUpdateAlertType(SirenAlertType type) {
    }

    public void setPatchUpdateAlertType(SirenAlertType type) {
    }

    public void setRevisionUpdateAlertType(SirenAlertType type) {
    }

    public void checkVersion(Activity activity, SirenVersionCheckType checkType, String url) {
        if (listener != null) {
            listener.onNoUpdateDetect();
        }
    }
}
