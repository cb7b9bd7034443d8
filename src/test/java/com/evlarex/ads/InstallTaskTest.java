package com.evlarex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import com.evlarex.AdTestCase;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InstallTaskTest extends AdTestCase {

    @Test
    public void downloadsTracksInstallsAndLaunches() throws Exception {
        final android.app.Application app = RuntimeEnvironment.getApplication();
        final PackageManager pm = app.getPackageManager();
        // The package manager must resolve a launcher activity for "app", or the launch after
        // installing has nothing to start.
        ComponentName main = new ComponentName("app", "app.Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);

        List<Integer> installed = finishedInstalls();
        // A store link, no file, and a tracker URL that is hit once before the installer reports
        // back.
        InstallTask task = new InstallTask(app, "market://details?id=app", null, url("t/installed"));
        // Auto-download is on with files under files/ and wifi-only off, so the APK comes from
        // files/app.apk.
        task.configureDownload(true, url("files/"), false);
        task.setAutoInstall(true);
        task.openApp = true;
        task.start();
        // The task listens for this package-scoped status broadcast. Its receiver existing means
        // the install session is open.
        final Intent status = new Intent(app.getPackageName() + ".INSTALL_STATUS").setPackage(app.getPackageName());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).hasReceiverForIntent(status);
            }
        });
        assertEquals(true, server.requests().contains("GET /files/app.apk 200"));
        assertEquals(1, server.hits("installed"));

        // the installer's part: it asks the user to confirm, then reports success
        status.putExtra(PackageInstaller.EXTRA_SESSION_ID, pm.getPackageInstaller().getAllSessions().get(0).getSessionId());
        Intent confirm = new Intent("confirm.install");
        app.sendBroadcast(new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals("confirm.install", nextStarted().getAction());
        // A pending-user-action status starts only the confirm intent; nothing else may start
        // before success is reported.
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // Success with openApp set launches the app's launcher activity and counts one finished
        // install.
        assertEquals(main, nextStarted().getComponent());
        assertEquals(1, installed.size());
    }

    @Test
    public void opensTheStoreWithoutAutoDownload() throws Exception {
        // Without auto-download, the store link is opened directly.
        InstallTask task = new InstallTask(RuntimeEnvironment.getApplication(), "market://details?id=app", null, null);
        task.configureDownload(false, url("files/"), false);
        task.start();
        assertEquals("market://details?id=app", nextStarted().getDataString());
    }

    @Test
    public void opensTheLinkWhenWifiOnlyIsOffWifi() throws Exception {
        InstallTask task = new InstallTask(RuntimeEnvironment.getApplication(), url("files/app.apk"), "app", null);
        // Wifi-only is on and the device is off wifi, so the link is opened as is and nothing is
        // downloaded.
        task.configureDownload(true, null, true);
        task.start();
        assertEquals(url("files/app.apk"), nextStarted().getDataString());
        assertFalse(server.requests().contains("GET /files/app.apk 200"));
    }
}
