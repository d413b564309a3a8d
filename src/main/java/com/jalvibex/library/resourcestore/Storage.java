package com.jalvibex.library.resourcestore;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvibex.library.crash.CrashSignatures;
import com.jalvibex.library.json.JsonUtils;

/**
 * Values kept across launches, in the library's shared preferences.
 */
public class Storage {

    private static final String CRASH_SIGNATURES = "CrashSignatures";

    private final SharedPreferences preferences;

    public Storage(Context context) {
        preferences = context.getSharedPreferences("jalvibex", Context.MODE_PRIVATE);
    }

    /**
     * Written at once (commit), as this runs while the process is crashing.
     */
    public void saveCrashSignatures(CrashSignatures signatures) {
        preferences.edit().putString(CRASH_SIGNATURES, JsonUtils.toJsonString(signatures.toJsonObject())).commit();
    }

    /**
     * Null when none are stored.
     */
    public CrashSignatures loadCrashSignatures() {
        return CrashSignatures.fromJson(preferences.getString(CRASH_SIGNATURES, null));
    }
}
