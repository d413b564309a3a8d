/*
 * Static helpers that convert between org.json values and Java collections or JsonSerializable
 * objects. The parsing helpers for serializable types build each object with a JsonObjectCreator.
 * They log failures and return null instead of throwing, while the map helpers throw
 * JSONException. toJsonObject and wrapValue turn arbitrary map values into values org.json
 * accepts, and fall back to toString.
 */
package com.jalvibex.library.json;

import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    private static final String TAG = JsonUtils.class.getSimpleName();

    /**
     * A JSONObject becomes its key-value pairs, and a JSONArray is read as a list of [key, value]
     * pairs. Any other input, null included, returns null.
     */
    public static <V> HashMap<String, V> parseMap(Object rootObject) throws JSONException {
        HashMap<String, V> map = null;

        if (rootObject instanceof JSONObject) {
            map = toMap((JSONObject)rootObject);
        } else if (rootObject instanceof JSONArray) {
            map = toMap((JSONArray)rootObject);
        }

        return map;
    }

    /**
     * Values are cast to V without a check, so a wrong V shows up as a ClassCastException only
     * where the caller uses the value. JSON null entries become Java null, not JSONObject.NULL.
     */
    private static <V> HashMap<String, V> toMap(JSONObject json) throws JSONException {

        HashMap<String, V> map = new HashMap<>(json.length());

        Iterator keys = json.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (json.isNull(key)) {
                map.put(key, null);
            } else {
                V value = (V) json.get(key);
                map.put(key, value);
            }
        }

        return map;
    }

    /**
     * Each element must be an array with at least two items: [["a",1],["b",2]] gives {a=1, b=2}.
     * Items past the second are ignored, a repeated key keeps its last value, and an element that
     * is not an array throws JSONException.
     */
    private static <V> HashMap<String, V> toMap(JSONArray array) throws JSONException {

        HashMap<String, V> map = new HashMap<>(array.length());

        for (int i = 0; i < array.length(); i++) {

            JSONArray arr = array.getJSONArray(i);
            String key = arr.getString(0);
            V value = (V) arr.get(1);
            map.put(key, value);
        }

        return map;
    }

    public static String toJsonString(JSONObject json) {
        return json.toString();
    }

    /**
     * Keeps list order; each element adds one JSONObject made by its own toJsonObject.
     */
    public static JSONArray toJsonArray(List<? extends JsonSerializable> jsonSerializables) {
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < jsonSerializables.size(); i++) {
            JsonSerializable serializable = jsonSerializables.get(i);
            jsonArray.put(serializable.toJsonObject());
        }

        return jsonArray;
    }

    public static ArrayList<String> toStringList(JSONArray jsonArray) throws JSONException {
        ArrayList<String> list = new ArrayList<>(jsonArray.length());

        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.getString(i));
        }

        return list;
    }

    /**
     * Malformed JSON and an exception thrown by creator are both logged and yield null.
     */
    static  public <T extends JsonSerializable> T fromJson(String json, JsonObjectCreator<T> creator) {
        T obj = null;

        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                obj = creator.create(jsonObject);
            } catch (Exception e) {
                Logger.error(TAG, "Failed to parse json for: " + json, e, Scope.Generation);
            }
        }

        return obj;
    }

    static  public <T extends JsonSerializable> ArrayList<T> fromJsonList(String json, JsonObjectCreator<T> creator) {
        ArrayList<T> list = null;

        if (json != null) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                list = JsonUtils.fromJsonArray(jsonArray, creator);
            } catch (Exception e) {
                Logger.error(TAG, "Failed to parse json for: " + json, e, Scope.Generation);
            }
        }

        return list;
    }

    /**
     * Items for which creator returns null are dropped, so the result can be shorter than the
     * array. Any exception discards the whole list and returns null.
     */
    static  public <T extends JsonSerializable> ArrayList<T> fromJsonArray(JSONArray jsonArray, JsonObjectCreator<T> creator) {
        ArrayList<T> list = null;

        if (jsonArray != null) {
            try {
                ArrayList<T> parsed = new ArrayList<>(jsonArray.length());

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    T obj = creator.create(jsonObject);
                    if (obj != null) {
                        parsed.add(obj);
                    }
                }
                list = parsed;
            } catch (Exception e) {
                Logger.error(TAG, "Failed to parse json for: " + jsonArray.toString(), e, Scope.Generation);
            }
        }

        return list;
    }

    public static JSONObject toJsonObject(Map<String, Object> map) throws JSONException {

        JSONObject json = new JSONObject();

        for(Map.Entry<String, Object> entry : map.entrySet())
        {
            // A null key is stored under the string "null".
            String name = (entry.getKey() == null ? JSONObject.NULL.toString() : entry.getKey());
            Object value = wrapValue(entry.getValue());
            json.put(name, value);
        }

        return json;
    }

    /**
     * Null becomes JSONObject.NULL, and other types that fail isJsonType become their toString. So
     * a Float 1.5f is stored as the string "1.5", and a nested Map as its text.
     */
    public static Object wrapValue(Object o) {
        if (o == null) {
            o = JSONObject.NULL;
        } else if (!isJsonType(o)) {
            o = o.toString();
        }

        return o;
    }

    public static boolean isJsonType(Object value) {
        // Classes are compared exactly, so subclasses and numeric types such as Float, Short or
        // Byte fail the test. value must not be null, since getClass is called first; wrapValue
        // checks for null before calling this.
        Class type = value.getClass();
        if (   value == JSONObject.NULL
                || type == JSONObject.class
                || type == JSONArray.class
                || type == String.class
                || type == Boolean.class
                || type == Integer.class
                || type == Long.class
                || type == Double.class){
            return true;
        }
        return false;
    }

    private JsonUtils() {}
}
