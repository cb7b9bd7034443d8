package com.evlarex.ads;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;

import com.adkit.data.FileCache;
import com.base.util.AdUtils;
import com.base.util.HttpClient;
import com.core.common.CommonUtils;
import com.core.util.IoUtils;
import com.evlarex.widget.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets an app for a store or APK link: opens the store, or downloads the APK into the FileCache,
 * requests the tracker, hands the APK to the installer and launches the app, as configured.
 */
public class InstallTask {
    private final Context context;
    private final String url;
    private final String packageName;
    private final String trackerTemplate;
    /** Launch the package once the work is done. */
    public boolean openApp = false;
    private boolean autoDownload = false;
    private String downloadUrl = null;
    private boolean wifiOnly = false;
    private boolean autoInstall = false;

    public InstallTask(Context context, String url, String packageName, String trackerTemplate) {
        this.context = context;
        this.url = url;
        this.packageName = packageName;
        this.trackerTemplate = trackerTemplate;
    }

    /**
     * With autoDownload and a downloadUrl, a store link is fetched as downloadUrl + package +
     * ".apk" instead of being opened in the store; wifiOnly opens the link instead of downloading
     * while not on Wi-Fi.
     */
    public void configureDownload(boolean autoDownload, String downloadUrl, boolean wifiOnly) {
        this.autoDownload = autoDownload;
        this.downloadUrl = downloadUrl;
        this.wifiOnly = wifiOnly;
    }

    public void setAutoInstall(boolean autoInstall) {
        this.autoInstall = autoInstall;
    }

    /**
     * Runs the task on its own new thread.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runTask();
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }, "evlarex-install").start();
    }

    private void runTask() throws IOException {
        // An explicit packageName wins. Otherwise the package comes from the id parameter of a
        // market link, else it is null.
        String pkg = packageName != null ? packageName : packageOf(url);
        String apkUrl;
        if (CommonUtils.isMarketLink(url)) {
            // Without a download base and a package name, a store link can only be opened as it
            // is.
            if (!autoDownload || downloadUrl == null || pkg == null) {
                AdUtils.openUrl(context, url);
                return;
            }
            // For example, base "dl/" and package "a.b" give "dl/a.b.apk". The base must carry its
            // own trailing separator.
            apkUrl = downloadUrl + pkg + ".apk";
        } else {
            apkUrl = url;
        }
        // This check applies to store and direct APK links alike. The fallback opens the original
        // url, not apkUrl.
        if (wifiOnly && !isOnWifi()) {
            Logger.info("Not on Wi-Fi, opening " + url);
            AdUtils.openUrl(context, url);
            return;
        }
        Logger.debug("Downloading " + apkUrl);
        // The download blocks this worker thread. An IOException ends the task, and start() logs
        // it.
        File apk = new FileCache().download(apkUrl);
        // The tracker is requested after the download and before install or launch. Its response
        // is only logged.
        if (trackerTemplate != null) {
            HttpClient.HttpResponse res = HttpClient.get(trackerTemplate, null);
            Logger.debug("Tracker (" + res.getCode() + "): " + trackerTemplate);
        }
        if (autoInstall) {
            install(apk, pkg);
        } else {
            // Without autoInstall the app is only launched, which needs openApp and an installed
            // package.
            launch(pkg);
        }
    }

    /**
     * Launches the package when openApp is set and it can be launched.
     */
    private void launch(String pkg) {
        if (openApp && pkg != null) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkg);
            // The launch intent is null when the package is not installed or has no launcher
            // activity.
            if (launchIntent != null) {
                // NEW_TASK is required to start an activity from a context that is not an
                // Activity.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
        }
    }

    /**
     * The "id" query parameter of a market:// link, else null.
     */
    private static String packageOf(String link) {
        if (!CommonUtils.isMarketLink(link)) {
            return null;
        }
        return Uri.parse(link).getQueryParameter("id");
    }

    private boolean isOnWifi() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // No active network counts as not on Wi-Fi, so wifiOnly then opens the link.
        Network network = cm.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * Writes the APK into a PackageInstaller session and commits it; the installer reports its
     * status to a broadcast for this app, which starts the user's confirmation when the installer
     * asks for it and launches the package once it is installed.
     */
    private void install(File apk, final String pkg) throws IOException {
        PackageManager pm = context.getPackageManager();
        PackageInstaller installer = pm.getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        if (pkg != null) {
            params.setAppPackageName(pkg);
        }
        // The declared size matches the length given to openWrite below.
        params.setSize(apk.length());
        final int sessionId = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            OutputStream out = session.openWrite("base.apk", 0, apk.length());
            try {
                InputStream in = new FileInputStream(apk);
                try {
                    IoUtils.copy(in, out);
                } finally {
                    in.close();
                }
            } finally {
                out.close();
            }
            // The action is prefixed with this app's package, and the intent is addressed to this
            // app, so the status broadcast stays within it.
            Intent status = new Intent(context.getPackageName() + ".INSTALL_STATUS");
            status.setPackage(context.getPackageName());
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // the status of another session is not this task's
                    if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != sessionId) {
                        return;
                    }
                    int code = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                    // This status comes before the final one, so the receiver stays registered
                    // until success or failure arrives.
                    if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(confirm);
                        return;
                    }
                    // Unregistered on the first final status, which releases the receiver and its
                    // reference to this task.
                    context.unregisterReceiver(this);
                    if (code == PackageInstaller.STATUS_SUCCESS) {
                        launch(pkg);
                    } else {
                        Logger.warning("Install of " + pkg + " failed (" + code + "): "
                                + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                    }
                }
            };
            IntentFilter filter = new IntentFilter(status.getAction());
            // From API 33 a runtime receiver must declare whether it is exported. Not exported
            // keeps other apps from sending to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            // Using the session id as the request code keeps each session's PendingIntent
            // distinct. FLAG_MUTABLE lets the installer add its status extras.
            PendingIntent pending = PendingIntent.getBroadcast(context, sessionId, status,
                    PendingIntent.FLAG_MUTABLE);
            // commit returns at once, and the result arrives later through the receiver.
            session.commit(pending.getIntentSender());
            Logger.info("Install session " + sessionId + " committed for " + apk);
        } catch (IOException | RuntimeException e) {
            // On failure the session is abandoned and the error rethrown. close in finally runs on
            // both paths.
            session.abandon();
            throw e;
        } finally {
            session.close();
        }
    }
}
