/*
 * Serves as the app's single store. Alarm rows live in the table alarms of alarm.db. Colour, Hijri
 * adjustment, translation choice and premium flag live in the settings preferences. Passages and
 * background names are picked at random from the assets and from a fixed list. getInstance hands
 * the adapters and fragments one shared helper per application context. Alarms move as whole rows:
 * getAlarms maps each column to an Alarm field, and updateAlarm writes every field back, inserting
 * a row when none has the alarm's id.
 */
package com.sellerex.alarm.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sellerex.alarm.model.Alarm;
import com.sellerex.alarm.model.Image;
import com.sellerex.alarm.model.Passage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

/**
 * Alarms in SQLite, settings in shared preferences, passages from the translation files in
 * assets/translations and the background pictures among the drawables.
 */
public class DataAccess extends SQLiteOpenHelper implements IDataAccess {

    public static final String TRANSLATIONS = "translations";
    private static final String TABLE = "alarms";
    /**
     * Drawable names. getImage returns one of them as the picture's title.
     */
    private static final String[] IMAGES = {"background_green", "background_blue", "background_sand"};

    private static DataAccess instance;
    private final Context context;
    private final SharedPreferences settings;
    /**
     * Shared by getPassage and getImage.
     */
    private final Random random = new Random();

    /**
     * One instance per process: a new one only comes with a new application.
     */
    public static synchronized DataAccess getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A null instance, or one built on a different application context, is replaced. Otherwise
        // every caller shares one helper and its open database.
        if (instance == null || instance.context != appContext) instance = new DataAccess(appContext);
        return instance;
    }

    private DataAccess(Context context) {
        // Version 1 of alarm.db. onCreate runs only when the database file does not exist yet, and
        // only a higher version number would call onUpgrade.
        super(context, "alarm.db", null, 1);
        this.context = context;
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Flags are INTEGER columns holding 1 or 0. idx is the display order and is kept separate
        // from the id that SQLite assigns.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, idx INTEGER,"
                + " toneSDUri TEXT, toneNotifUri TEXT, title TEXT, hourOfDay INTEGER, minuteOfHour INTEGER,"
                + " volume INTEGER, snoozeMinutes INTEGER, toneIndex INTEGER, originalId INTEGER,"
                + " isOn INTEGER, repeat INTEGER, useVibrate INTEGER, useFade INTEGER, sun INTEGER,"
                + " mon INTEGER, tue INTEGER, wed INTEGER, thr INTEGER, fri INTEGER, sat INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public ArrayList<Alarm> getAlarms() {
        ArrayList<Alarm> alarms = new ArrayList<>();
        // Every column of every row, sorted by idx ascending.
        Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "idx");
        while (c.moveToNext()) {
            Alarm alarm = new Alarm();
            alarm.id = getInt(c, "id");
            alarm.index = getInt(c, "idx");
            alarm.toneSDUri = c.getString(c.getColumnIndex("toneSDUri"));
            alarm.toneNotifUri = c.getString(c.getColumnIndex("toneNotifUri"));
            alarm.title = c.getString(c.getColumnIndex("title"));
            alarm.hourOfDay = getInt(c, "hourOfDay");
            alarm.minuteOfHour = getInt(c, "minuteOfHour");
            alarm.volume = getInt(c, "volume");
            alarm.snoozeMinutes = getInt(c, "snoozeMinutes");
            alarm.toneIndex = getInt(c, "toneIndex");
            alarm.originalId = getInt(c, "originalId");
            // ContentValues stores a Java boolean as 1 or 0, so == 1 reads it back and any other
            // number counts as off.
            alarm.on = getInt(c, "isOn") == 1;
            alarm.repeat = getInt(c, "repeat") == 1;
            alarm.useVibrate = getInt(c, "useVibrate") == 1;
            alarm.useFade = getInt(c, "useFade") == 1;
            alarm.sun = getInt(c, "sun") == 1;
            alarm.mon = getInt(c, "mon") == 1;
            alarm.tue = getInt(c, "tue") == 1;
            alarm.wed = getInt(c, "wed") == 1;
            alarm.thr = getInt(c, "thr") == 1;
            alarm.fri = getInt(c, "fri") == 1;
            alarm.sat = getInt(c, "sat") == 1;
            alarms.add(alarm);
        }
        c.close();
        return alarms;
    }

    /**
     * Looks the column up by name on each call, so the name must match a column created in
     * onCreate.
     */
    private static int getInt(Cursor c, String column) {
        return c.getInt(c.getColumnIndex(column));
    }

    @Override
    public void updateAlarm(Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put("idx", alarm.index);
        values.put("toneSDUri", alarm.toneSDUri);
        values.put("toneNotifUri", alarm.toneNotifUri);
        values.put("title", alarm.title);
        values.put("hourOfDay", alarm.hourOfDay);
        values.put("minuteOfHour", alarm.minuteOfHour);
        values.put("volume", alarm.volume);
        values.put("snoozeMinutes", alarm.snoozeMinutes);
        values.put("toneIndex", alarm.toneIndex);
        values.put("originalId", alarm.originalId);
        values.put("isOn", alarm.on);
        values.put("repeat", alarm.repeat);
        values.put("useVibrate", alarm.useVibrate);
        values.put("useFade", alarm.useFade);
        values.put("sun", alarm.sun);
        values.put("mon", alarm.mon);
        values.put("tue", alarm.tue);
        values.put("wed", alarm.wed);
        values.put("thr", alarm.thr);
        values.put("fri", alarm.fri);
        values.put("sat", alarm.sat);

        // Update first, then insert. The insert also sets alarm.id, so callers holding this object
        // see the new row's id afterwards. id itself is never among the written values.
        SQLiteDatabase db = getWritableDatabase();
        // An alarm that is not stored yet (id 0 or -1) is inserted and takes its new id.
        if (db.update(TABLE, values, "id = ?", new String[]{String.valueOf(alarm.id)}) == 0)
            alarm.id = (int) db.insert(TABLE, null, values);
    }

    @Override
    public void deleteAlarm(int id) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public int getNewIndex() {
        // On an empty table MAX is NULL, so the result is 0. With idx 0, 1 and 4 stored, it is 5.
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT IFNULL(MAX(idx) + 1, 0) FROM " + TABLE, null);
    }

    @Override
    public int getCount() {
        // Counts every row, whether the alarm is on or off.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    @Override
    public int getColorIndex() {
        // Each getter returns its default until the matching setter first writes a value.
        return settings.getInt("colorIndex", 0);
    }

    @Override
    public void setColorIndex(int colorIndex) {
        // apply writes to disk in the background, but the getter sees the new value at once.
        settings.edit().putInt("colorIndex", colorIndex).apply();
    }

    @Override
    public int getHijriAdj() {
        return settings.getInt("hijriAdj", 0);
    }

    @Override
    public void setHijriAdj(int hijriAdj) {
        settings.edit().putInt("hijriAdj", hijriAdj).apply();
    }

    @Override
    public String getTranslationFile() {
        // en_English.txt is used until another file is chosen. CustomTranslationAdapter drops the
        // first three characters and the extension to show the language.
        return settings.getString("translationFile", "en_English.txt");
    }

    @Override
    public void updateTranslationFile(String file) {
        settings.edit().putString("translationFile", file).apply();
    }

    @Override
    public Passage getPassage() {
        ArrayList<String> lines = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(TRANSLATIONS + "/" + getTranslationFile()), "UTF-8"));
            try {
                // Only lines containing a bar count as passages; all others are dropped.
                for (String line = reader.readLine(); line != null; line = reader.readLine())
                    if (line.contains("|")) lines.add(line);
            } finally {
                // Closed in finally, so a read error still releases the asset stream before it
                // becomes IllegalStateException.
                reader.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        // Each line is sura|aya|text.
        String[] parts = lines.get(random.nextInt(lines.size())).split("\\|", 3);
        Passage passage = new Passage();
        // The split limit of three keeps any bar inside the text: 2|255|a|b gives sura 2, aya 255
        // and text a|b. A non-numeric first or second field throws NumberFormatException.
        passage.sura = Integer.parseInt(parts[0]);
        passage.aya = Integer.parseInt(parts[1]);
        passage.text = parts[2];
        return passage;
    }

    @Override
    public Image getImage() {
        Image image = new Image();
        // Only the name is set; turning it into a drawable is up to the caller.
        image.title = IMAGES[random.nextInt(IMAGES.length)];
        return image;
    }

    @Override
    public boolean hasPremium() {
        // False until setPremium(true) has been stored.
        return settings.getBoolean("premium", false);
    }

    @Override
    public void setPremium(boolean premium) {
        settings.edit().putBoolean("premium", premium).apply();
    }
}
