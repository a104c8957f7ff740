/*
 * Fills the form from the Alarm in the arguments, or from AlarmActivity.createAlarm when none was
 * passed. Tapping Save copies every field back into that same object. Picking one of the first two
 * tones opens the system ringtone picker, and its answer reaches the alarm's tone URIs through
 * onActivityResult. Saving gives the alarm a day if it has none, writes it through DataAccess,
 * reschedules the next alarm and pops this fragment off the back stack.
 */
package com.sellerex.alarm.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.sellerex.alarm.R;
import com.sellerex.alarm.activity.AlarmActivity;
import com.sellerex.alarm.data.DataAccess;
import com.sellerex.alarm.data.IDataAccess;
import com.sellerex.alarm.main.AlarmManagerHelper;
import com.sellerex.alarm.model.Alarm;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Edits the given alarm, or a new one when none is given, and saves it.
 */
public class EditAlarmFragment extends Fragment {

    /**
     * The alarm travels in the arguments as a Serializable, so Alarm must implement Serializable.
     */
    private static final String KEY_ALARM = "com.sellerex.alarm.fragment.EditAlarmFragment_Alarm";
    // Days 1 = Monday to 7 = Sunday, as Alarm.setActiveOnDay numbers them.
    private static final int[] DAY_IDS = {R.id.edit_alarm_day_1, R.id.edit_alarm_day_2, R.id.edit_alarm_day_3,
            R.id.edit_alarm_day_4, R.id.edit_alarm_day_5, R.id.edit_alarm_day_6, R.id.edit_alarm_day_7};

    private IDataAccess da;
    private Alarm alarm;
    /**
     * Kept for save, which reads the controls back from it. It is null until onCreateView has run.
     */
    private View view;

    public static EditAlarmFragment newInstance(Alarm alarm) {
        EditAlarmFragment fragment = new EditAlarmFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_ALARM, alarm);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        da = DataAccess.getInstance(getActivity());
        alarm = (Alarm) getArguments().getSerializable(KEY_ALARM);
        if (alarm == null) alarm = AlarmActivity.createAlarm(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_edit_alarm, container, false);

        TimePicker time = (TimePicker) view.findViewById(R.id.edit_alarm_time);
        // Follows the device's 12- or 24-hour setting. The picker's hour is 0 to 23 either way.
        time.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        time.setCurrentHour(alarm.hourOfDay);
        time.setCurrentMinute(alarm.minuteOfHour);
        ((EditText) view.findViewById(R.id.edit_alarm_title)).setText(alarm.title);
        for (int day = 1; day <= 7; day++) {
            // DAY_IDS is zero-based, so day 1 takes the first box.
            CheckBox dayBox = (CheckBox) view.findViewById(DAY_IDS[day - 1]);
            dayBox.setText(new LocalDate().withDayOfWeek(day).dayOfWeek().getAsShortText());
            dayBox.setChecked(alarm.isActiveOnDay(day));
        }
        ((CheckBox) view.findViewById(R.id.edit_alarm_repeat)).setChecked(alarm.repeat);
        ((CheckBox) view.findViewById(R.id.edit_alarm_vibrate)).setChecked(alarm.useVibrate);
        ((CheckBox) view.findViewById(R.id.edit_alarm_fade)).setChecked(alarm.useFade);
        ((EditText) view.findViewById(R.id.edit_alarm_snooze)).setText(String.valueOf(alarm.snoozeMinutes));

        AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = (SeekBar) view.findViewById(R.id.edit_alarm_volume);
        // The bar's range is the music stream's maximum, so volume is saved in that stream's
        // steps.
        volume.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume.setProgress(alarm.volume);

        // Tone 0 picks a sound on the device and 1 a notification sound; 2 and up are the app's.
        Spinner tone = (Spinner) view.findViewById(R.id.edit_alarm_tone);
        // Set with no animation before the listener is attached. The listener also ignores a
        // position equal to the saved toneIndex, so restoring the tone does not open the picker.
        tone.setSelection(alarm.toneIndex, false);
        tone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Only the two picker entries open the picker, and only when they differ from the
                // stored choice: with toneIndex 1, landing on 1 again does nothing.
                if (position < 2 && position != alarm.toneIndex) {
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                            position == 0 ? RingtoneManager.TYPE_ALL : RingtoneManager.TYPE_NOTIFICATION);
                    // The position doubles as the request code, so onActivityResult knows which
                    // URI the answer belongs to.
                    startActivityForResult(intent, position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        view.findViewById(R.id.edit_alarm_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves both URIs unchanged.
        if (resultCode != Activity.RESULT_OK) return;
        Uri tone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // Request 0 came from the device-sound entry, and request 1 from the notification entry.
        if (requestCode == 0)
            alarm.setToneSDUri(tone);
        else
            alarm.setToneNotifUri(tone);
    }

    private void save() {
        TimePicker time = (TimePicker) view.findViewById(R.id.edit_alarm_time);
        alarm.hourOfDay = time.getCurrentHour();
        alarm.minuteOfHour = time.getCurrentMinute();
        alarm.title = ((EditText) view.findViewById(R.id.edit_alarm_title)).getText().toString();
        for (int day = 1; day <= 7; day++)
            alarm.setActiveOnDay(day, ((CheckBox) view.findViewById(DAY_IDS[day - 1])).isChecked());
        alarm.repeat = ((CheckBox) view.findViewById(R.id.edit_alarm_repeat)).isChecked();
        alarm.useVibrate = ((CheckBox) view.findViewById(R.id.edit_alarm_vibrate)).isChecked();
        alarm.useFade = ((CheckBox) view.findViewById(R.id.edit_alarm_fade)).isChecked();
        alarm.volume = ((SeekBar) view.findViewById(R.id.edit_alarm_volume)).getProgress();
        alarm.toneIndex = ((Spinner) view.findViewById(R.id.edit_alarm_tone)).getSelectedItemPosition();
        String snooze = ((EditText) view.findViewById(R.id.edit_alarm_snooze)).getText().toString();
        // An empty field is stored as 0 snooze minutes.
        alarm.snoozeMinutes = snooze.length() == 0 ? 0 : Integer.parseInt(snooze);

        // Alarm.getMilliseconds needs a day: with none chosen, the alarm takes the day on which
        // its time next comes.
        if (!alarm.hasActiveDay()) {
            // Example: at 22:00, an alarm for 07:00 gives today at 07:00, which is not after now,
            // so it moves to tomorrow and tomorrow's weekday is set. At 22:00, an alarm for 23:00
            // stays today.
            DateTime next = new DateTime().withTime(alarm.hourOfDay, alarm.minuteOfHour, 0, 0);
            if (!next.isAfterNow()) next = next.plusDays(1);
            // Joda's getDayOfWeek counts 1 = Monday to 7 = Sunday, the same numbering
            // setActiveOnDay takes.
            alarm.setActiveOnDay(next.getDayOfWeek(), true);
        }

        // The alarm is stored before setNextAlarm runs, the same order the card switch in
        // CustomRecyclerAdapter uses.
        da.updateAlarm(alarm);
        AlarmManagerHelper.setNextAlarm(getActivity());
        // Leaves the form by popping the last back-stack entry.
        getFragmentManager().popBackStack();
    }
}
