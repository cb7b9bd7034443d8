package com.evlarex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.adkit.data.FileCache;
import com.adkit.data.TaskHandler;
import com.base.prefs.PreferenceStore;
import com.base.service.TaskExecutor;
import com.core.message.MessageBus;
import com.evlarex.ads.AdActivity;
import com.evlarex.ads.AdController;
import com.evlarex.common.events.EventData;
import com.evlarex.widget.logging.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one instance of each service for the current application; a new application object
 * starts afresh.
 */
public final class ServicesManager {
    /**
     * Services belong to this application object. Both fields are guarded by the class lock that
     * get holds.
     */
    private static Context application = null;
    private static final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

    public static synchronized <T> T get(Class<T> type, Context context) {
        Context app = context.getApplicationContext();
        // Identity check: a different application object clears every cached service, so none
        // outlives the context it was built with.
        if (app != application) {
            services.clear();
            application = app;
        }
        Object service = services.get(type);
        if (service == null) {
            // Runs under the class lock, so each type is built once. A slow constructor such as
            // AdController's blocks other get calls.
            service = create(type, app);
            services.put(type, service);
        }
        return type.cast(service);
    }

    private static Object create(Class<?> type, final Context context) {
        if (type == IAdService.class) {
            final Bundle meta = getMetaData(context);
            IConfigService config = new IConfigService() {
                @Override
                public String get(String key, String defaultValue) {
                    // Any meta-data type becomes text. A key stored with a null value gives
                    // "null", not the default.
                    return meta.containsKey(key) ? String.valueOf(meta.get(key)) : defaultValue;
                }

                @Override
                public boolean get(String key, boolean defaultValue) {
                    // Returns the default for a missing key or a non-boolean value such as the
                    // string "true".
                    return meta.getBoolean(key, defaultValue);
                }
            };
            // A null proxy makes resolveUrl return URLs without rewriting them.
            return new AdController(context, config, new PreferenceStore(context), new TaskHandler(),
                    new TaskExecutor(), new FileCache(), new DeviceService(context), new MessageBus(),
                    new EventData(), null);
        }
        if (type == IActivityManager.class) {
            return new IActivityManager() {
                @Override
                public void open(Class<?> delegate, Bundle params) {
                    Intent intent = new Intent(context, AdActivity.class);
                    intent.putExtras(params);
                    intent.putExtra(AdActivity.DELEGATE, delegate.getName());
                    // Needed to start an activity from the application context, which is not an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            };
        }
        // Only IAdService and IActivityManager can be built. Any other type throws on every get.
        throw new IllegalArgumentException("No service for " + type.getName());
    }

    /**
     * The meta-data of the application's manifest, empty when it has none.
     */
    static Bundle getMetaData(Context context) {
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            if (meta != null) {
                return meta;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.error(ex);
        }
        // A new empty Bundle on each call. Writes to it are not kept.
        return new Bundle();
    }
}
