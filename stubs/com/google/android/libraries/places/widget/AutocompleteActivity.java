// Stand-in for the Places autocomplete screen: the user types a place; the Geocoding service gives its LatLng.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * On OK it asks the Geocoding service (base URL: system property milanor.google.url, default
 * https://maps.googleapis.com/) for maps/api/geocode/json?address=<typed text>, on a background
 * thread. Answers RESULT_OK with the typed text as the place's name, results[0]'s
 * formatted_address as its address and its geometry.location as its LatLng; RESULT_ERROR when
 * nothing is found or the lookup fails; RESULT_CANCELED on back.
 */
public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    private EditText query;

    /**
     * This stub shows only a text box and an OK button, with no predictions as the user types,
     * unlike the Places screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        query = new EditText(this);
        query.setHint("Search a place");
        layout.addView(query);
        final Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = query.getText().toString().trim();
                if (!text.isEmpty()) {
                    ok.setEnabled(false);
                    lookUp(text);
                }
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }

    /**
     * Looks the text up with the Geocoding service, not the Places API, and sends no API key; the
     * request runs off the main thread and the result is set back on it.
     */
    private void lookUp(final String text) {
        final String base = System.getProperty("milanor.google.url", "https://maps.googleapis.com/");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent data = new Intent();
                int code;
                try {
                    JSONArray results = new JSONObject(read(base + "maps/api/geocode/json?address="
                            + URLEncoder.encode(text, "UTF-8"))).optJSONArray("results");
                    if (results != null && results.length() > 0) {
                        JSONObject found = results.getJSONObject(0);
                        JSONObject location = found.getJSONObject("geometry").getJSONObject("location");
                        // The typed text becomes the name, where Places would give the place's own
                        // name.
                        data.putExtra(Autocomplete.EXTRA_NAME, text);
                        data.putExtra(Autocomplete.EXTRA_ADDRESS, found.optString("formatted_address", text));
                        data.putExtra(Autocomplete.EXTRA_LATITUDE, location.getDouble("lat"));
                        data.putExtra(Autocomplete.EXTRA_LONGITUDE, location.getDouble("lng"));
                        code = RESULT_OK;
                    } else {
                        data.putExtra(Autocomplete.EXTRA_STATUS_CODE, 5);
                        data.putExtra(Autocomplete.EXTRA_STATUS_MESSAGE, "No place found for " + text);
                        code = RESULT_ERROR;
                    }
                } catch (Exception e) {
                    data.putExtra(Autocomplete.EXTRA_STATUS_CODE, 7);
                    data.putExtra(Autocomplete.EXTRA_STATUS_MESSAGE, "Place lookup failed: " + e);
                    code = RESULT_ERROR;
                }
                final int resultCode = code;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(resultCode, data);
                        finish();
                    }
                });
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
}
