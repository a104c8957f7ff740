/*
 * Tests how alarms are scheduled and fired, with the clock held at NOW. Alarms are saved through
 * IDataAccess and AlarmManagerHelper.setNextAlarm places the next one in the shadow AlarmManager.
 * fire() then delivers that broadcast at 10:30 and returns the alarm passed to AlarmActivity. The
 * tests then check what stays stored and scheduled: a one-shot alarm or a snooze copy is deleted,
 * a one-shot alarm with another day loses only today, and a boot broadcast schedules the soonest
 * alarm.
 */
package com.sellerex.alarm.main;

import static com.sellerex.alarm.TestHost.NOW;
import static com.sellerex.alarm.TestHost.alarm;
import static com.sellerex.alarm.TestHost.alarmManager;
import static com.sellerex.alarm.TestHost.app;
import static com.sellerex.alarm.TestHost.idle;
import static com.sellerex.alarm.TestHost.scheduledAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sellerex.alarm.TestHost;
import com.sellerex.alarm.activity.AlarmActivity;
import com.sellerex.alarm.data.DataAccess;
import com.sellerex.alarm.data.IDataAccess;
import com.sellerex.alarm.model.Alarm;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmManagerHelperTest {

    private final IDataAccess da = DataAccess.getInstance(app());

    @Rule
    public final ExternalResource clock = TestHost.clockAtNow();

    /**
     * Turns off repeat and clears every day except Thursday, which keeps the value TestHost.alarm
     * gave it, and Saturday, which follows the argument.
     */
    private Alarm oneShot(boolean saturdayToo) {
        Alarm alarm = alarm(10, 30, true);
        alarm.repeat = false;
        alarm.mon = alarm.tue = alarm.wed = alarm.fri = alarm.sun = false;
        alarm.sat = saturdayToo;
        da.updateAlarm(alarm);
        return alarm;
    }

    /** The scheduled broadcast reaches the receiver at its time, as a copy like the system's. */
    private Alarm fire() {
        // Moves the clock to 10:30 today, the alarm's own time, before the broadcast is delivered.
        TestHost.fixTime(NOW.withTime(10, 30, 0, 0));
        // Needs an alarm already scheduled, so setNextAlarm must run first; otherwise
        // peekNextScheduledAlarm returns null and this call fails.
        app().sendBroadcast(new Intent(shadowOf(alarmManager().peekNextScheduledAlarm().operation).getSavedIntent()));
        idle();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
        // The alarm is read back from the ALARM_TAG extra so its id can be compared with the alarm
        // that was scheduled.
        return (Alarm) started.getSerializableExtra(AlarmManagerHelper.ALARM_TAG);
    }

    @Test
    public void firedOneShotAlarmIsDeletedAndNothingStaysScheduledForIt() {
        Alarm oneShot = oneShot(false);
        AlarmManagerHelper.setNextAlarm(app());
        assertEquals(oneShot.id, scheduledAlarm().id);

        assertEquals(oneShot.id, fire().id);
        assertEquals(0, da.getCount());
        // Once the only alarm is deleted, nothing is left to schedule.
        assertNull(scheduledAlarm());
    }

    @Test
    public void firedSnoozeCopyIsDeleted() {
        Alarm original = alarm(6, 0, true);
        da.updateAlarm(original);
        Alarm copy = oneShot(false);
        // The copy is saved again with originalId set; it is the alarm fire() receives, ahead of
        // the original at 6:00.
        copy.originalId = original.id;
        da.updateAlarm(copy);
        AlarmManagerHelper.setNextAlarm(app());

        assertEquals(copy.id, fire().id);
        // Only the copy is deleted, and the original stays as the single alarm in the store.
        assertEquals(original.id, da.getAlarms().get(0).id);
        assertEquals(1, da.getCount());
    }

    @Test
    public void firedOneShotAlarmWithAnotherDayLosesOnlyToday() {
        Alarm oneShot = oneShot(true);
        AlarmManagerHelper.setNextAlarm(app());

        fire();
        Alarm stored = da.getAlarms().get(0);
        // Thursday, the day that just fired, is cleared, while Saturday and the alarm itself
        // remain.
        assertTrue(!stored.thr && stored.sat);
        assertEquals(oneShot.id, scheduledAlarm().id);
        assertTrue(!scheduledAlarm().thr);
        // From Thursday, the next Saturday at 10:30 is NOW plus two days.
        assertEquals(NOW.plusDays(2).withTime(10, 30, 0, 0).getMillis(), alarmManager().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void bootCompletedSchedulesTheSoonestAlarm() {
        da.updateAlarm(alarm(10, 15, false));
        Alarm soonest = alarm(10, 45, true);
        da.updateAlarm(alarm(11, 0, true));
        // The soonest alarm is saved last, so the choice below depends on time and not on the
        // order of saving.
        da.updateAlarm(soonest);

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(soonest.id, scheduledAlarm().id);
        // The alarm at 10:45 today is chosen over the one at 11:00 and over the 10:15 alarm built
        // with false.
        assertEquals(NOW.withTime(10, 45, 0, 0).getMillis(), alarmManager().peekNextScheduledAlarm().triggerAtTime);
    }
}
