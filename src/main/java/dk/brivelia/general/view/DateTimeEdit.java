/*
 * An EditText that ignores keyboard input and opens a dialog of date and time pickers when
 * touched. The chosen value is kept in mPickedDate and shown as text with a pattern picked from
 * mType and the 24-hour flag. setDate fills the field from a string: it parses the string with
 * that pattern or, once setDateFormat has been called, reads it as epoch milliseconds. Type,
 * format and clock settings should be set before setDate or the dialog, since both read them when
 * called. The static helpers format timestamps with the date pattern and AM/PM choice stored on
 * the application user.
 */
package dk.brivelia.general.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeEdit extends EditText {

	public final static int TYPE_DATE = 1;
	public final static int TYPE_TIME = 2;
	public final static int TYPE_DATETIME = 3;
	
	/**
	 * This is static and not final, so setDateFormat and setSimpleDateFormat on any instance
	 * change it for every instance and for the static formatters.
	 */
	private static String DATE_FORMAT = "dd.MM.yyyy";
	private static String TIME_FORMAT_AM_PM = "hh:mm aa";
	/**
	 * In SimpleDateFormat, kk counts hours from 1 to 24, so the static formatters print midnight
	 * as 24:00.
	 */
	private static String TIME_FORMAT_24H = "kk:mm";
	/**
	 * When true, setDate reads its argument as a millisecond count instead of parsing it as
	 * formatted text.
	 */
	private boolean usedWithCustomDateFormat = false;
	
	private int mType = TYPE_DATETIME;
	private boolean mUse24HoursSystem = true;
	private View parentView;
	private Calendar calendar;
	private SimpleDateFormat dateFormat;
	private Context mContext;
	private Date mPickedDate;
	/**
	 * Used only by setDate; it stays null unless setTimeZone is called.
	 */
	private TimeZone timeZone;
	
	public DateTimeEdit(Context context, AttributeSet attrs) {
		super(context ,attrs);
		// With TYPE_NULL the soft keyboard cannot edit the text, so the only way to enter a value
		// is through the picker dialog.
		setInputType( InputType.TYPE_NULL );
		this.mContext = context;
		this.calendar = Calendar.getInstance();
	}
	
	public DateTimeEdit(Context context) {
		this(context, null);
	}
	
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}
	
	public void set24HoursSystem(boolean d24Hours){
		this.mUse24HoursSystem = d24Hours;
	}
	
	public void setDateFormat(String format) {
		DATE_FORMAT = format;
		usedWithCustomDateFormat = true;
	}

	/**
	 * Returns the formatter built by the last setDate call, or null if setDate has not run yet.
	 */
	public SimpleDateFormat getDateFormat() {
		return dateFormat;
	}
	
	/**
	 * Unlike setDateFormat, this leaves usedWithCustomDateFormat unchanged, so setDate keeps
	 * parsing text.
	 */
	public void setSimpleDateFormat(String dateFormat, boolean use12Hour) {
		DATE_FORMAT = dateFormat;
		mUse24HoursSystem = !use12Hour;
	}
	
	public static SimpleDateFormat getDateFormater(){
		return new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
	}
	
	public static SimpleDateFormat getTimeFormat(){
		return new SimpleDateFormat( TIME_FORMAT_24H, Locale.getDefault());
	}
	
	public static SimpleDateFormat getDateTimeFormat(){
		return new SimpleDateFormat( DATE_FORMAT + " " + TIME_FORMAT_24H, Locale.getDefault());
	}
	
	public Date getDate(){
		return this.mPickedDate;
	}
	
	/**
	 * For TYPE_DATE with the default pattern, "05.03.2021" parses to 5 March 2021. With a custom
	 * format, "0" becomes the epoch instant.
	 */
	public void setDate(String dateString) {
		dateFormat = null;
		switch(mType){
			case TYPE_DATE:
				dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
				break;
				
			case TYPE_TIME:
				dateFormat = new SimpleDateFormat( (mUse24HoursSystem ? TIME_FORMAT_24H : TIME_FORMAT_AM_PM), Locale.getDefault());
				break;
				
			case TYPE_DATETIME:
				dateFormat = new SimpleDateFormat(DATE_FORMAT + " " + (mUse24HoursSystem ?TIME_FORMAT_24H : TIME_FORMAT_AM_PM), Locale.getDefault());
				break;
		}
		
		// A ParseException or NumberFormatException is only printed, so mPickedDate keeps its
		// earlier value.
		try {
			if (timeZone != null) {
				dateFormat.setTimeZone(timeZone);
			}
			
			if (usedWithCustomDateFormat) {
				long time = Long.valueOf(dateString);
				// The process-wide default zone is swapped only while the Date is built, and only
				// when a zone was given; it is then set back.
				TimeZone previousDefault = TimeZone.getDefault();
				if (timeZone != null){
					TimeZone.setDefault(timeZone);
				}

				mPickedDate = new Date(time);
				if (timeZone != null) {
					TimeZone.setDefault(previousDefault);
				}				
			} else {
				mPickedDate = dateFormat.parse(dateString);
			}
			
			
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		// This runs even after a failed parse, so the field shows whatever mPickedDate already
		// held.
		showPickedDate();
	}
	
	public void use24HoursSystem(boolean use24){
		mUse24HoursSystem = use24;
	}
	
	public void setType(int type) {
		mType = type;
	}
	
	public void setParentReference(View view) {
		parentView = view;
	}

	public void clear() {
		setText("");
		mPickedDate = null;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
			// Returning false on ACTION_DOWN means this view does not claim the gesture, so the
			// later events of that gesture normally do not reach it.
			case MotionEvent.ACTION_UP:
				showDateTimePickDialog();
				return false;
		}
		
		return false;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		
		// A drag over the field is sent on as a made-up ACTION_DOWN at the raw screen point, with
		// its event time 250 ms after its down time. Without a parentView, the move is simply
		// consumed.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			long sTime = SystemClock.uptimeMillis();
			long eTime = sTime + 250l;
			float x = event.getRawX();
			float y = event.getRawY();
			MotionEvent simulateEvent = MotionEvent.obtain(sTime, eTime,
					MotionEvent.ACTION_DOWN, x, y, 0);
			
			if (parentView != null) {
				parentView.dispatchTouchEvent(simulateEvent);
			}
			
			// The event goes back to the pool, so it must not be used after this line.
			simulateEvent.recycle();
			
			return true;
		}
		
		return super.dispatchTouchEvent(event);
	}

	private void showDateTimePickDialog () {
		
		// A disabled field does not open the dialog.
		if (!isEnabled()) {
			return;
		}
		
		// Inflate the date_time_picker layout
		View dateTimeLayout = inflate(mContext, R.layout.date_time_picker, null);
		
		final DatePicker datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.date_picker);
		final TimePicker timePicker = (TimePicker) dateTimeLayout.findViewById(R.id.time_picker);
        final ViewSwitcher pickerSwitcher = (ViewSwitcher) dateTimeLayout.findViewById(R.id.picker_swither);
        
    	LinearLayout switcherButtons = (LinearLayout) dateTimeLayout.findViewById(R.id.switch_buttons);
        
        // For a single type, the other picker is taken out of the switcher and the toggle buttons
        // are hidden. The removed picker is still read by the Set button below.
        switch (mType) {
	        case TYPE_DATE:
	        	switcherButtons.setVisibility(View.GONE);
	        	pickerSwitcher.removeView(timePicker);
	    	break;
	    	case TYPE_TIME:
	        	switcherButtons.setVisibility(View.GONE);
	        	pickerSwitcher.removeView(datePicker);
	    	break;
	    	case TYPE_DATETIME:
	    		final Button setDateButton = (Button) dateTimeLayout.findViewById(R.id.button_switch_to_date);
	            final Button setTimeButton = (Button) dateTimeLayout.findViewById(R.id.button_switch_to_time);
	            // Each toggle disables its own button and enables the other. This assumes the
	            // switcher holds the date page before the time page.
	            setDateButton.setOnClickListener(new OnClickListener () {
					public void onClick( View v ){
			            setDateButton.setEnabled(false);
			            setTimeButton.setEnabled(true);
			            pickerSwitcher.showPrevious();
					}
				});
	            
	            setTimeButton.setOnClickListener( new OnClickListener(){
					public void onClick( View v ){
			            setDateButton.setEnabled(true);
			            setTimeButton.setEnabled(false);
			            pickerSwitcher.showNext();
					}
				});
	    	break;
        }
		
		final Dialog dateTimeDialog = new Dialog(mContext);
		dateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dateTimeDialog.setContentView(dateTimeLayout);
		
		final Button setButton = (Button) dateTimeLayout.findViewById(R.id.button_set);
		setButton.setOnClickListener( new OnClickListener(){
			public void onClick( View v ){
				switch(mType) {
					case TYPE_DATE:
					case TYPE_DATETIME:
						// For TYPE_DATE, the hour and minute still come from the hidden time
						// picker, which was set from the previous value or the current time.
						// Seconds and milliseconds keep whatever the calendar held since
						// construction.
						calendar.set(	datePicker.getYear(),
									datePicker.getMonth(),
									datePicker.getDayOfMonth(),
									timePicker.getCurrentHour(),
									timePicker.getCurrentMinute());
						break;
					
					case TYPE_TIME:
						// Only the hour and minute matter here. The date fields are zero, and
						// showPickedDate prints only the time for this type.
						calendar.set(	0, 0, 0,
										timePicker.getCurrentHour(),
										timePicker.getCurrentMinute());
					break;
				}
			
				mPickedDate = calendar.getTime();
				showPickedDate();
				dateTimeDialog.dismiss();
			}
		});
		
		final Button resetButton = (Button) dateTimeLayout.findViewById(R.id.button_reset);
		resetButton.setOnClickListener(new OnClickListener() {

			public void onClick( View v ){				
				// Reset only moves the pickers to the current time; mPickedDate changes only when
				// Set is pressed.
				initDateAndTimePickers (datePicker, timePicker, Calendar.getInstance());
			}
		});
		
		final Button cancelButton = (Button) dateTimeLayout.findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			
			public void onClick( View v ) {
				// Cancel closes the dialog and keeps the earlier value.
				dateTimeDialog.dismiss();
			}
		});
				
		// With no value yet, the pickers open on the current date and time.
		Calendar pickedCal = Calendar.getInstance();
		if (mPickedDate != null) {
			pickedCal.setTime(mPickedDate);
		}
			
		// The clock mode is set before the hour is filled in, so the picker shows the hour in the
		// right mode.
		timePicker.setIs24HourView(mUse24HoursSystem);
		initDateAndTimePickers(datePicker, timePicker, pickedCal);
		
		dateTimeDialog.show();		
	}

	private void initDateAndTimePickers(	DatePicker datePicker,
											TimePicker timePicker,
											Calendar cal ) {
		
		// No date-change listener is attached; values are read only when Set is pressed.
		datePicker.init(	cal.get(Calendar.YEAR),
										cal.get(Calendar.MONTH),
										cal.get(Calendar.DAY_OF_MONTH), null );
		// HOUR_OF_DAY runs from 0 to 23, the same range the time picker takes.
		timePicker.setCurrentHour( cal.get( Calendar.HOUR_OF_DAY ) );
		timePicker.setCurrentMinute( cal.get( Calendar.MINUTE) );
	}
	
	/**
	 * This formats with the static patterns through android.text.format.DateFormat, not with the
	 * dateFormat field, so timeZone does not change the text shown.
	 */
	private void showPickedDate() {
		switch(mType){
			case TYPE_DATE:
				setText( DateFormat.format( DATE_FORMAT, mPickedDate ) );
				break;
					
			case TYPE_TIME:
				setText( DateFormat.format(mUse24HoursSystem ? TIME_FORMAT_24H : TIME_FORMAT_AM_PM, mPickedDate ) );
				break;
					
			case TYPE_DATETIME:
				setText(DateFormat.format( DATE_FORMAT + " " + (mUse24HoursSystem ? TIME_FORMAT_24H : TIME_FORMAT_AM_PM), mPickedDate ) );
				break;
		}	
	}
	
	/*
	 * Static Methods
	 */ 
	
	public static String getDateString(long time, Context c){
        // The Context must be an Activity whose application is DesktopApp, or the casts throw
        // ClassCastException.
        Activity a = (Activity) c;
        String dateString = (String)((DesktopApp) a.getApplication()).getApplicationUser().getValue( TB_User.COL_DATEFORMAT );
        SimpleDateFormat dateFormat = new SimpleDateFormat( dateString, Locale.getDefault() );
        Calendar calendar = Calendar.getInstance();
        // One millisecond is added before formatting, so 23:59:59.999 local time prints as the
        // next day.
        calendar.setTimeInMillis( time + 1 );
        return dateFormat.format(calendar.getTime());
	}
	
	public static String getDefaultDateString(long time){
		// This uses the shared DATE_FORMAT, which holds whatever pattern any instance last set.
		SimpleDateFormat dateFormat = new SimpleDateFormat( DATE_FORMAT, Locale.getDefault() );
		Date d = new Date(time);
        return dateFormat.format(d);
	}
	
	public static Pair<String, Boolean> getDateFormat(Context c) {
		Activity a = (Activity) c;
        // Both stored values are cast directly, so the user columns must hold a String and a
        // Boolean.
        String dateString = (String)((DesktopApp) a.getApplication()).getApplicationUser().getValue( TB_User.COL_DATEFORMAT );
        Boolean useAmPm = (Boolean)((DesktopApp) a.getApplication()).getApplicationUser().getValue( TB_User.COL_USE_AM_PM );
        return new Pair<>(dateString,useAmPm);
	}
	
	/**
	 * With "dd.MM.yyyy" and AM/PM on, this gives "dd.MM.yyyy hh:mm aa"; with AM/PM off, it gives
	 * "dd.MM.yyyy kk:mm".
	 */
	public static Pair<String, Boolean> getValidDateTimeFormat(Context c, boolean spaceBetweenTime) {
		Activity a = (Activity) c;
        String dateString = (String)((DesktopApp) a.getApplication()).getApplicationUser().getValue( TB_User.COL_DATEFORMAT );
        Boolean useAmPm = (Boolean)((DesktopApp) a.getApplication()).getApplicationUser().getValue( TB_User.COL_USE_AM_PM );
        String validTimeDate = dateString;
        
        // useAmPm is unboxed here, so the stored value must not be null.
        if (useAmPm) {
        	if (spaceBetweenTime) {
        		validTimeDate += " " + TIME_FORMAT_AM_PM;
        	} else {
        		validTimeDate += " hh:mm aa";
        	}
		} else {
			validTimeDate += " " + TIME_FORMAT_24H;
		}
        return new Pair<>(validTimeDate,useAmPm);
	}
	
	public static String getDateTimeString(long time, Context c) {
		return getDateTimeString(time, c, null);
	}
	
	public static String getDateTimeString(long time, Context c, TimeZone timeZone) {
		String validTimeDateFormat = getValidDateTimeFormat(c, true).first;
		SimpleDateFormat validTimeDateSDF = new SimpleDateFormat(validTimeDateFormat, Locale.getDefault());
		// With a null zone, the formatter uses the device's default time zone.
		if (timeZone != null) {
			validTimeDateSDF.setTimeZone(timeZone);
		}

		return validTimeDateSDF.format(new Date(time));
	}
}
