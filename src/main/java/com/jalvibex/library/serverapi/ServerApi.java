/*
 * Sends one JSON body per call by HTTP POST to the base, plus "jalvibex/", plus the given path,
 * with the access token in a header. Any status outside 2xx becomes an IOException. The finally
 * block disconnects the connection whether the upload succeeds or fails.
 */
package com.jalvibex.library.serverapi;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads JSON to the library's server, under <base>/jalvibex/. The base comes from the system
 * property jalvibex.server.
 */
public class ServerApi {

    private static final String DEFAULT_SERVER = "https://jalvibex.example";
    /**
     * Applies to both the connect and the read timeout, in milliseconds (15 seconds).
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Any reply other than 2xx is an IOException.
     */
    public static void post(String path, String accessToken, String json) throws IOException {
        String base = System.getProperty("jalvibex.server", DEFAULT_SERVER);
        // A slash is added only when the base lacks one, so base "b" or "b/" with path "logs" both
        // give "b/jalvibex/logs".
        URL url = new URL((base.endsWith("/") ? base : base + "/") + "jalvibex/" + path);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-Access-Token", accessToken);

            OutputStream out = connection.getOutputStream();
            try {
                out.write(json.getBytes("UTF-8"));
            } finally {
                out.close();
            }

            // The body must be fully written and the stream closed before this call, which waits
            // for the server's reply.
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 204 gives 2 and passes, while 301
            // gives 3 and throws.
            if (code / 100 != 2) {
                throw new IOException("Upload to " + url + " failed with HTTP " + code);
            }
        } finally {
            connection.disconnect();
        }
    }

    private ServerApi() {}
}
