package com.evlarex.ads;

import android.content.Context;

import com.base.util.AdUtils;

/**
 * Carries out the click action of an ad's campaign.
 */
public final class Launcher {
    private final Context context;

    public Launcher(Context context) {
        this.context = context;
    }

    /**
     * Opens the campaign url in the redirecting browser.
     */
    public void launch(String packageName, NativeAdItem item) {
        // The casts expect "cmp_uri" to be a String and "cmp_wo" a Boolean. getValue defaults
        // "cmp_wo" to true when the JSON has no "cmp/wo".
        WebRedirectActivity.openWithOptions(context, (String) item.getValue("cmp_uri"),
                (Boolean) item.getValue("cmp_wo"), false, false, null);
    }

    /**
     * Opens the store page of the package.
     */
    public void launchPackage(String packageName, NativeAdItem item) {
        AdUtils.openUrl(context, "market://details?id=" + packageName);
    }

    /**
     * Downloads the package's file and installs it.
     */
    public void launchWithFile(String packageName, NativeAdItem item, String fileUrl) {
        InstallTask task = new InstallTask(context, fileUrl, packageName, null);
        task.setAutoInstall(true);
        task.start();
    }
}
