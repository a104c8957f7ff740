package com.sellerex.alarm.model;

import android.net.Uri;

import com.sellerex.alarm.R;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Serializable so it can travel as an intent extra. No serialVersionUID is declared, so changing
 * the fields changes the default one. An alarm serialized before the change then fails to read,
 * which onReceive handles as InvalidClassException.
 */
public class Alarm implements Serializable {

    public int id;
    public int index;
    public String toneSDUri; // Should contain either an SD card URI (toneIndex 0) ...
    public String toneNotifUri; // or a notification URI (toneIndex 1) ...
    public String title;
    public int hourOfDay;
    public int minuteOfHour;
    public int volume;
    public int snoozeMinutes;
    public int toneIndex; // or an application tone (toneIndex >= 2) from the tones array.
    /**
     * A value above -1 marks a snooze copy, which is deleted once it fires.
     */
    public int originalId;
    public boolean on;
    public boolean repeat;
    public boolean useVibrate;
    public boolean useFade;

    // These are booleans instead of an array as its length is 7.
    public boolean sun;
    /**
     * Days 1 = Monday to 7 = Sunday map onto these fields in setActiveOnDay and isActiveOnDay.
     */
    public boolean mon;
    public boolean tue;
    public boolean wed;
    public boolean thr;
    public boolean fri;
    public boolean sat;


    /**
     * Looks up the tone by it's uri on the device.
     *
     * @return ringtone uri.
     */
    public Uri getToneSDUri() {
        // First, we try the SD card lookup.
        return Uri.parse(toneSDUri);
    }

    /**
     * Get the default notification tone uri.
     *
     * @return notification uri.
     */
    public Uri getToneNotifUri() {
        return Uri.parse(toneNotifUri);
    }

    /**
     * Set the SD card or ringtone uri.
     *
     * @param tone ogg or wav to set.
     */
    public void setToneSDUri(Uri tone) {
        // A null tone leaves the stored URI unchanged.
        if (tone != null) this.toneSDUri = tone.toString();
    }

    /**
     * Set the notification uri.
     *
     * @param tone uri to set.
     */
    public void setToneNotifUri(Uri tone) {
        if (tone != null) this.toneNotifUri = tone.toString();
    }

    /**
     * Set the alarm active or inactive for the specified day.
     *
     * @param day         to activate/deactivate.
     * @param activeState active/inactive.
     */
    public void setActiveOnDay(int day, boolean activeState) {
        // Any day outside 1 to 7 is ignored.
        switch (day) {
            case 1:
                mon = activeState;
                break;
            case 2:
                tue = activeState;
                break;
            case 3:
                wed = activeState;
                break;
            case 4:
                thr = activeState;
                break;
            case 5:
                fri = activeState;
                break;
            case 6:
                sat = activeState;
                break;
            case 7:
                sun = activeState;
                break;
        }
    }

    /**
     * Returns whether any days are active; assumes at least one means active.
     *
     * @return true when any days are active.
     */
    public boolean hasActiveDay() {
        return sun || mon || tue || wed || thr || fri || sat;
    }

    /**
     * Get the state for the day.
     *
     * @param day of the week.
     * @return true for active; false otherwise.
     */
    public boolean isActiveOnDay(int day) {
        boolean result = false;
        // Any day outside 1 to 7 reads as inactive.
        switch (day) {
            case 1:
                result = mon;
                break;
            case 2:
                result = tue;
                break;
            case 3:
                result = wed;
                break;
            case 4:
                result = thr;
                break;
            case 5:
                result = fri;
                break;
            case 6:
                result = sat;
                break;
            case 7:
                result = sun;
                break;
        }
        return result;
    }

    /**
     * Returns the next alarm time for this day of week.
     *
     * @param currentMillis current time in milliseconds.
     * @return calculated milliseconds.
     */
    public long getMilliseconds(long currentMillis) {
        // Set up current time.
        DateTime dt = new DateTime()
                .withHourOfDay(hourOfDay)
                .withMinuteOfHour(minuteOfHour)
                .withSecondOfMinute(0)
                .withMillisOfSecond(0);

        // Got through the week days to get the next alarm time.
        if (isActiveOnDay(dt.getDayOfWeek())) {
            // Ensure the time is after the current time.
            if (dt.getMillis() > currentMillis) {
                // Reached only when today is active and the alarm time is strictly later than the
                // given time.
                return dt.getMillis();
            }

            // Increase by a day.
            dt = dt.plusDays(1);
        }

        // Start at the alarm time, and work through days until we find a day that has an alarm.
        while (!isActiveOnDay(dt.getDayOfWeek())) dt = dt.plusDays(1);
        // Needs at least one active day, otherwise this loop never ends. Example: an alarm at
        // 06:30 active only on Monday, checked Monday at 07:00, moves past today and lands on the
        // following Monday at 06:30.
        return dt.getMillis();
    }

    /**
     * Returns the raw resource id of the chosen application tone.
     *
     * @return tone id.
     */
    public int getResId() {
        // Indices 0 and 1 are the SD card and notification URIs. Here they fall back to the first
        // application tone.
        if (toneIndex < 2) return R.raw.nasheed_99_names_of_allah; // ringtone or notification

        // toneIndex 2 maps to tones[0]. With 14 entries, valid indices are 2 to 15; 16 or more
        // throws ArrayIndexOutOfBoundsException.
        int index = (toneIndex - 2); // first two are not in the resource array list.
        int tones[] = new int[]{R.raw.nasheed_99_names_of_allah, R.raw.nasheed_allahu_allahu, R.raw.nasheed_beislaami,
                R.raw.nasheed_ramadan, R.raw.nasheed_ummi, R.raw.nasheed_ya_adheeman, R.raw.nasheed_ya_eid,
                R.raw.nasheed_ya_rabbal_mustafa, R.raw.ayat_al_kursi_sheikh_mishary_bin_rashid_alafasy,
                R.raw.adhan_ghazi_a_sa_adoni, R.raw.adhan_hamad_deghreri, R.raw.adhan_malek_chebae,
                R.raw.adhan_sheikh_naser_al_qatami, R.raw.adhan_sheikh_mishary_bin_rashid_alafasy};
        return tones[index];
    }
}
