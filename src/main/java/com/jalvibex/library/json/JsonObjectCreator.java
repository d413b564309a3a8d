/*
 * Contract for building an object of type T from a JSONObject.
 */
package com.jalvibex.library.json;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonObjectCreator<T> {
    T create(JSONObject json) throws JSONException;
}
