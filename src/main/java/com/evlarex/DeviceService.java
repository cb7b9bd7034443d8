package com.evlarex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.base.util.AdUtils;
import com.evlarex.widget.logging.Logger;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the device and the app to the ad server.
 */
public final class DeviceService implements IDeviceService {
    private final Context context;

    public DeviceService(Context context) {
        // Application context, so the service never holds on to an Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public JSONObject getDeviceInfoAsJson() {
        JSONObject info = new JSONObject();
        try {
            info.put("model", Build.MODEL);
            info.put("os", Build.VERSION.RELEASE);
            info.put("sw", AdUtils.getScreenWidth(context));
            info.put("sh", AdUtils.getScreenHeight(context));
            info.put("lang", Locale.getDefault().getLanguage());
        } catch (JSONException ex) {
            Logger.error(ex);
        }
        return info;
    }

    @Override
    public String getAppID() {
        return context.getPackageName();
    }

    @Override
    public String getAppChannel() {
        // Empty when the entry is missing or is not a string, e.g. a numeric value in the
        // manifest.
        return ServicesManager.getMetaData(context).getString("reach.app.channel", "");
    }

    @Override
    public String getAppVersion() {
        try {
            // versionName is null when the manifest sets none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.error(ex);
            // A null version goes into the connect secret as the text "null".
            return null;
        }
    }

    @Override
    public JSONArray getAppListAsJson() {
        JSONArray apps = new JSONArray();
        // Flag 0 asks for package names only. The result can hold many entries.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            apps.put(packages.get(i).packageName);
        }
        return apps;
    }
}
