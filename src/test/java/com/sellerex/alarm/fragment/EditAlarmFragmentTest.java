/*
 * Drives the alarm editor inside MainActivity under Robolectric. Each test opens the editor from
 * the fab or from a tapped card, fills in the time picker and title, and saves. It then checks the
 * stored alarm, the list adapter and the next alarm held by the shadow AlarmManager. The clock
 * rule pins the time to TestHost.NOW so trigger times can be compared to the millisecond, and idle
 * or idleFor runs the main-looper work queued by clicks before anything is asserted.
 */
package com.sellerex.alarm.fragment;

import static com.sellerex.alarm.TestHost.NOW;
import static com.sellerex.alarm.TestHost.alarm;
import static com.sellerex.alarm.TestHost.alarmManager;
import static com.sellerex.alarm.TestHost.app;
import static com.sellerex.alarm.TestHost.idle;
import static com.sellerex.alarm.TestHost.idleFor;
import static com.sellerex.alarm.TestHost.scheduledAlarm;
import static com.sellerex.alarm.TestHost.startFromLauncher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.sellerex.alarm.R;
import com.sellerex.alarm.TestHost;
import com.sellerex.alarm.activity.MainActivity;
import com.sellerex.alarm.data.DataAccess;
import com.sellerex.alarm.data.IDataAccess;
import com.sellerex.alarm.model.Alarm;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EditAlarmFragmentTest {

    /**
     * This is the store the editor writes to, so the tests read their results from it directly.
     */
    private final IDataAccess da = DataAccess.getInstance(app());
    private MainActivity activity;

    @Rule
    public final ExternalResource clock = TestHost.clockAtNow();

    /**
     * Sets the fields that saving reads; the editor must already be on screen, or findViewById
     * returns null here.
     */
    private void setTime(int hour, int minute, String title) {
        TimePicker time = (TimePicker) activity.findViewById(R.id.edit_alarm_time);
        time.setCurrentHour(hour);
        time.setCurrentMinute(minute);
        ((EditText) activity.findViewById(R.id.edit_alarm_title)).setText(title);
    }

    private void save() {
        activity.findViewById(R.id.edit_alarm_save).performClick();
        // Runs the queued save and scheduling work so that the store and the AlarmManager are up
        // to date before the assertions.
        idle();
    }

    @Test
    public void newOneShotAlarmWithNoDayIsListedAndScheduledForTomorrow() {
        activity = startFromLauncher();
        activity.findViewById(R.id.fab).performClick();
        idle();
        setTime(9, 0, "Dhuhr");
        save();

        // With the list empty before this test, the new alarm is at position 0 and takes index 0.
        Alarm added = da.getAlarms().get(0);
        assertEquals("Dhuhr", added.title);
        assertEquals(0, added.index);
        // An originalId of -1 means the alarm is not a snooze copy of another alarm.
        assertEquals(-1, added.originalId);
        // With no day chosen, the editor sets Friday and not Thursday; in these tests Friday is
        // the day after NOW.
        assertTrue(added.on && !added.repeat && added.fri);
        assertFalse(added.thr);
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.fragment_alarm_list_recyclerview)).getAdapter().getItemCount());
        assertEquals(added.id, scheduledAlarm().id);
        // One day after NOW at 09:00:00.000 is the next Friday at 9:00, which matches the one day
        // set above.
        assertEquals(NOW.plusDays(1).withTime(9, 0, 0, 0).getMillis(), alarmManager().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void tappedCardIsEditedWithoutACopyAndRescheduled() {
        // The alarm comes from TestHost.alarm, which gives it the title "Alarm 12" that the editor
        // is expected to show.
        da.updateAlarm(alarm(12, 0, true));
        activity = startFromLauncher();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.fragment_alarm_list_recyclerview);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Gives the looper 300 ms so the move from the list to the editor completes before the
        // title is read.
        idleFor(300);
        assertEquals("Alarm 12", ((EditText) activity.findViewById(R.id.edit_alarm_title)).getText().toString());
        setTime(11, 15, "Edited");
        save();

        // The count stays at 1, so saving an alarm opened from a card replaces it instead of
        // adding a copy.
        assertEquals(1, da.getCount());
        Alarm edited = da.getAlarms().get(0);
        assertEquals("Edited", edited.title);
        assertEquals(11, edited.hourOfDay);
        assertEquals(15, edited.minuteOfHour);
        // Repeat and the days are kept from the original alarm, because only the time and title
        // were changed.
        assertTrue(edited.repeat && edited.mon && edited.sun);
        // The trigger is today at 11:15, which shows that 11:15 is still ahead of NOW and that the
        // repeating alarm is rescheduled for today.
        assertEquals(NOW.withTime(11, 15, 0, 0).getMillis(), alarmManager().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void cardTappedJustBeforeLeavingIsEditedOnReturn() {
        da.updateAlarm(alarm(12, 0, true));
        ActivityController<MainActivity> controller = TestHost.launch();
        activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.fragment_alarm_list_recyclerview);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Pauses, saves state and stops right after the tap, before the looper runs, so the move
        // to the editor is still queued while the activity is stopped.
        controller.pause().saveInstanceState(new Bundle()).stop();
        idleFor(300);
        // After start and resume, the editor must still open with the tapped alarm loaded.
        controller.start().resume();
        idle();
        assertEquals("Alarm 12", ((EditText) activity.findViewById(R.id.edit_alarm_title)).getText().toString());
    }

    @Test
    public void pickedNotificationSoundIsStoredWithToneIndexOne() {
        activity = startFromLauncher();
        activity.findViewById(R.id.fab).performClick();
        idle();
        Spinner tone = (Spinner) activity.findViewById(R.id.edit_alarm_tone);
        tone.setSelection(1);
        // The listener is called directly so that choosing item 1 starts the picker now, not at a
        // later layout pass.
        tone.getOnItemSelectedListener().onItemSelected(tone, null, 1, 1);

        ShadowActivity shadow = shadowOf(activity);
        // Selecting item 1 must start the system ringtone picker for a result, limited to
        // notification sounds.
        Intent picker = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // Sends the picker's answer back with the chosen URI, as the picker itself would, before
        // the alarm is saved.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        save();

        Alarm added = da.getAlarms().get(0);
        // Item 1 is stored as toneIndex 1, and the picked URI is kept as the alarm's notification
        // tone.
        assertEquals(1, added.toneIndex);
        assertEquals(sound, added.getToneNotifUri());
    }
}
