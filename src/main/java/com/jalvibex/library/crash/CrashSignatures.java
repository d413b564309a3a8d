/*
 * Holds a set of crash signature strings and converts it to and from JSON of the form
 * {"Signatures": [...]}. This is the form storage uses to save and reload the set that
 * CrashManager checks crashes against.
 */
package com.jalvibex.library.crash;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.Logger;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashSignatures implements JsonSerializable {
    private static final String TAG = CrashSignatures.class.getSimpleName();

    /**
     * A HashSet, so a signature added twice is stored once.
     */
    public final HashSet<String> signatures = new HashSet<>();

    @Override
    public JSONObject toJsonObject() {

        JSONObject json = new JSONObject();

        try {
            JSONArray array = new JSONArray(signatures);
            json.put("Signatures", array);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to convert to json.", e, Scope.Generation);
        }

        return json;
    }

    /**
     * Returns null for null input or JSON that fails to parse. Valid JSON without a Signatures key
     * gives an empty set; CrashManager replaces a null result with a new empty set.
     */
    public static CrashSignatures fromJson(String jsonString) {
        CrashSignatures signatures = null;

        if (jsonString != null) {
            CrashSignatures parsed = new CrashSignatures();
            try {
                JSONObject json = new JSONObject(jsonString);
                if (json.has("Signatures")) {
                    JSONArray array = json.getJSONArray("Signatures");

                    for (int i = 0; i < array.length(); i++) {
                        parsed.signatures.add(array.getString(i));
                    }
                }
                // Assigned only after every entry is read, so a failure partway returns null, not
                // a partial set.
                signatures = parsed;
            } catch (Exception e) {
                Logger.error(TAG, "Failed to parse json for: " + jsonString, e, Scope.Generation);
            }
        }

        return signatures;
    }
}
