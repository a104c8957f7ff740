package com.sellerex.alarm.data;

import com.sellerex.alarm.model.Alarm;
import com.sellerex.alarm.model.Image;
import com.sellerex.alarm.model.Passage;

import java.util.ArrayList;

/**
 * The stored alarms and settings, and the passages and pictures that ship with the app.
 */
public interface IDataAccess {

    /**
     * @return the stored alarms ordered by index.
     */
    ArrayList<Alarm> getAlarms();

    /**
     * Inserts an alarm that is not stored yet, giving it its new id, or updates a stored one.
     */
    void updateAlarm(Alarm alarm);

    void deleteAlarm(int id);

    /**
     * @return one past the highest index.
     */
    int getNewIndex();

    /**
     * @return the number of stored alarms.
     */
    int getCount();

    int getColorIndex();

    void setColorIndex(int colorIndex);

    /**
     * @return the Hijri date adjustment in days, -2 to +2.
     */
    int getHijriAdj();

    void setHijriAdj(int hijriAdj);

    /**
     * @return the chosen translation file; its first two letters are the language code.
     */
    String getTranslationFile();

    void updateTranslationFile(String file);

    /**
     * @return a passage picked at random from the chosen translation file.
     */
    Passage getPassage();

    /**
     * @return one of the background pictures, picked at random; its title is the drawable's name.
     */
    Image getImage();

    boolean hasPremium();

    void setPremium(boolean premium);
}
