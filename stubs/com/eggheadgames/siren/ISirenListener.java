// Stand-in for Siren's listener: what a version check found and what the user chose.
package com.eggheadgames.siren;

public interface ISirenListener {

    void onShowUpdateDialog();

    void onLaunchGooglePlay();

    void onSkipVersion();

    void onCancel();

    void onDetectNewVersionWithoutAlert(String message);

    void onError(Exception e);

    void closeDialogAndProceed();

    void onNoUpdateDetect();

    void alreadyShowDialog();
}
