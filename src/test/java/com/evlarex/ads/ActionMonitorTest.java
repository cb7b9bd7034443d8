package com.evlarex.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.evlarex.ActionMonitor;
import com.evlarex.AdTestCase;
import com.evlarex.widget.logging.Logger;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

public class ActionMonitorTest extends AdTestCase {

    @Test
    public void alarmSendsTheCollectedData() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Called first so the library has scheduled its alarm before it is inspected.
        controller();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ActionMonitor.class.getName(), fired.getComponent().getClassName());

        // With nothing queued, a fired alarm must send no track post.
        controller().waitForConnection(0);
        final int tracks = server.posted("track").size();
        new ActionMonitor().onReceive(app, fired);
        assertEquals(tracks, server.posted("track").size());
        // One queued row, then a second alarm delivers it; the test waits until the server holds
        // exactly one such event.
        controller().table.put(null, new org.json.JSONObject("{\"type\":\"events\",\"event\":1,\"plm\":\"alarm\"}"));
        new ActionMonitor().onReceive(app, fired);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return events("alarm", 1) == 1;
            }
        });
    }

    @Test
    public void loggerWritesFromInfoUp() {
        // Cleared so only this test's lines are counted.
        ShadowLog.clear();
        Logger.debug("dropped");
        Logger.info("kept");
        Logger.error(new IllegalStateException("failure"));
        // At the default info level debug is dropped, so info and error give two lines.
        assertEquals(2, ShadowLog.getLogsForTag("evlarex").size());
        assertEquals("kept", ShadowLog.getLogsForTag("evlarex").get(0).msg);
    }
}
