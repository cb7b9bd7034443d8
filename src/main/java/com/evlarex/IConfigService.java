package com.evlarex;

/**
 * Read-only settings of the ad service.
 */
public interface IConfigService {
    /**
     * Values come from manifest meta-data, and non-string values go through String.valueOf.
     */
    String get(String key, String defaultValue);

    boolean get(String key, boolean defaultValue);
}
