package com.evlarex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.evlarex.AdTestCase;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InstallTaskTest extends AdTestCase {

    @Test
    public void downloadsTracksInstallsAndLaunches() throws Exception {
        final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName main = new ComponentName("app", "app.Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);

        List<Integer> installed = finishedInstalls();
        InstallTask task = new InstallTask(RuntimeEnvironment.getApplication(), "market://details?id=app", null, url("t/installed"));
        task.configureReferrer(true, url("files/"), false);
        task.setAutoInstall(true);
        task.postRun = true;
        task.start2();
        assertEquals(main, nextStarted().getComponent());
        assertEquals(true, server.requests().contains("GET /files/app.apk 200"));
        assertEquals(1, server.hits("installed"));
        idle();
        assertEquals(1, installed.size());
    }

    @Test
    public void opensTheStoreWithoutAutoDownload() throws Exception {
        InstallTask task = new InstallTask(RuntimeEnvironment.getApplication(), "market://details?id=app", null, null);
        task.configureReferrer(false, url("files/"), false);
        task.start2();
        assertEquals("market://details?id=app", nextStarted().getDataString());
    }

    @Test
    public void opensTheLinkWhenWifiOnlyIsOffWifi() throws Exception {
        InstallTask task = new InstallTask(RuntimeEnvironment.getApplication(), url("files/app.apk"), "app", null);
        task.configureReferrer(true, null, true);
        task.start2();
        assertEquals(url("files/app.apk"), nextStarted().getDataString());
        assertFalse(server.requests().contains("GET /files/app.apk 200"));
    }
}
