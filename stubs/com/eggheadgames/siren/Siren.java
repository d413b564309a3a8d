// Stand-in for Siren, the app update checker. The JSON at the url is {"<package>":{"minVersionName":"x.y.z"}}.
package com.eggheadgames.siren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * checkVersion reads the JSON on a background thread and compares minVersionName with the
 * installed versionName, part by part (major.minor.patch.revision). The first part where the
 * minimum is higher names the kind of update, and the alert type set for that kind decides: NONE
 * calls onDetectNewVersionWithoutAlert; FORCE shows a dialog with "Update"; OPTION adds "Next
 * time" (onCancel). Showing a dialog calls onShowUpdateDialog, or alreadyShowDialog while one is
 * still open; "Update" calls onLaunchGooglePlay and opens the store page. No newer minimum calls
 * onNoUpdateDetect; a failed read calls onError. Listener calls run on the main thread.
 */
public class Siren {

    private static Siren instance;

    private final Context context;
    private ISirenListener listener;
    private final SirenAlertType[] alertTypes = {SirenAlertType.OPTION, SirenAlertType.OPTION,
            SirenAlertType.OPTION, SirenAlertType.OPTION};
    private AlertDialog dialog;

    private Siren(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Siren getInstance(Context context) {
        if (instance == null) {
            instance = new Siren(context);
        }
        return instance;
    }

    public void setSirenListener(ISirenListener listener) {
        this.listener = listener;
    }

    public void setMajorUpdateAlertType(SirenAlertType type) {
        alertTypes[0] = type;
    }

    public void setMinorUpdateAlertType(SirenAlertType type) {
        alertTypes[1] = type;
    }

    public void setPatchUpdateAlertType(SirenAlertType type) {
        alertTypes[2] = type;
    }

    public void setRevisionUpdateAlertType(SirenAlertType type) {
        alertTypes[3] = type;
    }

    public void checkVersion(final Activity activity, SirenVersionCheckType checkType, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String minVersion = new JSONObject(read(url)).getJSONObject(context.getPackageName())
                            .getString("minVersionName");
                    String installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    final int kind = updateKind(installed, minVersion);
                    final String message = "Version " + minVersion + " is available (installed: " + installed + ").";
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            report(activity, kind, message);
                        }
                    });
                } catch (final Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError(e);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private static String read(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** 0 major, 1 minor, 2 patch, 3 revision; -1 when installed is not older than minimum. */
    static int updateKind(String installed, String minimum) {
        String[] have = installed.split("\\.");
        String[] need = minimum.split("\\.");
        for (int i = 0; i < 4; i++) {
            int h = i < have.length ? Integer.parseInt(have[i].trim()) : 0;
            int n = i < need.length ? Integer.parseInt(need[i].trim()) : 0;
            if (n != h) {
                return n > h ? i : -1;
            }
        }
        return -1;
    }

    private void report(final Activity activity, int kind, String message) {
        if (listener == null) {
            return;
        }
        if (kind < 0) {
            listener.onNoUpdateDetect();
            return;
        }
        SirenAlertType type = alertTypes[kind];
        if (type == SirenAlertType.NONE) {
            listener.onDetectNewVersionWithoutAlert(message);
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            listener.alreadyShowDialog();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Update available")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onLaunchGooglePlay();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            listener.onError(e);
                        }
                    }
                });
        if (type == SirenAlertType.OPTION) {
            builder.setNegativeButton("Next time", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    listener.onCancel();
                }
            });
        }
        dialog = builder.show();
        listener.onShowUpdateDialog();
    }
}
