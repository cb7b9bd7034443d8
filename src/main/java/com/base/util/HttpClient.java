package com.base.util;

import com.core.util.IoUtils;
import com.evlarex.widget.logging.Logger;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

/**
 * Plain HttpURLConnection requests. I/O failures are logged and give a response with code -1 and
 * a null body.
 */
public final class HttpClient {
    /**
     * The limit applies to connecting and to each read separately, 30 s each.
     */
    private static final int TIMEOUT_MS = 30 * 1000;

    private HttpClient() {
        // static methods only
    }

    /**
     * Status code and body text of one request.
     */
    public static final class HttpResponse {
        private final int code;
        private final String body;

        private HttpResponse(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public int getCode() {
            return code;
        }

        public String getBody() {
            return body;
        }
    }

    /**
     * GET with params (may be null) added to the query string.
     */
    public static HttpResponse get(String url, Map<String, String> params) {
        return request("GET", url, params, null);
    }

    /**
     * POST of json as application/json (UTF-8), with params (may be null) added to the query
     * string.
     */
    public static HttpResponse post(String url, Map<String, String> params, JSONObject json) {
        // A null json is still posted, as an empty body with the JSON content type.
        byte[] body = (json == null ? "" : json.toString()).getBytes(StandardCharsets.UTF_8);
        return request("POST", url, params, body);
    }

    private static HttpResponse request(String method, String url, Map<String, String> params, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(appendParams(url, params)).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // The length is the UTF-8 byte count, not the char count: "é" counts 2.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            // The body has been written in full before the status is asked for.
            int code = connection.getResponseCode();
            // For codes of 400 and up, getInputStream would throw, so the error stream is read
            // instead. It can be null, which gives a null body with the real code.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = null;
            if (in != null) {
                try {
                    text = IoUtils.readString(in, "UTF-8");
                } finally {
                    in.close();
                }
            }
            return new HttpResponse(code, text);
        } catch (IOException e) {
            Logger.error(e);
            return new HttpResponse(-1, null);
        } finally {
            if (connection != null) {
                // This runs on success and on failure alike.
                connection.disconnect();
            }
        }
    }

    /**
     * The url with the URL-encoded params appended after '?' or '&', as the url needs.
     */
    private static String appendParams(String url, Map<String, String> params) throws UnsupportedEncodingException {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        int query = url.indexOf('?');
        if (query < 0) {
            sb.append('?');
        } else if (query != url.length() - 1 && !url.endsWith("&")) {
            sb.append('&');
        }
        // Params are appended in the map's iteration order.
        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            // A null value is sent as "k=". URLEncoder turns a space into "+", so "a b" becomes
            // "a+b".
            String value = entry.getValue() == null ? "" : entry.getValue();
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
            if (it.hasNext()) {
                sb.append('&');
            }
        }
        return sb.toString();
    }
}
