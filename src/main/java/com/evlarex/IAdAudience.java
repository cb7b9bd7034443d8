package com.evlarex;

/**
 * The anonymous user the ads are shown to.
 */
public interface IAdAudience {
    /**
     * Sent to the server as "user" inside the device info.
     */
    String getUser();
}
