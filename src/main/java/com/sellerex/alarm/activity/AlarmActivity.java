/*
 * Full-screen alarm screen that wakes the device and shows above the lock screen. onCreate takes
 * the ringing Alarm from the intent extra, or builds a fallback with createAlarm. It fills in the
 * title, Gregorian and Hijri dates, clock, background image and a text passage, then wires drag
 * sliders. With snoozeMinutes of 0 there is a single dismiss slider; otherwise there are dismiss
 * and snooze sliders, and snooze saves a one-time alarm on a worker thread and reschedules through
 * AlarmManagerHelper.setNextAlarm. Audio starts last through the shared CustomMediaPlayer
 * singleton, which onDestroy resets.
 */
package com.sellerex.alarm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.sellerex.alarm.R;
import com.sellerex.alarm.data.DataAccess;
import com.sellerex.alarm.data.IDataAccess;
import com.sellerex.alarm.main.AlarmManagerHelper;
import com.sellerex.alarm.model.Alarm;
import com.sellerex.alarm.model.Image;
import com.sellerex.alarm.model.Passage;
import com.sellerex.alarm.utilities.CustomMediaPlayer;
import com.sellerex.alarm.utilities.HijriCalendar;
import com.sellerex.alarm.utilities.TypeFaceProvider;
import com.sellerex.alarm.utilities.Utilities;
import com.sellerex.alarm.view.CustomDragSwitch;
import com.zeedev.customclockview.CustomClockView;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AlarmActivity extends Activity {

	/**
	 * The alarm being rung; createSnoozeAlarm copies its settings and startAudio plays its tone.
	 */
	private Alarm alarm;
	private IDataAccess da;
	/**
	 * Kept as a field so onDestroy can clear its image after the view tree is built.
	 */
	private KenBurnsView background;

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Resets the shared player instance that startAudio started, so each finish path (dismiss
		// or snooze) goes through this reset.
		CustomMediaPlayer.getInstance().reset();
		
		
		// Resource id 0 clears the drawable, so the view stops holding the background image once
		// the screen is gone.
		if (background!=null)
			background.setImageResource(0);		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// These flags let the alarm wake the screen and appear over the keyguard; KEEP_SCREEN_ON
		// is cleared again by the completion listener in startAudio.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		
		da = DataAccess.getInstance(this);		
		Intent intent = getIntent();		
		// Without the extra, a fallback alarm for the current minute is used, so alarm has a value
		// for the rest of onCreate.
		if (intent!=null && intent.hasExtra(AlarmManagerHelper.ALARM_TAG))
			alarm = (Alarm) intent.getSerializableExtra(AlarmManagerHelper.ALARM_TAG);
		else
			alarm = createAlarm(this);
		
		// One timestamp feeds the date, Hijri date and clock, so the three always describe the
		// same moment.
		DateTime dt = new DateTime();		
		int primaryColor = Utilities.getPrimaryColor(this, da.getColorIndex());
		
		setContentView(R.layout.activity_alarm);

		// From KitKat on, the status bar is made translucent, and a view sized to the status bar
		// height and painted the primary color fills the area behind it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			View v = findViewById(R.id.status_bar_padding);
			v.setBackgroundColor(primaryColor);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight());
			v.setLayoutParams(params);
		}

		DateTimeFormatter dateFormat = DateTimeFormat.forPattern(Utilities.getDateFormatString(this));		

		TextView title = (TextView) findViewById(R.id.alarm_activity_title);
		FrameLayout titleContainer = (FrameLayout) findViewById(R.id.alarm_activity_title_container);
		titleContainer.setBackgroundColor(primaryColor); 
		
		// A null or empty title hides the view instead of leaving a blank colored strip.
		if (alarm.title!=null && alarm.title.length()>0)
			title.setText(alarm.title);
		else
			title.setVisibility(View.GONE);

		TextView date = (TextView) findViewById(R.id.alarm_activity_date);
		// For a Monday in an English locale this gives "Monday " followed by the date in the
		// pattern from Utilities.getDateFormatString.
		date.setText(dt.dayOfWeek().getAsText() + " " + dateFormat.print(dt));

		TextView dateHijri = (TextView) findViewById(R.id.alarm_activity_date_hijri);
		dateHijri.setText(HijriCalendar.getHijriDate(dt));

		CustomClockView time = (CustomClockView) findViewById(R.id.alarm_activity_time);
		time.setTime(dt.getHourOfDay(), dt.getMinuteOfHour());

		background = (KenBurnsView) findViewById(R.id.alarm_activity_image);

		Image image = da.getImage();		

		LinearLayout containerLayout = (LinearLayout) findViewById(R.id.alarm_activity_bottom_container);
		containerLayout.setBackgroundColor(primaryColor);
		
		// The image title is turned into a drawable id by Utilities.getResId.
		background.setImageResource(Utilities.getResId(image.title));
		
		setupTextView();

		// snoozeMinutes of 0 means no snooze, so the two-slider container is hidden and the single
		// dismiss slider is used; the else branch hides the single-slider container instead.
		if (alarm.snoozeMinutes==0){

			FrameLayout switchContainer = (FrameLayout) findViewById(R.id.switch_container) ;
			switchContainer.setVisibility(View.GONE);

			final ImageView arrowRight = (ImageView) findViewById(R.id.alarm_activity_arrow_right_single);
			final ImageView arrowLeft = (ImageView) findViewById(R.id.alarm_activity_arrow_left_single);
			final CustomDragSwitch dismissSingle = (CustomDragSwitch) findViewById(R.id.alarm_activity_slider_dismiss_single);
			dismissSingle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Alpha peaks at progress 50 and fades toward either end: at 50 adj is 0 and
					// alpha 1; at 80 adj is 30 and alpha 0.4; at 0 or 100 alpha is 0.
					float adj = Math.abs(50-progress);

					arrowLeft.setAlpha(1F - adj/50F);		    		
					arrowRight.setAlpha(1F - adj/50F);		    		
					dismissSingle.setAlpha(1F - adj/50F);		    		
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {				
				}
			});
			dismissSingle.setSlideButtonListener(new CustomDragSwitch.CustomDragSwitchInterface()
			{
				@Override
				public void onSlide() {
					// Finishing leads to onDestroy, which resets the player and so ends the alarm.
					finish();
				}
			});
		}
		else{
			
			FrameLayout switchContainer = (FrameLayout) findViewById(R.id.switch_container_single) ;
			switchContainer.setVisibility(View.GONE);

			final ImageView arrowRight = (ImageView) findViewById(R.id.alarm_activity_arrow_right);
			final ImageView arrowLeft = (ImageView) findViewById(R.id.alarm_activity_arrow_left);
			final CustomDragSwitch dismiss = (CustomDragSwitch) findViewById(R.id.alarm_activity_slider_dismiss);		
			final CustomDragSwitch snooze = (CustomDragSwitch) findViewById(R.id.alarm_activity_slider_snooze);
			dismiss.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {

					// Dismiss fades everything as progress rises: progress 25 gives alpha 0.75,
					// and 100 gives 0.
					arrowLeft.setAlpha((100F - progress) / 100F);		    		
					arrowRight.setAlpha((100F - progress) / 100F);		    		
					snooze.setAlpha((100F - progress) / 100F);		    		
					dismiss.setAlpha((100F - progress) / 100F);		    		

				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {				
				}

			});
			dismiss.setSlideButtonListener(new CustomDragSwitch.CustomDragSwitchInterface()
			{
				@Override
				public void onSlide() {
					finish();
				}
			});

			snooze.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {

					// The snooze slider runs the other way: alpha is progress/100, so dragging
					// toward 0 fades the controls, and progress 40 gives 0.4.
					arrowLeft.setAlpha(progress / 100F);		    		
					arrowRight.setAlpha(progress / 100F);		    		
					dismiss.setAlpha(progress / 100F);		    		
					snooze.setAlpha(progress / 100F);		    		
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {				
				}
			});
			snooze.setSlideButtonListener(new CustomDragSwitch.CustomDragSwitchInterface()
			{
				@Override
				public void onSlide() {

					// The data store write and rescheduling run off the UI thread; finish is
					// called at once without waiting for the thread.
					Thread t = new Thread(new Runnable() {

						@Override
						public void run() {
							createSnoozeAlarm();						
						}});

					t.start();

					finish();
				}

			});			
		}

		startAudio();
	}

	private void startAudio(){

		// When playback completes, the keep-screen-on flag is cleared so the display can time out
		// normally.
		CustomMediaPlayer.getInstance().play(this, alarm, 
				new CustomMediaPlayer.OnCompletionListener() {

			@Override
			public void onComplete() {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});		
	}

	private void setupTextView(){

		TextView tv = (TextView) findViewById(R.id.alarm_activity_text);

		String file = da.getTranslationFile();

		// Font and size follow the prefix of the translation file name. ar and fa use NefelSereke
		// at 22sp, de and en OptimusSemiBold at 20sp, hi Samarin at 20sp, and the other listed
		// prefixes keep the default face at 20sp. Any unlisted prefix keeps the layout's settings.
		if (file.startsWith("ar")){

			Typeface tf = TypeFaceProvider.getTypeFace(this, "NefelSereke");
			tv.setTypeface(tf);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		}
		else if (file.startsWith("de")){

			Typeface tf = TypeFaceProvider.getTypeFace(this, "OptimusSemiBold");
			tv.setTypeface(tf);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		else if (file.startsWith("en")){

			Typeface tf = TypeFaceProvider.getTypeFace(this, "OptimusSemiBold");
			tv.setTypeface(tf);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		else if (file.startsWith("fa")){

			Typeface tf = TypeFaceProvider.getTypeFace(this, "NefelSereke");
			tv.setTypeface(tf);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		}
		else if (file.startsWith("fr")){

			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		else if (file.startsWith("hi")){

			Typeface tf = TypeFaceProvider.getTypeFace(this, "Samarin");
			tv.setTypeface(tf);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		else if (file.startsWith("id")){

			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		else if (file.startsWith("ml")){

			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		else if (file.startsWith("ms")){

			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		else if (file.startsWith("ru")){

			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		else if (file.startsWith("ta")){

			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		else if (file.startsWith("tr")){

			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		else if (file.startsWith("ur")){

			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}

		Passage passage = da.getPassage();

		StringBuilder fullText = new StringBuilder();
		fullText.append(passage.text);
		// The reference follows after two spaces; for example, sura 2 and aya 255 append "
		// 2:255".
		fullText.append("  " + passage.sura + ":" + passage.aya);

		// The SPANNABLE buffer type lets spans be applied to this text after it is set.
		tv.setText(fullText, TextView.BufferType.SPANNABLE);		
	}
	
	/**
	 * Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0 when it
	 * is absent, and then the height is 0.
	 */
	public int getStatusBarHeight() { 
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		} 
		return result;
	}

	/**
	 * Builds a one-time copy of the ringing alarm for now plus snoozeMinutes, stores it and
	 * reschedules. Because dt carries the full date, 23:55 with 10 minutes gives 00:05, and the
	 * weekday flag set is the next day's.
	 */
	private void createSnoozeAlarm(){

		DateTime dt = new DateTime().plusMinutes(alarm.snoozeMinutes);

		Alarm snoozeAlarm = new Alarm();		
		snoozeAlarm.index = da.getNewIndex();
		snoozeAlarm.title = alarm.title;
		snoozeAlarm.hourOfDay = dt.getHourOfDay();
		snoozeAlarm.minuteOfHour = dt.getMinuteOfHour();
		snoozeAlarm.on = true;

		snoozeAlarm.repeat = false;
		// Joda's getDayOfWeek is ISO numbered, Monday 1 through Sunday 7, so exactly one flag is
		// true: the weekday of the snooze time.
		snoozeAlarm.sun = (dt.getDayOfWeek()==7);
		snoozeAlarm.mon = (dt.getDayOfWeek()==1);
		snoozeAlarm.tue = (dt.getDayOfWeek()==2);
		snoozeAlarm.wed = (dt.getDayOfWeek()==3);
		snoozeAlarm.thr = (dt.getDayOfWeek()==4);
		snoozeAlarm.fri = (dt.getDayOfWeek()==5);
		snoozeAlarm.sat = (dt.getDayOfWeek()==6);

		snoozeAlarm.toneSDUri = alarm.toneSDUri;		
		snoozeAlarm.toneNotifUri = alarm.toneNotifUri;
		snoozeAlarm.toneIndex = alarm.toneIndex;
		snoozeAlarm.volume = alarm.volume;
		snoozeAlarm.useVibrate = alarm.useVibrate;
		snoozeAlarm.useFade = alarm.useFade;	
		snoozeAlarm.snoozeMinutes = alarm.snoozeMinutes;		
		// originalId -1 marks an alarm that is not itself a snooze, so the copy points at its id;
		// snoozing a snooze keeps pointing at the first alarm's id.
		if (alarm.originalId==-1)
			snoozeAlarm.originalId = alarm.id;
		else
			snoozeAlarm.originalId = alarm.originalId;

		da.updateAlarm(snoozeAlarm);

		AlarmManagerHelper.setNextAlarm(this);
	}

	/**
	 * Fallback alarm for the current minute: on, not repeating, no weekdays, no snooze, and id and
	 * originalId both -1. The edit screen starts a new alarm from it too.
	 */
	public static Alarm createAlarm(Context context){

		DateTime dt = new DateTime();
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);    	   	    	

		Alarm newAlarm = new Alarm();
		newAlarm.id = -1;
		newAlarm.index = DataAccess.getInstance(context).getNewIndex();
		newAlarm.title = "";
		newAlarm.hourOfDay = dt.getHourOfDay();
		newAlarm.minuteOfHour = dt.getMinuteOfHour();
		newAlarm.on = true;
		newAlarm.repeat = false;
		newAlarm.sun = false;
		newAlarm.mon = false;
		newAlarm.tue = false;
		newAlarm.wed = false;
		newAlarm.thr = false;
		newAlarm.fri = false;
		newAlarm.sat = false;
		newAlarm.toneSDUri = null;		
		newAlarm.toneNotifUri = null;		
		newAlarm.toneIndex = 2;
		// 80% of the music stream's maximum, truncated: a maximum of 15 gives 12.
		newAlarm.volume = (int) (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.80F);
		newAlarm.useVibrate = false;
		newAlarm.useFade = false;
		newAlarm.snoozeMinutes = 0;
		newAlarm.originalId = -1;

		return newAlarm;
	}

}
