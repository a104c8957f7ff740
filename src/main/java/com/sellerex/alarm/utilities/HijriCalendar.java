package com.sellerex.alarm.utilities;

import org.joda.time.DateTime;
import org.joda.time.chrono.IslamicChronology;

/**
 * Hijri dates from Joda-Time's Islamic chronology.
 */
public class HijriCalendar {

    private static final String[] MONTHS = {"Muharram", "Safar", "Rabi al-Awwal", "Rabi al-Thani",
            "Jumada al-Awwal", "Jumada al-Thani", "Rajab", "Shaban", "Ramadan", "Shawwal",
            "Dhu al-Qadah", "Dhu al-Hijjah"};

    public static String getHijriDate(DateTime dt) {
        return getHijriDate(dt, 0);
    }

    /**
     * @param adj days added to the date before it is converted, -2 to +2.
     * @return the Hijri date, for example "6 Rajab 1448 AH".
     */
    public static String getHijriDate(DateTime dt, int adj) {
        DateTime hijri = dt.plusDays(adj).withChronology(IslamicChronology.getInstance(dt.getZone()));
        return hijri.getDayOfMonth() + " " + MONTHS[hijri.getMonthOfYear() - 1] + " " + hijri.getYear() + " AH";
    }
}
