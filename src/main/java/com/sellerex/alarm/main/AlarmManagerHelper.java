package com.sellerex.alarm.main;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.sellerex.alarm.activity.AlarmActivity;
import com.sellerex.alarm.data.DataAccess;
import com.sellerex.alarm.data.IDataAccess;
import com.sellerex.alarm.model.Alarm;

import java.io.InvalidClassException;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Receives both the scheduled alarm broadcast and boot completion. Only one alarm is ever pending
 * with the system: the soonest active one, recomputed each time an alarm fires.
 */
public class AlarmManagerHelper extends BroadcastReceiver {

    // Reference to the alarm.
    public static final String ALARM_TAG = "com.sellerex.alarm.main.AlarmManagerHelper_Alarm";

    /**
     * Every pending intent uses this request code and the same component, so they all match each
     * other. Scheduling replaces the previous alarm, and cancelling with any Alarm removes it.
     */
    private static final int REQUEST_CODE = 77;

    /**
     * Called on receipt of alarm intent. Sets the next alarm and starts the AlarmActivity.
     *
     * @param context of this receiver.
     * @param intent  containing the alarm.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // If null, then just do nothing.
        if (intent != null) {
            // The system drops AlarmManager alarms on reboot, so the soonest alarm is rescheduled
            // here.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                // Just need to set the next alarm.
                setNextAlarm(context);
            } else {
                try {
                    // Broadcasts without the alarm extra are ignored entirely, with no
                    // rescheduling.
                    if (checkAlarmIntent(intent)) {
                        Intent i = new Intent(context, AlarmActivity.class);

                        IDataAccess da = DataAccess.getInstance(context);
                        Alarm alarm = (Alarm) intent.getSerializableExtra(ALARM_TAG);

                        // If snoozed, then we should delete this snoozed alarm.
                        if (alarm.originalId > -1) da.deleteAlarm(alarm.id);

                        // If this was not a repeating alarm, then just switch off the active day.
                        // If no days are left active, we should remove this alarm as it was not repeating.
                        if (!alarm.repeat) {
                            // Joda numbers days 1 = Monday to 7 = Sunday, the same numbering
                            // setActiveOnDay uses.
                            int day = new LocalDate().getDayOfWeek();
                            alarm.setActiveOnDay(day, false);
                            if (!alarm.hasActiveDay()) {
                                da.deleteAlarm(alarm.id);
                            } else {
                                da.updateAlarm(alarm);
                            }
                        }

                        // Set the next alarm once this one is deleted or has lost today, so that
                        // nothing stays scheduled for it.
                        setNextAlarm(context);

                        i.putExtra(ALARM_TAG, alarm);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }

                } catch (InvalidClassException e) {
                    // Ensure the next alarm is always set.
                    setNextAlarm(context);

                    // The alarm extra could not be read, so start the alarm activity without it.
                    Log.e("AlarmManagerHelper", e.toString());

                    Intent i = new Intent(context, AlarmActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }
        }
    }

    /**
     * Check if the intent is an alarm intent.
     *
     * @param i intent to check.
     * @return true for alarm intent, false otherwise.
     */
    private boolean checkAlarmIntent(Intent i) throws InvalidClassException {
        try {
            return i.hasExtra(ALARM_TAG);
        } catch (Exception e) {
            // Any failure while reading the extras becomes InvalidClassException. This lets
            // onReceive still reschedule and open the alarm screen without the alarm data.
            throw new InvalidClassException("com.sellerex.alarm.model.Alarm", "java.io.InvalidClassException");
        }
    }

    /**
     * Sets the next alarm.
     *
     * @param context of broadcast receiver.
     */
    public static void setNextAlarm(Context context) {
        IDataAccess da = DataAccess.getInstance(context);
        ArrayList<Alarm> alarms = da.getAlarms();
        // Stays 0 when no alarm is on. Listeners then receive 0 instead of a time.
        long milliseconds = 0;

        // First just cancel the alarm.
        Alarm nextAlarm = new Alarm();
        // Extras are not part of PendingIntent matching, so a blank Alarm cancels whatever is
        // scheduled under REQUEST_CODE.
        cancelAlarm(context, nextAlarm);

        // If no alarms, then do nothing.
        if (alarms.size() > 0) {
            // Used for calculation.
            DateTime dt = new DateTime()
                    .withSecondOfMinute(0)
                    .withMillisOfSecond(0);

            // Find the soonest alarm time.
            nextAlarm = null;
            for(Alarm alarm : alarms) {
                if (alarm.on) {
                    long calculatedTime = alarm.getMilliseconds(dt.getMillis());
                    // Keeps the earliest time. On a tie, the alarm listed first wins.
                    if (nextAlarm == null || milliseconds == 0 || calculatedTime < milliseconds) {
                        nextAlarm = alarm;
                        milliseconds = calculatedTime;
                    }
                }
            }

            // If there is an alarm, then set it.
            if (nextAlarm != null) setAlarm(context, nextAlarm, milliseconds);
        }

        // Notify all listeners to say that the active alarm has been updated.
        Intent i = new Intent(Broadcast.NEW_ALARM_SET);
        i.putExtra(Broadcast.NEW_ALARM_SET, milliseconds);
        Broadcast.send(context, i);
    }

    /**
     * Set an alarm.
     *
     * @param context       of broadcast receiver.
     * @param alarm         to set.
     * @param milliseconds  time of alarm in milliseconds.
     */
    @SuppressLint("NewApi")
    private static void setAlarm(Context context, Alarm alarm, long milliseconds) {
        // Create pending intent for this alarm.
        PendingIntent pendingIntent = createPendingIntent(context, alarm);

        // Get alarm manager and set the alarm.
        AlarmManager am = (AlarmManager) context.getSystemService(MainApp.ALARM_SERVICE);

        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // From M on, setExactAndAllowWhileIdle still fires in Doze. From KitKat, set() is inexact,
        // so setExact is needed to ring on the minute.
        if (currentApiVersion >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, milliseconds, pendingIntent);
        } else if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, milliseconds, pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, milliseconds, pendingIntent);
        }
    }

    /**
     * Cancel an alarm.
     *
     * @param context   of broadcast receiver.
     * @param alarm     to cancel.
     */
    public static void cancelAlarm(Context context, Alarm alarm) {
        // Create pending intent for this alarm.
        PendingIntent pendingIntent = AlarmManagerHelper.createPendingIntent(context, alarm);

        // Cancel the alarm.
        AlarmManager am = (AlarmManager) context.getSystemService(MainApp.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    /**
     * Creates a pending intent to start the alarm
     *
     * @param context   of broadcast receiver.
     * @param alarm     to add in the intent.
     * @return pending intent.
     */
    private static PendingIntent createPendingIntent(Context context, Alarm alarm) {
        // Create pending intent for this alarm.
        Intent i = new Intent(context, AlarmManagerHelper.class);
        i.putExtra(ALARM_TAG, alarm);
        // FLAG_UPDATE_CURRENT replaces the extras of the existing pending intent, so the newly
        // chosen alarm is the one delivered.
        return PendingIntent.getBroadcast(context, REQUEST_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
