/*
 * Shows the alarm home screen: a live analog clock with the Hijri and common dates, a countdown to
 * the next alarm, and a list of alarms, plus a toolbar menu for settings, sharing and store links.
 * The data-access singleton is the single store for the color index, Hijri offset, translation
 * file and alarms. Dialogs write their choices back to it, and color changes are repainted through
 * updateColorScheme. onResume computes the next alarm time, refreshes the list and starts a
 * once-per-second clock loop, and onPause stops it. The host activity must implement
 * AlarmListFragmentInterface, which receives item clicks, FAB clicks and purchase requests.
 */
package com.sellerex.alarm.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sellerex.alarm.R;
import com.sellerex.alarm.activity.MainActivity;
import com.sellerex.alarm.adapter.CustomRecyclerAdapter;
import com.sellerex.alarm.adapter.CustomTranslationAdapter;
import com.sellerex.alarm.data.DataAccess;
import com.sellerex.alarm.data.IDataAccess;
import com.sellerex.alarm.main.AlarmManagerHelper;
import com.sellerex.alarm.model.Alarm;
import com.sellerex.alarm.utilities.HijriCalendar;
import com.sellerex.alarm.utilities.Utilities;
import com.sellerex.alarm.view.CustomAnalogClock;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class AlarmListFragment extends Fragment {

    private IDataAccess da;
    /**
     * Set in onAttach from the host context, so it is only usable between attach and detach.
     */
    private AlarmListFragmentInterface listener;
    private FloatingActionButton fab;

    /**
     * Both values come from the same stored color index: primaryColor is a resolved color value,
     * and primaryTheme is a style resource used to theme dialogs.
     */
    private int primaryColor;
    private int primaryTheme;
    private Toolbar toolbar;
    /**
     * Only assigned on KitKat and later; it stays null on older releases, which is why
     * updateColorScheme checks it.
     */
    private FrameLayout statusBarPadding;

    // Views
    private CustomAnalogClock analogClock;
    private TextView hijriDate;
    private TextView commonDate;
    private TextView nextAlarmTime;
    private TextView nextAlarmDate;
    /**
     * Epoch milliseconds of the next alarm; a value of 0 or less means there is no upcoming alarm,
     * and the clock shows dashes.
     */
    private long millis = 0;

    private CustomRecyclerAdapter adapter;
    /**
     * Static, so every instance of this fragment shares one handler; start and stop go through the
     * same clockRunnable object.
     */
    private static Handler clockHandler = new Handler();

    public static AlarmListFragment newInstance() {
        AlarmListFragment fragment = new AlarmListFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement
        // AlarmListFragmentInterface.
        listener = (AlarmListFragmentInterface) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned here, before onCreateView reads the color index from it.
        da = DataAccess.getInstance(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_alarm_list, container, false);

        int colorIndex = da.getColorIndex();
        primaryColor = Utilities.getPrimaryColor(getContext(), colorIndex);
        primaryTheme = Utilities.getPrimaryTheme(colorIndex);

        // With a translucent status bar the layout draws under it, so a padding view sized to the
        // status bar height and filled with the primary color takes its place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            statusBarPadding = (FrameLayout) v.findViewById(R.id.status_bar_padding);
            statusBarPadding.setBackgroundColor(primaryColor);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight());
            statusBarPadding.setLayoutParams(params);
        }

        fab = (FloatingActionButton) v.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFabClicked();
            }
        });

        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        // The menu lives on this toolbar, not on the activity options menu, so later findItem
        // lookups depend on this inflation.
        toolbar.inflateMenu(R.menu.menu_main);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {

                    // Translate
                    case R.id.action_translation:
                        showTranslateDialog();
                        break;

                    // Hijri Adj
                    case R.id.action_hijri:
                        showHijriAdjDialog();
                        break;

                    // Color
                    case R.id.action_color:
                        showColorDialog();
                        break;

                    // Share
                    case R.id.action_share:
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // Shares the app's store page as plain text.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.sellerex.alarm");
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);
                        break;

                    // Upgrade
                    case R.id.action_buy_premium:
                        listener.onPurchaseClicked();
                        break;

                    // Rate
                    case R.id.action_rate:
                        final String appPackageName = getActivity().getPackageName();
                        // Tries the market scheme first; if no app handles it,
                        // ActivityNotFoundException triggers the web-page fallback.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        break;

                    // Other Apps
                    case R.id.action_apps:
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:sampledev")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:sampledev")));
                        }
                        break;

                    // Contact Me
                    case R.id.action_contact:
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("plain/text");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@contact.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                        break;

                    // Prayer Time
                    case R.id.action_prayer_time:
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=mawed.salah.ramadanpraytimes")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:sampledev")));
                        }
                        break;

                    // Qibla Compass
                    case R.id.action_qibla_compass:
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tasbeeh.tasbih")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:sampledev")));
                        }
                        break;

                    // Unhandled item IDs return false so the click is not reported as consumed.
                    default:
                        return false;
                }
                return true;
            }
        });

        // Clock
        analogClock = (CustomAnalogClock) v.findViewById(R.id.analog_clock);
        hijriDate = (TextView) v.findViewById(R.id.hijri_date);
        commonDate = (TextView) v.findViewById(R.id.common_date);
        nextAlarmTime = (TextView) v.findViewById(R.id.next_alarm_time);
        nextAlarmDate = (TextView) v.findViewById(R.id.next_alarm_date);

        RecyclerView mRecyclerView = (RecyclerView) v.findViewById(R.id.fragment_alarm_list_recyclerview);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // onItemClickListener is a field initializer, so it is already set when this runs in
        // onCreateView.
        adapter = new CustomRecyclerAdapter(getContext(), onItemClickListener, primaryColor);
        mRecyclerView.setAdapter(adapter);

        // If the host is not MainActivity, the cast throws, and the premium item keeps the
        // visibility defined in the menu resource.
        try {
            boolean show = ((MainActivity) getActivity()).getAdVisibility();
            setMenuItemVisibility(show);
        } catch (Exception ex) {
        }

        // Must run last, because it dereferences the FAB, the clock, the date views, the adapter
        // and the toolbar menu assigned above.
        updateColorScheme();
        return v;
    }

    /**
     * Public so the host can hide or show the upgrade item. Any exception, such as a null toolbar
     * before the view exists, is swallowed and leaves the item unchanged.
     */
    public void setMenuItemVisibility(boolean show) {
        try {
            MenuItem item = toolbar.getMenu().findItem(R.id.action_buy_premium);
            item.setVisible(show);
        } catch (Exception ex) {
        }
    }

    /**
     * getIdentifier returns 0 when the platform has no status_bar_height dimension, so the height
     * falls back to 0 pixels.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void showColorDialog() {
        ColorPickerBuilder cpb = new ColorPickerBuilder();
        cpb.setFragmentManager(getActivity().getSupportFragmentManager());
        cpb.setStyleResId(primaryTheme);
        cpb.setOnDismissListener(new ColorPickerDialogFragment.OnDismissListener() {
            @Override
            public void onOk(int selectedIndex) {
                // The index is saved first, then color and theme are re-derived from it, so the
                // screen and later launches agree.
                da.setColorIndex(selectedIndex);
                primaryColor = Utilities.getPrimaryColor(getContext(), selectedIndex);
                primaryTheme = Utilities.getPrimaryTheme(selectedIndex);
                updateColorScheme();
            }
        });
        // Preselects the currently stored color in the picker.
        cpb.setSelectedIndex(da.getColorIndex());
        cpb.show();
    }

    private void showHijriAdjDialog() {
        String days = getString(R.string.days);
        String day = getString(R.string.day);

        // Five choices for offsets -2 through +2. Each number is formatted to a string and placed
        // into the singular ("day") or plural ("days") resource pattern.
        String[] hijriItemsEn = {
                String.format(days, String.format("%d", -2)),
                String.format(day, String.format("%d", -1)),
                String.format(days, String.format("%d", 0)),
                String.format(day, String.format("%d", 1)),
                String.format(days, String.format("%d", 2))
        };

        // Maps a stored offset of -2..2 to list positions 0..4; for example, a stored offset of -1
        // selects position 1.
        int currentItem = da.getHijriAdj() + 2;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), primaryTheme);
        builder.setTitle(R.string.hijri_adj);
        // A null listener means a tap only moves the list view's checked item; the choice is read
        // when OK is pressed.
        builder.setSingleChoiceItems(hijriItemsEn, currentItem, null);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ListView lw = ((AlertDialog) dialog).getListView();
                        int checkedItem = lw.getCheckedItemPosition();
                        // Converts the position back to an offset, so position 4 is saved as +2.
                        // The clock loop reads the offset on every tick, so the new date appears
                        // within a second.
                        da.setHijriAdj(checkedItem - 2);
                    }
                });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showTranslateDialog() {
        ListView lv = new ListView(getActivity());
        lv.setDivider(null);
        lv.setDividerHeight(0);
        lv.setPadding(0, (int) getResources().getDimension(R.dimen.padding_16dp), 0, 0);
        lv.setScrollbarFadingEnabled(false);

        // The adapter starts on the saved translation file and tracks the user's pick; getFile
        // returns that pick when OK is pressed.
        final CustomTranslationAdapter adapter = new CustomTranslationAdapter(getContext(), da.getTranslationFile(), primaryColor);
        lv.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), primaryTheme);
        builder.setView(lv);
        builder.setTitle(getString(R.string.translate));

        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String file = adapter.getFile();
                        da.updateTranslationFile(file);
                    }
                });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Applies primaryColor to the FAB, clock, Hijri date, status bar padding, list cards and
     * several toolbar icons. It runs at view creation and after each color change.
     */
    private void updateColorScheme() {
        fab.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
        analogClock.setColor(primaryColor);
        hijriDate.setTextColor(primaryColor);
        if (statusBarPadding != null) {
            statusBarPadding.setBackgroundColor(primaryColor);
        }

        adapter.setPrimaryColor(primaryColor);
        // The adapter only caches the color, so a full rebind is needed for visible cards to
        // repaint.
        adapter.notifyDataSetChanged();

        MenuItem share = toolbar.getMenu().findItem(R.id.action_share);
        Drawable shareIcon = share.getIcon();
        // SRC_ATOP keeps the icon's shape and replaces its pixels with the primary color.
        shareIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);

        MenuItem upgrade = toolbar.getMenu().findItem(R.id.action_buy_premium);
        Drawable upgradeIcon = upgrade.getIcon();
        upgradeIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);

        MenuItem rate = toolbar.getMenu().findItem(R.id.action_rate);
        Drawable rateIcon = rate.getIcon();
        rateIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);

        MenuItem apps = toolbar.getMenu().findItem(R.id.action_apps);
        Drawable appsIcon = apps.getIcon();
        appsIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);

        MenuItem contact = toolbar.getMenu().findItem(R.id.action_contact);
        Drawable contactIcon = contact.getIcon();
        contactIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Refreshes the clock, dates and countdown, then reposts itself one second later, so the loop
     * runs until onPause removes it.
     */
    private Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            // Time update
            DateTime dt = new DateTime();
            analogClock.setTime(dt.getHourOfDay(), dt.getMinuteOfHour(), dt.getSecondOfMinute(), dt.getMillisOfDay());
            hijriDate.setText(HijriCalendar.getHijriDate(dt, da.getHijriAdj()));
            commonDate.setText(Utilities.getCommonDayPlusDateString(getActivity(), dt));

            // Splits the remaining time into parts. For example, a diff of 3,725,000 ms gives 1
            // hour, leaving 125,000 ms, which gives 2 minutes, leaving 5,000 ms, which gives 5
            // seconds, shown as "01:02:05". Hours are not wrapped, so 30 hours shows as "30".
            if (millis > 0) {
                long diff = millis - dt.getMillis();
                // Once the alarm time has passed, the countdown text keeps its last value until
                // millis is recomputed.
                if (diff > -1) {
                    long hours = TimeUnit.MILLISECONDS.toHours(diff);
                    diff -= TimeUnit.HOURS.toMillis(hours);
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                    diff -= TimeUnit.MINUTES.toMillis(minutes);
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
                    nextAlarmTime.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
                }
                // dt is reused, now holding the alarm instant rather than the current time.
                dt = dt.withMillis(millis);
                nextAlarmDate.setText(Utilities.getCommonDayPlusTimeString(getActivity(), dt));
            }
            else {
                nextAlarmDate.setText("--:--");
                nextAlarmTime.setText("--:--:--");
            }

            clockHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed before the first tick so the countdown reflects alarms edited on other
        // screens.
        millis = Utilities.getNextAlarmMillis(da.getAlarms());
        adapter.updateAlarmList();
        // post queues an immediate first tick; each later tick is scheduled by the runnable
        // itself.
        clockHandler.post(clockRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes every pending post of clockRunnable, so no tick touches the views while paused.
        clockHandler.removeCallbacks(clockRunnable);
    }

    /**
     * Callbacks that the host activity must implement.
     */
    public interface AlarmListFragmentInterface {
        void onItemClick(Alarm alarm);
        void onFabClicked();
        void onPurchaseClicked();
    }

    CustomRecyclerAdapter.OnCardClickedInterface onItemClickListener = new CustomRecyclerAdapter.OnCardClickedInterface() {

        @Override
        public void onItemClick(int position) {

            // Resolves the tapped list position to its alarm and passes it to the host.
            Alarm alarm = adapter.getItem(position);
            listener.onItemClick(alarm);
        }

        @Override
        public void onItemLongClick(int position) {
            // A long press deletes at once, without confirmation. Rescheduling the system alarm,
            // refreshing the list and recomputing millis keep the countdown consistent with the
            // remaining alarms.
            da.deleteAlarm(adapter.getItem(position).id);
            AlarmManagerHelper.setNextAlarm(getActivity());
            adapter.updateAlarmList();
            millis = Utilities.getNextAlarmMillis(da.getAlarms());
        }

        @Override
        public void onItemStatusChanged() {
            // Called when an alarm is switched on or off in the list; only the countdown target
            // needs recomputing.
            millis = Utilities.getNextAlarmMillis(da.getAlarms());
        }
    };
}
