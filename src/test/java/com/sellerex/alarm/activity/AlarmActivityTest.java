/*
 * Drives AlarmActivity under Robolectric with Joda-Time frozen at NOW: each test builds an alarm,
 * opens the activity with it as an ALARM_TAG extra, then checks the screen, the tone's player, the
 * volume and vibration, and what dismissing or snoozing leaves in storage and AlarmManager. The
 * player is read by reflection from CustomMediaPlayer's static mp field, so the checks follow
 * whichever player the app holds at that moment. ShadowMediaPlayer is told that every source lasts
 * 60 seconds, which lets idleFor reach the end of a tone.
 */
package com.sellerex.alarm.activity;

import static com.sellerex.alarm.TestHost.NOW;
import static com.sellerex.alarm.TestHost.alarm;
import static com.sellerex.alarm.TestHost.app;
import static com.sellerex.alarm.TestHost.idle;
import static com.sellerex.alarm.TestHost.idleFor;
import static com.sellerex.alarm.TestHost.release;
import static com.sellerex.alarm.TestHost.scheduledAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellerex.alarm.R;
import com.sellerex.alarm.TestHost;
import com.sellerex.alarm.data.DataAccess;
import com.sellerex.alarm.data.IDataAccess;
import com.sellerex.alarm.main.AlarmManagerHelper;
import com.sellerex.alarm.model.Alarm;
import com.sellerex.alarm.utilities.CustomMediaPlayer;
import com.sellerex.alarm.utilities.HijriCalendar;
import com.sellerex.alarm.utilities.TypeFaceProvider;
import com.sellerex.alarm.view.CustomDragSwitch;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    /**
     * Used to seed alarms and settings and to read back what the activity stored.
     */
    private final IDataAccess da = DataAccess.getInstance(app());
    private final AudioManager audio = app().getSystemService(AudioManager.class);
    private ActivityController<AlarmActivity> controller;
    private AlarmActivity activity;

    @Rule
    public final ExternalResource clock = TestHost.clockAtNow();

    @Before
    public void setUp() {
        // Every data source reports a 60000 ms duration and no preparation delay, so a tone
        // completes after idleFor(60000).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private void open(Alarm alarm) {
        Intent intent = new Intent(app(), AlarmActivity.class);
        if (alarm != null) intent.putExtra(AlarmManagerHelper.ALARM_TAG, alarm);
        // setup() takes the activity through create to resume; idle() afterwards runs what it
        // posted while starting.
        controller = Robolectric.buildActivity(AlarmActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private static MediaPlayer player() throws Exception {
        // Reads the static field by reflection; it is null after the activity is destroyed and
        // when the tone could not be played, as later checks assert.
        Field mp = CustomMediaPlayer.class.getDeclaredField("mp");
        mp.setAccessible(true);
        return (MediaPlayer) mp.get(null);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAlarmPlaysItsToneAndDismissStopsIt() throws Exception {
        // With an Arabic file, the passage check below can match letters in the Arabic range
        // followed by two spaces and a digits:digits pair.
        da.updateTranslationFile("ar_Arabic.txt");
        Alarm alarm = alarm(10, 0, true);
        alarm.title = "Fajr";
        alarm.useVibrate = true;
        alarm.volume = 7;
        open(alarm);

        assertEquals("Fajr", text(R.id.alarm_activity_title));
        // The weekday of NOW, then its medium date in the test locale; only the start of the line
        // is compared.
        assertTrue(text(R.id.alarm_activity_date).startsWith("Thursday Dec 17, 2026"));
        assertEquals(HijriCalendar.getHijriDate(NOW), text(R.id.alarm_activity_date_hijri));
        assertEquals("10:00", text(R.id.alarm_activity_time));
        assertNotNull(((ImageView) activity.findViewById(R.id.alarm_activity_image)).getDrawable());
        TextView passage = (TextView) activity.findViewById(R.id.alarm_activity_text);
        // The displayed text is the failure message, so a mismatch shows what the screen held.
        assertTrue(passage.getText().toString(), passage.getText().toString().matches("[\\u0600-\\u06FF ]+  \\d+:\\d+"));
        assertEquals(TypeFaceProvider.getTypeFace(activity, "NefelSereke"), passage.getTypeface());
        // 22 sp converted to pixels with the scaled density, with a small tolerance for float
        // rounding.
        assertEquals(22 * activity.getResources().getDisplayMetrics().scaledDensity, passage.getTextSize(), 0.01);
        // This alarm has no snoozeMinutes set and switch_container is hidden; the snooze test,
        // with 10 minutes, hides switch_container_single instead.
        assertEquals(View.GONE, activity.findViewById(R.id.switch_container).getVisibility());

        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        // At the tone's end a fresh player loops it; the finished one is released.
        MediaPlayer first = player();
        // Moving the looper 60 s reaches the 60000 ms duration from setUp, so the first tone
        // completes.
        idleFor(60000);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        // The alarm's volume of 7 lands on the music stream.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(app().getSystemService(Vibrator.class)).isVibrating());

        // Released half way, the slider springs back; at an end, it dismisses.
        CustomDragSwitch dismiss = (CustomDragSwitch) activity.findViewById(R.id.alarm_activity_slider_dismiss_single);
        // A third of the width is neither end, so the slider returns to its layout start, which
        // the next line expects as 50.
        release(dismiss, dismiss.getWidth() / 3F);
        assertEquals(50, dismiss.getProgress());
        assertFalse(activity.isFinishing());
        release(dismiss, dismiss.getWidth());
        assertTrue(activity.isFinishing());
        // Finishing alone does not destroy the activity; walking the controller through the rest
        // of the lifecycle is what releases the player and stops the vibrator.
        controller.pause().stop().destroy();
        assertNull(player());
        assertFalse(shadowOf(app().getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void snoozeStoresAOneShotCopyDueInSnoozeMinutesAndSchedulesIt() throws Exception {
        Alarm alarm = alarm(10, 0, true);
        alarm.snoozeMinutes = 10;
        // Stored first; the copy's originalId is later checked against alarm.id, and the count
        // must reach 2, the original plus the copy.
        da.updateAlarm(alarm);
        open(alarm);
        assertEquals(View.GONE, activity.findViewById(R.id.switch_container_single).getVisibility());

        // An x of -1 puts the snooze slider at progress 0, an end away from its start, which
        // counts as a slide.
        release(activity.findViewById(R.id.alarm_activity_slider_snooze), -1);
        assertTrue(activity.isFinishing());
        // Polls for up to 200 × 10 ms, since the copy can reach AlarmManager after release
        // returns.
        for (int i = 0; i < 200 && scheduledAlarm() == null; i++) Thread.sleep(10);
        Alarm copy = scheduledAlarm();
        assertEquals(2, da.getCount());
        assertEquals(alarm.id, copy.originalId);
        assertEquals(10, copy.hourOfDay);
        assertEquals(10, copy.minuteOfHour);
        // A one-shot copy: repeat is off and only NOW's weekday, Thursday, is set.
        assertTrue(!copy.repeat && copy.thr && !copy.fri);
        // Triggers at NOW plus 10 minutes, 10:10, matching the copy's hour and minute.
        assertEquals(NOW.plusMinutes(10).getMillis(), TestHost.alarmManager().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void missingToneFileEndsThePlayAndTellsTheScreen() throws Exception {
        Alarm alarm = alarm(10, 0, true);
        // With toneIndex 0 and a file URI, the source given to the player is registered below to
        // fail with IOException.
        alarm.toneIndex = 0;
        alarm.setToneSDUri(Uri.parse("file:///sdcard/gone.mp3"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(app(), alarm.getToneSDUri()), new IOException("missing"));
        open(alarm);
        assertNull(player());
        // After the failure no player is held and FLAG_KEEP_SCREEN_ON is cleared, so the screen is
        // free to turn off.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void openedWithNoAlarmRunsItsDefaultAlarm() throws Exception {
        // No extra: the activity runs its own alarm with no title and no snooze slider, and sets
        // the music stream to 12.
        open(null);
        assertEquals(View.GONE, activity.findViewById(R.id.alarm_activity_title).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.switch_container).getVisibility());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
