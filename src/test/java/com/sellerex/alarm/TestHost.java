/*
 * Gathers the helpers the Robolectric tests share: the application, a JUnit rule that freezes
 * Joda-Time's clock, launching MainActivity from the launcher intent, running the main looper,
 * building alarm records, reading what the shadow AlarmManager has queued, and a finger release on
 * a view. Tests that move time call fixTime under the clockAtNow rule, whose after() puts the
 * system clock back once each test ends.
 */
package com.sellerex.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.sellerex.alarm.activity.MainActivity;
import com.sellerex.alarm.main.AlarmManagerHelper;
import com.sellerex.alarm.model.Alarm;

import java.time.Duration;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * What the tests share: the host's part (start from the launcher, the looper, the clock) and
 * what AlarmManager holds.
 */
public final class TestHost {

    /** Thursday 17 December 2026, 10:00. */
    public static final DateTime NOW = new DateTime(2026, 12, 17, 10, 0);

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Freezes Joda-Time's clock, so every new DateTime() reads this instant until
     * setCurrentMillisSystem; tests call it again to step time forward.
     */
    public static void fixTime(DateTime now) {
        DateTimeUtils.setCurrentMillisFixed(now.getMillis());
    }

    /** Joda-Time's clock stands at NOW during each test. */
    public static ExternalResource clockAtNow() {
        return new ExternalResource() {
            @Override
            protected void before() {
                fixTime(NOW);
            }

            @Override
            protected void after() {
                // Returns to the system clock so a frozen time cannot carry into the next test.
                DateTimeUtils.setCurrentMillisSystem();
            }
        };
    }

    public static ActivityController<MainActivity> launch() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup() runs create, start, post-create, resume and visible, so the returned controller
        // holds an activity already on screen.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    public static MainActivity startFromLauncher() {
        return launch().get();
    }

    public static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs the delayed tasks that fall due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A repeating alarm, every day. */
    public static Alarm alarm(int hour, int minute, boolean on) {
        Alarm alarm = new Alarm();
        alarm.hourOfDay = hour;
        alarm.minuteOfHour = minute;
        alarm.on = on;
        alarm.repeat = true;
        alarm.originalId = -1;
        alarm.toneIndex = 2;
        alarm.volume = 5;
        alarm.title = "Alarm " + hour;
        // All seven days set with repeat on; a snooze copy in AlarmActivityTest keeps only
        // Thursday.
        alarm.mon = alarm.tue = alarm.wed = alarm.thr = alarm.fri = alarm.sat = alarm.sun = true;
        return alarm;
    }

    public static ShadowAlarmManager alarmManager() {
        return shadowOf(app().getSystemService(AlarmManager.class));
    }

    /** The alarm that AlarmManager will deliver next, null when none is scheduled. */
    public static Alarm scheduledAlarm() {
        ShadowAlarmManager.ScheduledAlarm next = alarmManager().peekNextScheduledAlarm();
        // The alarm is read back from the serializable extra under ALARM_TAG in the intent saved
        // with the earliest PendingIntent.
        return next == null ? null : (Alarm) shadowOf(next.operation).getSavedIntent()
                .getSerializableExtra(AlarmManagerHelper.ALARM_TAG);
    }

    /** Releases a finger at x after touching there, as a slide ends. */
    public static void release(View view, float x) {
        // Both events use the same x: the SeekBar jumps to that spot on DOWN and the UP ends the
        // drag there, which is where CustomDragSwitch checks its progress.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
    }
}
