/*
 * Tests MainActivity's alarm list from a launcher start, with Joda-Time frozen at NOW and a tall
 * h800dp screen so that the RecyclerView lays out the cards the tests read. Each test seeds alarms
 * or settings through IDataAccess, starts the app, then drives it through card clicks, toolbar
 * menu items and the dialogs they open. It checks both the stored values and the screen. menu()
 * and ok() idle the main looper after each action, so posted work has run before the assertions.
 */
package com.sellerex.alarm.activity;

import static com.sellerex.alarm.TestHost.NOW;
import static com.sellerex.alarm.TestHost.alarm;
import static com.sellerex.alarm.TestHost.app;
import static com.sellerex.alarm.TestHost.idle;
import static com.sellerex.alarm.TestHost.idleFor;
import static com.sellerex.alarm.TestHost.scheduledAlarm;
import static com.sellerex.alarm.TestHost.startFromLauncher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sellerex.alarm.R;
import com.sellerex.alarm.TestHost;
import com.sellerex.alarm.data.DataAccess;
import com.sellerex.alarm.data.IDataAccess;
import com.sellerex.alarm.model.Alarm;
import com.sellerex.alarm.utilities.HijriCalendar;
import com.sellerex.alarm.utilities.Utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class AlarmListTest {

    private final IDataAccess da = DataAccess.getInstance(app());
    private MainActivity activity;

    @Rule
    public final ExternalResource clock = TestHost.clockAtNow();

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View card(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.fragment_alarm_list_recyclerview);
        // Only laid-out positions have a view holder; a position off screen would give null here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void menu(int itemId) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private AlertDialog dialog() {
        // The dialog shown most recently, whichever code built it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listShowsDatesCountdownAndStoredAlarmsInOrder() {
        Alarm later = alarm(11, 30, true);
        // The later alarm gets index 1 and the off 10:15 alarm keeps the default; the cards come
        // out as 10:15, then 11:30.
        later.index = 1;
        da.updateAlarm(later);
        Alarm off = alarm(10, 15, false);
        da.updateAlarm(off);
        activity = startFromLauncher();

        assertEquals(HijriCalendar.getHijriDate(NOW, 0), text(R.id.hijri_date));
        assertEquals("Thursday Dec 17, 2026", text(R.id.common_date));
        // Countdown from 10:00 to the only alarm that is on, 11:30: 1 h 30 min as
        // hours:minutes:seconds; the off 10:15 alarm is skipped.
        assertEquals("01:30:00", text(R.id.next_alarm_time));
        assertEquals(Utilities.getCommonDayPlusTimeString(activity, NOW.withTime(11, 30, 0, 0)), text(R.id.next_alarm_date));
        assertEquals("10:15", ((TextView) card(0).findViewById(R.id.card_alarm_time)).getText().toString());
        assertEquals("11:30", ((TextView) card(1).findViewById(R.id.card_alarm_time)).getText().toString());

        // The clock ticks every second.
        TestHost.fixTime(NOW.plusSeconds(1));
        idleFor(1000);
        assertEquals("01:29:59", text(R.id.next_alarm_time));
    }

    @Test
    public void switchingTheOnlyAlarmOffStoresItAndClearsTheCountdown() {
        da.updateAlarm(alarm(11, 30, true));
        activity = startFromLauncher();

        card(0).findViewById(R.id.card_alarm_switch).performClick();
        idleFor(1000);
        assertTrue(!da.getAlarms().get(0).on);
        assertNull(scheduledAlarm());
        // No alarm is on, so both the countdown and the date show dashes.
        assertEquals("--:--:--", text(R.id.next_alarm_time));
        assertEquals("--:--", text(R.id.next_alarm_date));
    }

    @Test
    public void longPressDeletesTheAlarm() {
        da.updateAlarm(alarm(11, 30, true));
        activity = startFromLauncher();

        // A long press deletes at once; no confirmation dialog is answered.
        card(0).performLongClick();
        idle();
        assertEquals(0, da.getCount());
        assertNull(scheduledAlarm());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.fragment_alarm_list_recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void translationDialogStoresTheChosenFile() {
        activity = startFromLauncher();
        menu(R.id.action_translation);

        // The dialog's custom view holds the ListView of translation files as its first child.
        ListView files = (ListView) ((ViewGroup) dialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            if (files.getAdapter().getItem(i).equals("tr_Turkish.txt"))
                files.getAdapter().getView(i, null, files).performClick();
        ok();
        assertEquals("tr_Turkish.txt", da.getTranslationFile());
    }

    @Test
    public void hijriAdjustmentIsStoredAndTheDateFollows() {
        activity = startFromLauncher();
        menu(R.id.action_hijri);

        // The adjustments run from -2 to +2, so position 3 stands for +1, as the stored value
        // below confirms.
        dialog().getListView().setItemChecked(3, true);
        ok();
        // One second lets the clock tick redraw the Hijri date.
        idleFor(1000);
        assertEquals(1, da.getHijriAdj());
        // The stored +1 adds a day before conversion, so the shown date is tomorrow's Hijri date.
        assertEquals(HijriCalendar.getHijriDate(NOW.plusDays(1)), text(R.id.hijri_date));
    }

    @Test
    public void colourDialogStoresTheColourAndTheScreenTakesIt() {
        activity = startFromLauncher();
        menu(R.id.action_color);

        // Position 3 is the fourth colour, the one THEMES pairs with the red theme.
        dialog().getListView().setItemChecked(3, true);
        ok();
        int red = Utilities.getPrimaryColor(activity, 3);
        assertEquals(3, da.getColorIndex());
        // Both the button tint and the date text take the chosen colour.
        assertEquals(red, ((FloatingActionButton) activity.findViewById(R.id.fab)).getBackgroundTintList().getDefaultColor());
        assertEquals(red, ((TextView) activity.findViewById(R.id.hijri_date)).getCurrentTextColor());
    }

    @Test
    public void shareAndRateStartTheirIntents() {
        activity = startFromLauncher();
        menu(R.id.action_share);
        Intent share = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with the app's package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.sellerex.alarm"));

        // With no store app, Rate falls back to the web address.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sellerex.alarm"));
        // A browser that answers the web intent; with checkActivities on, starting an intent that
        // nothing resolves would throw.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app()).checkActivities(true);
        menu(R.id.action_rate);
        // Only the data of the started intent is compared.
        assertEquals(web.getData(), shadowOf(app()).getNextStartedActivity().getData());
    }
}
