/*
 * Tests the data layer through IDataAccess from DataAccess.getInstance, run under Robolectric. One
 * test saves, edits and deletes an alarm and compares every public field by reflection. Another
 * shows that settings are reloaded by a new singleton. The last shows that passages follow the
 * chosen translation file. Each test works through the field da; the settings test clears the
 * private static instance so that the next getInstance call has to build a new object.
 */
package com.sellerex.alarm.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sellerex.alarm.TestHost;
import com.sellerex.alarm.model.Alarm;
import com.sellerex.alarm.model.Passage;
import com.sellerex.alarm.utilities.Utilities;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataAccessTest {

    /**
     * Resolved when each test object is created, so every test method reads it through the
     * application context that Robolectric gives that test.
     */
    private IDataAccess da = DataAccess.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void alarmKeepsEveryFieldThroughSaveEditAndDelete() {
        Alarm first = TestHost.alarm(6, 30, true);
        // The first alarm takes an index before it is saved, so the second call to getNewIndex
        // returns 1, as asserted below.
        first.index = da.getNewIndex();
        da.updateAlarm(first);
        Alarm alarm = new Alarm();
        // An id of -1 marks an unsaved alarm; the assertion below shows that updateAlarm writes
        // the new id back into this same object.
        alarm.id = -1;
        alarm.index = da.getNewIndex();
        alarm.toneSDUri = "content://sd/1";
        alarm.toneNotifUri = "content://notification/2";
        alarm.title = "Fajr";
        alarm.hourOfDay = 5;
        alarm.minuteOfHour = 10;
        alarm.volume = 7;
        alarm.snoozeMinutes = 9;
        alarm.toneIndex = 15;
        alarm.originalId = 3;
        // The chained assignment sets these seven flags to true and leaves the other days false,
        // so the field-by-field comparison checks stored false values as well as true ones.
        alarm.on = alarm.repeat = alarm.useVibrate = alarm.useFade = alarm.sun = alarm.wed = alarm.sat = true;
        da.updateAlarm(alarm);
        assertEquals(1, alarm.index);
        assertNotEquals(-1, alarm.id);
        assertEquals(2, da.getCount());
        // After two saves the next index is 2, one past the highest index in use here.
        assertEquals(2, da.getNewIndex());

        Alarm stored = da.getAlarms().get(1);
        // getFields returns only public fields, each compared with its name as the failure
        // message, so a field that is not stored fails the test by name.
        for (Field field : Alarm.class.getFields())
            assertEquals(field.getName(), get(field, alarm), get(field, stored));

        stored.title = "Edited";
        stored.tue = true;
        stored.on = false;
        // Saving an alarm that already has an id replaces that alarm rather than adding one, so
        // the count stays at 2.
        da.updateAlarm(stored);
        assertEquals(2, da.getCount());
        Alarm edited = da.getAlarms().get(1);
        assertEquals("Edited", edited.title);
        // sun was never edited, so its value shows that untouched fields survive the update.
        assertTrue(edited.tue && !edited.on && edited.sun);

        da.deleteAlarm(edited.id);
        assertEquals(1, da.getCount());
        assertEquals(first.id, da.getAlarms().get(0).id);
    }

    /**
     * Turns the checked reflection exception into an AssertionError so that a field the test
     * cannot read fails the test instead of being skipped.
     */
    private static Object get(Field field, Alarm alarm) {
        try {
            return field.get(alarm);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void settingsSurviveANewInstance() throws Exception {
        assertEquals(0, da.getHijriAdj());
        assertTrue(da.getTranslationFile().startsWith("en"));
        da.setColorIndex(3);
        da.setHijriAdj(-2);
        da.updateTranslationFile("ru_Russian.txt");
        da.setPremium(true);

        // Setting the private static instance to null makes the next getInstance build a new
        // object, which can only get these values from storage.
        Field instance = DataAccess.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        IDataAccess fresh = DataAccess.getInstance(RuntimeEnvironment.getApplication());
        assertNotEquals(da, fresh);
        assertEquals(3, fresh.getColorIndex());
        assertEquals(-2, fresh.getHijriAdj());
        assertEquals("ru_Russian.txt", fresh.getTranslationFile());
        assertTrue(fresh.hasPremium());
    }

    @Test
    public void passageComesFromTheChosenTranslation() {
        Passage passage = da.getPassage();
        // With the default translation, the text may contain only Latin letters, spaces, commas
        // and full stops.
        assertTrue(passage.text, passage.text.matches("[A-Za-z ,.]+"));
        da.updateTranslationFile("ru_Russian.txt");
        // Five calls after switching files must each give Cyrillic text and positive sura and aya
        // numbers.
        for (int i = 0; i < 5; i++) {
            passage = da.getPassage();
            assertTrue(passage.text, passage.text.matches("[А-Яа-яё ,.]+"));
            assertTrue(passage.sura > 0 && passage.aya > 0);
        }
        // A nonzero resource id shows that the image title names a resource that exists.
        assertNotEquals(0, Utilities.getResId(da.getImage().title));
    }
}
