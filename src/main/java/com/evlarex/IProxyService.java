package com.evlarex;

public interface IProxyService {
    /**
     * resolveUrl can pass null here when no file URL template has arrived yet.
     */
    String getProxyUrl(String url);
}
