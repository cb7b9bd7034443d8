package com.evlarex.ads;

import android.content.Context;

import com.base.prefs.PreferenceStore;
import com.evlarex.IAdAudience;

import java.util.UUID;

/**
 * The anonymous user of this app: an id made once and kept in the preferences.
 */
final class AudienceManager implements IAdAudience {
    private final PreferenceStore prefs;

    AudienceManager(Context context) {
        this.prefs = new PreferenceStore(context);
    }

    /**
     * Synchronized so that two first calls cannot each create and store a different id. Later
     * calls return the stored one.
     */
    @Override
    public synchronized String getUser() {
        String user = prefs.getString("user", null);
        if (user == null) {
            user = UUID.randomUUID().toString();
            prefs.put("user", user);
        }
        return user;
    }
}
