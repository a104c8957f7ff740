/*
 * Shows each stored alarm as a card and turns taps on a card into calls on the listener. The list
 * is read from DataAccess when the adapter is made and again on each updateAlarmList, and it is
 * not refreshed between those calls. Flipping a card's switch writes the alarm back, reschedules
 * the next alarm through AlarmManagerHelper and only then tells the listener, so the store is
 * already current when the listener acts.
 */
package com.sellerex.alarm.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sellerex.alarm.R;
import com.sellerex.alarm.data.DataAccess;
import com.sellerex.alarm.data.IDataAccess;
import com.sellerex.alarm.main.AlarmManagerHelper;
import com.sellerex.alarm.model.Alarm;

import java.util.ArrayList;

import org.joda.time.LocalDate;

/**
 * The stored alarms as cards: time, title, days and an on/off switch.
 */
public class CustomRecyclerAdapter extends RecyclerView.Adapter<CustomRecyclerAdapter.ViewHolder> {

    private final Context context;
    private final OnCardClickedInterface listener;
    private final IDataAccess da;
    /**
     * Held in the store's order, ascending idx. Positions passed to the listener index into this
     * list, as getItem does.
     */
    private ArrayList<Alarm> alarms;
    /**
     * Colour of the time text. setPrimaryColor does not notify the adapter, so a new colour shows
     * only on cards bound after the call.
     */
    private int primaryColor;

    public CustomRecyclerAdapter(Context context, OnCardClickedInterface listener, int primaryColor) {
        this.context = context;
        this.listener = listener;
        this.primaryColor = primaryColor;
        da = DataAccess.getInstance(context);
        alarms = da.getAlarms();
    }

    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
    }

    /**
     * Replaces the list with a fresh read and redraws every card, so any change made to the stored
     * alarms elsewhere shows here.
     */
    public void updateAlarmList() {
        alarms = da.getAlarms();
        notifyDataSetChanged();
    }

    public Alarm getItem(int position) {
        return alarms.get(position);
    }

    @Override
    public int getItemCount() {
        return alarms.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.card_alarm, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Alarm alarm = alarms.get(position);
        // Two-digit fields, so hour 7 and minute 5 show as 07:05.
        holder.time.setText(String.format("%02d:%02d", alarm.hourOfDay, alarm.minuteOfHour));
        holder.time.setTextColor(primaryColor);
        holder.title.setText(alarm.title);

        // Joda numbers the days 1 = Monday to 7 = Sunday, as Alarm.isActiveOnDay does.
        StringBuilder days = new StringBuilder();
        // Today's date moved to each weekday gives that day's short name in the device locale. An
        // alarm for days 1 and 5 shows "Mon Fri" in English, and one with no days shows an empty
        // line.
        for (int day = 1; day <= 7; day++)
            if (alarm.isActiveOnDay(day))
                days.append(new LocalDate().withDayOfWeek(day).dayOfWeek().getAsShortText()).append(' ');
        holder.days.setText(days.toString().trim());

        // Cleared first because a recycled holder still carries the listener of the alarm it
        // showed before. setChecked would fire that listener and write the old alarm with this
        // alarm's state.
        holder.onSwitch.setOnCheckedChangeListener(null);
        holder.onSwitch.setChecked(alarm.on);
        holder.onSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changes the object held in the list, so the card and the stored row agree
                // without a reload.
                alarm.on = isChecked;
                da.updateAlarm(alarm);
                AlarmManagerHelper.setNextAlarm(context);
                listener.onItemStatusChanged();
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition gives the card's current place even if items have moved since
                // binding. It is RecyclerView.NO_POSITION (-1) while the item is being removed.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(holder.getAdapterPosition());
                // Returning true consumes the long click, so the plain click does not fire as
                // well.
                return true;
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView time;
        final TextView title;
        final TextView days;
        final CompoundButton onSwitch;

        ViewHolder(View v) {
            super(v);
            time = (TextView) v.findViewById(R.id.card_alarm_time);
            title = (TextView) v.findViewById(R.id.card_alarm_title);
            days = (TextView) v.findViewById(R.id.card_alarm_days);
            onSwitch = (CompoundButton) v.findViewById(R.id.card_alarm_switch);
        }
    }

    public interface OnCardClickedInterface {
        void onItemClick(int position);

        void onItemLongClick(int position);

        void onItemStatusChanged();
    }
}
