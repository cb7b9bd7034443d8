package com.evlarex.network.redirect;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Carries the cookies that one hop of a redirect chain sets on to the following hops.
 */
public final class RedirectTracker {
    /**
     * With a null store, cookies live in memory for this tracker only. ACCEPT_ALL keeps cookies
     * from any host.
     */
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    /**
     * Sends the cookies stored for the connection's url.
     */
    public void beforeConnect(HttpURLConnection connection) throws IOException {
        // Must run before the connection connects, since request headers cannot be set after that.
        Map<String, List<String>> headers = cookies.get(toUri(connection), new HashMap<String, List<String>>());
        List<String> values = headers.get("Cookie");
        if (values != null && !values.isEmpty()) {
            connection.setRequestProperty("Cookie", String.join("; ", values));
        }
    }

    /**
     * Stores the cookies the response sets.
     */
    public void afterConnect(HttpURLConnection connection) throws IOException {
        // Reads the Set-Cookie headers of the response, so call it only after the response headers
        // have arrived.
        cookies.put(toUri(connection), connection.getHeaderFields());
    }

    private static URI toUri(HttpURLConnection connection) throws IOException {
        try {
            return connection.getURL().toURI();
        } catch (URISyntaxException ex) {
            // A URL that is not a valid URI surfaces as IOException, like other connection errors.
            throw new IOException(ex);
        }
    }
}
