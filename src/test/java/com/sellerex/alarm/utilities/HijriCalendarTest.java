/*
 * Checks HijriCalendar.getHijriDate. A date built as 1 Ramadan 1447 in Joda's IslamicChronology
 * and converted to ISO must be named that same day, and the adjustment argument moves it by whole
 * days, back across the month boundary for -1.
 */
package com.sellerex.alarm.utilities;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.chrono.IslamicChronology;
import org.junit.Test;

public class HijriCalendarTest {

    @Test
    public void hijriDateNamesTheMonthAndTheAdjustmentShiftsByDays() {
        DateTime firstOfRamadan = new DateTime(1447, 9, 1, 12, 0, IslamicChronology.getInstance())
                .withChronology(ISOChronology.getInstance());
        assertEquals("1 Ramadan 1447 AH", HijriCalendar.getHijriDate(firstOfRamadan));
        assertEquals("29 Shaban 1447 AH", HijriCalendar.getHijriDate(firstOfRamadan, -1));
        assertEquals("2 Ramadan 1447 AH", HijriCalendar.getHijriDate(firstOfRamadan, 1));
    }
}
