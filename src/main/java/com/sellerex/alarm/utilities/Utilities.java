package com.sellerex.alarm.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import com.sellerex.alarm.R;
import com.sellerex.alarm.model.Alarm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class Utilities {

    /**
     * One theme per colour, in the order of R.array.primary_colors.
     */
    private static final int[] THEMES = {R.style.IslamAlarmTheme_Green, R.style.IslamAlarmTheme_Blue,
            R.style.IslamAlarmTheme_Purple, R.style.IslamAlarmTheme_Red, R.style.IslamAlarmTheme_Teal,
            R.style.IslamAlarmTheme_Brown};

    public static int getPrimaryColor(Context context, int colorIndex) {
        return context.getResources().getIntArray(R.array.primary_colors)[colorIndex];
    }

    public static int getPrimaryTheme(int colorIndex) {
        return THEMES[colorIndex];
    }

    /**
     * @return the device's medium date pattern, which Joda-Time's DateTimeFormat reads.
     */
    public static String getDateFormatString(Context context) {
        return ((SimpleDateFormat) DateFormat.getMediumDateFormat(context)).toPattern();
    }

    /**
     * @return the id of the drawable with that name, 0 when there is none.
     */
    public static int getResId(String name) {
        try {
            return R.drawable.class.getField(name).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * @return the time of the soonest alarm that is on, as AlarmManagerHelper.setNextAlarm
     * schedules it, or 0 when no alarm is on.
     */
    public static long getNextAlarmMillis(ArrayList<Alarm> alarms) {
        long now = new DateTime().withSecondOfMinute(0).withMillisOfSecond(0).getMillis();
        long next = 0;
        for (Alarm alarm : alarms) {
            if (alarm.on) {
                long millis = alarm.getMilliseconds(now);
                if (next == 0 || millis < next) next = millis;
            }
        }
        return next;
    }

    public static String getCommonDayPlusDateString(Context context, DateTime dt) {
        return dt.dayOfWeek().getAsText() + " " + DateTimeFormat.forPattern(getDateFormatString(context)).print(dt);
    }

    public static String getCommonDayPlusTimeString(Context context, DateTime dt) {
        String pattern = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
        return dt.dayOfWeek().getAsText() + " " + DateTimeFormat.forPattern(pattern).print(dt);
    }
}
