/*
 * The "when active" part that the auto-reply and auto-forward profile screens share: their
 * layouts hold the same duration views (the three mode toggles, the hour field, the weekday boxes,
 * the all-day and time-window radios, and the start and end date and time pickers). The pickers
 * write into the shared int fields below, and the save handlers read them back through
 * readDuration into the profile's duration fields.
 */
package com.weldenia.autosmspro;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.ReplyDetail;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog.Builder;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.TimePickerDialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.CheckBox;

import java.util.Calendar;

/**
 * Base of AddReplyProfile and AddForwardProfile.
 */
public class ProfileActivity extends FragmentActivity {
	/**
	 * Start (1) and end (2) values picked by the user; months are zero-based as in Calendar, so
	 * March is 2.
	 */
	int hour1, hour2, minute1, minute2, year1, month1, date1, year2, month2,
			date2;
	Calendar c;

	/**
	 * Shows a saved profile's duration: checks its mode toggle (which shows that mode's views)
	 * and puts its hours, weekdays, window and dates into the views and fields.
	 */
	void showDuration(int duarationType, int afterHours, String duration, String repeatdays, String startdate, String enddate) {
		// duarationType 1 means active for a number of hours, 2 means repeating weekdays
		// within a time window, and 3 means a date range within a time window.
		if (duarationType == 1) {
			((EditText) findViewById(R.id.edit_hour)).setText(afterHours + "");
			((ToggleButton) findViewById(R.id.togg_afterhour)).setChecked(true);
		} else if (duarationType == 2) {
			((ToggleButton) findViewById(R.id.togg_repeatdays)).setChecked(true);
			// duration uses the save format "h:m#h:m" without zero padding, e.g.
			// "9:5#17:30" gives hour1 9, minute1 5, hour2 17, minute2 30.
			String[] times = duration.split("#");
			hour1 = Integer.parseInt(times[0].split(":")[0]);
			minute1 = Integer.parseInt(times[0].split(":")[1]);
			hour2 = Integer.parseInt(times[1].split(":")[0]);
			minute2 = Integer.parseInt(times[1].split(":")[1]);
			// 0:00 to 23:59 is exactly what the save handler writes for "all day", so that
			// window is shown as the all-day choice.
			if (hour1 == 0 && minute1 == 0 && hour2 == 23 && minute2 == 59) {
				((RadioButton) findViewById(R.id.rd_allday)).setChecked(true);
			}
			// repeatdays is a comma list of 1 (Sunday) through 7 (Saturday), matching
			// Calendar.DAY_OF_WEEK, e.g. "2,4" checks Monday and Wednesday.
			String[] days = repeatdays.split(",");
			for (int i = 0; i < days.length; i++) {
				switch (Integer.parseInt(days[i])) {
					case 1: ((CheckBox) findViewById(R.id.chk_sun)).setChecked(true); break;
					case 2: ((CheckBox) findViewById(R.id.chk_mon)).setChecked(true); break;
					case 3: ((CheckBox) findViewById(R.id.chk_tue)).setChecked(true); break;
					case 4: ((CheckBox) findViewById(R.id.chk_wed)).setChecked(true); break;
					case 5: ((CheckBox) findViewById(R.id.chk_thu)).setChecked(true); break;
					case 6: ((CheckBox) findViewById(R.id.chk_fri)).setChecked(true); break;
					case 7: ((CheckBox) findViewById(R.id.chk_sat)).setChecked(true); break;
					default: break;
				}
			}
		} else if (duarationType == 3) {
			((ToggleButton) findViewById(R.id.togg_selectdate)).setChecked(true);
			String[] times = duration.split("#");
			hour1 = Integer.parseInt(times[0].split(":")[0]);
			minute1 = Integer.parseInt(times[0].split(":")[1]);
			hour2 = Integer.parseInt(times[1].split(":")[0]);
			minute2 = Integer.parseInt(times[1].split(":")[1]);

			// Dates are stored as "day:month:year" with a zero-based month, so index 2 is
			// read back directly as Calendar.MONTH.
			year1 = Integer.parseInt(startdate.split(":")[2]);
			month1 = Integer.parseInt(startdate.split(":")[1]);
			date1 = Integer.parseInt(startdate.split(":")[0]);
			year2 = Integer.parseInt(enddate.split(":")[2]);
			month2 = Integer.parseInt(enddate.split(":")[1]);
			date2 = Integer.parseInt(enddate.split(":")[0]);

			if (hour1 == 0 && minute1 == 0 && hour2 == 23 && minute2 == 59) {
				((RadioButton) findViewById(R.id.rd_allday)).setChecked(true);
			}
		}
	}

	/**
	 * Writes the date and time labels from the fields and gives the four labels their pickers.
	 */
	void setDurationViews() {
		// Formats the start and then the end date/time labels from the fields; the labels are
		// display text, but the save handler later copies them into turnontext.
		c.set(Calendar.YEAR, year1);
		c.set(Calendar.MONTH, month1);
		c.set(Calendar.DATE, date1);
		c.set(Calendar.HOUR_OF_DAY, hour1);
		c.set(Calendar.MINUTE, minute1);

		((TextView) findViewById(R.id.text_selectsdate)).setText(FunctionsUtil.convertMillSecondsToOnlyDate(ProfileActivity.this,c.getTimeInMillis()));
		((TextView) findViewById(R.id.text_selectstime)).setText(FunctionsUtil.convertMillSecondsToOnlyTime(ProfileActivity.this,c.getTimeInMillis()));

		c.set(Calendar.YEAR, year2);
		c.set(Calendar.MONTH, month2);
		c.set(Calendar.DATE, date2);
		c.set(Calendar.HOUR_OF_DAY, hour2);
		c.set(Calendar.MINUTE, minute2);

		((TextView) findViewById(R.id.text_selectedate)).setText(FunctionsUtil.convertMillSecondsToOnlyDate(ProfileActivity.this,c.getTimeInMillis()));
		((TextView) findViewById(R.id.text_selectetime)).setText(FunctionsUtil.convertMillSecondsToOnlyTime(ProfileActivity.this,c.getTimeInMillis()));

		// Start-date picker, opened on the current date1/month1/year1, which is the only path
		// that changes those fields.
		findViewById(R.id.text_selectsdate).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Builder builder = new DatePickerDialog.Builder() {
						@Override
						public void onPositiveActionClicked(DialogFragment fragment) {
							DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
							// The picker's values go straight into the shared fields, which
							// the save handler reads as they are.
							year1 = dialog.getYear();
							month1 = dialog.getMonth();
							date1 = dialog.getDay();
							Calendar c = Calendar.getInstance();
							c.set(Calendar.YEAR, year1);
							c.set(Calendar.MONTH, month1);
							c.set(Calendar.DATE, date1);
							c.set(Calendar.HOUR_OF_DAY, hour1);
							c.set(Calendar.MINUTE, minute1);
							// Seconds are zeroed only so the label is formatted from a clean
							// time; the label shows the date alone.
							c.set(Calendar.SECOND, 0);
							((Button) findViewById(R.id.text_selectsdate)).setText(FunctionsUtil.convertMillSecondsToOnlyDate(ProfileActivity.this,c.getTimeInMillis()));
							super.onPositiveActionClicked(fragment);
						}

						@Override
						public void onNegativeActionClicked(DialogFragment fragment) {
							// Cancel leaves the fields untouched and only shows a toast.
							Toast.makeText(ProfileActivity.this, "Cancelled",
									Toast.LENGTH_SHORT).show();
							super.onNegativeActionClicked(fragment);
						}
					}.date(date1, month1, year1);

					builder.positiveAction(getResources().getString(android.R.string.ok))
							.negativeAction(getResources().getString(android.R.string.cancel));

					DialogFragment fragment = DialogFragment
							.newInstance(builder);
					fragment.show(getSupportFragmentManager(), null);
				}

			});
		
		// End-date picker, the mirror of the start picker for date2/month2/year2 and the
		// end-date label.
		findViewById(R.id.text_selectedate).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Builder builder = new DatePickerDialog.Builder() {
						@Override
						public void onPositiveActionClicked(DialogFragment fragment) {
							DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
							year2 = dialog.getYear();
							month2 = dialog.getMonth();
							date2 = dialog.getDay();
							Calendar c = Calendar.getInstance();
							c.set(Calendar.YEAR, year2);
							c.set(Calendar.MONTH, month2);
							c.set(Calendar.DATE, date2);
							c.set(Calendar.HOUR_OF_DAY, hour2);
							c.set(Calendar.MINUTE, minute2);
							c.set(Calendar.SECOND, 0);
							((Button) findViewById(R.id.text_selectedate)).setText(FunctionsUtil.convertMillSecondsToOnlyDate(ProfileActivity.this,c.getTimeInMillis()));
							super.onPositiveActionClicked(fragment);
						}

						@Override
						public void onNegativeActionClicked(DialogFragment fragment) {
							Toast.makeText(ProfileActivity.this, "Cancelled",Toast.LENGTH_SHORT).show();
							super.onNegativeActionClicked(fragment);
						}
					}.date(date2, month2, year2);

					builder.positiveAction(getResources().getString(android.R.string.ok))
							.negativeAction(getResources().getString(android.R.string.cancel));

					DialogFragment fragment = DialogFragment.newInstance(builder);
					fragment.show(getSupportFragmentManager(), null);
				}

			});
		
		findViewById(R.id.text_selectstime).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Start-time picker, seeded with hour1/minute1; it changes only the time
					// fields and the start-time label.
					Builder builder = new TimePickerDialog.Builder(hour1,minute1) {
						@Override
						public void onPositiveActionClicked(DialogFragment fragment) {
							TimePickerDialog dialog = (TimePickerDialog) fragment.getDialog();
							hour1 = dialog.getHour();
							minute1 = dialog.getMinute();
							Calendar c = Calendar.getInstance();
							c.set(Calendar.YEAR, year1);
							c.set(Calendar.MONTH, month1);
							c.set(Calendar.DATE, date1);
							c.set(Calendar.HOUR_OF_DAY, hour1);
							c.set(Calendar.MINUTE, minute1);
							c.set(Calendar.SECOND, 0);
							((Button) findViewById(R.id.text_selectstime)).setText(FunctionsUtil.convertMillSecondsToOnlyTime(ProfileActivity.this,c.getTimeInMillis()));
							super.onPositiveActionClicked(fragment);
						}

						@Override
						public void onNegativeActionClicked(DialogFragment fragment) {
							Toast.makeText(ProfileActivity.this, "Cancelled",Toast.LENGTH_SHORT).show();
							super.onNegativeActionClicked(fragment);
						}
					};

					builder.positiveAction(getResources().getString(android.R.string.ok))
							.negativeAction(getResources().getString(android.R.string.cancel));

					DialogFragment fragment = DialogFragment
							.newInstance(builder);
					fragment.show(getSupportFragmentManager(), null);
				}

			});
		
		findViewById(R.id.text_selectetime).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// End-time picker, seeded with hour2/minute2 and updating only the
					// end-time fields and label.
					Builder builder = new TimePickerDialog.Builder(hour2,minute2) {
						@Override
						public void onPositiveActionClicked(DialogFragment fragment) {
							TimePickerDialog dialog = (TimePickerDialog) fragment.getDialog();
							hour2 = dialog.getHour();
							minute2 = dialog.getMinute();
							Calendar c = Calendar.getInstance();
							c.set(Calendar.YEAR, year2);
							c.set(Calendar.MONTH, month2);
							c.set(Calendar.DATE, date2);
							c.set(Calendar.HOUR_OF_DAY, hour2);
							c.set(Calendar.MINUTE, minute2);
							c.set(Calendar.SECOND, 0);
							((Button) findViewById(R.id.text_selectetime)).setText(FunctionsUtil.convertMillSecondsToOnlyTime(ProfileActivity.this,c.getTimeInMillis()));
							super.onPositiveActionClicked(fragment);
						}

						@Override
						public void onNegativeActionClicked(DialogFragment fragment) {
							Toast.makeText(ProfileActivity.this, "Cancelled",Toast.LENGTH_SHORT).show();
							super.onNegativeActionClicked(fragment);
						}
					};

					builder.positiveAction(getResources().getString(android.R.string.ok))
							.negativeAction(getResources().getString(android.R.string.cancel));

					DialogFragment fragment = DialogFragment.newInstance(builder);
					fragment.show(getSupportFragmentManager(), null);
				}

			});
	}

	/**
	 * The save handlers' duration part: checks the chosen mode's input and writes duarationType,
	 * afterHours, duration, repeatdays, startdate, enddate and turnontext into objReplyDetail.
	 * Returns false, after showing why, when the input is refused.
	 */
	boolean readDuration(ReplyDetail objReplyDetail) {
		// After-hours mode stores the hour count and fills the unused date, time and
		// weekday fields with "-". If no duration toggle is checked, duarationType is not
		// assigned here.
		if (((ToggleButton) findViewById(R.id.togg_afterhour)).isChecked()) {
			if (((EditText) findViewById(R.id.edit_hour)).getText().length() == 0) {
				((EditText) findViewById(R.id.edit_hour)).setError(getResources().getString(R.string.alert_cantnull));
				return false;
			}
			objReplyDetail.afterHours = Integer.parseInt(((EditText) findViewById(R.id.edit_hour)).getText().toString());
			objReplyDetail.duarationType = 1;
			objReplyDetail.duration = "-";
			objReplyDetail.startdate = "-";
			objReplyDetail.enddate = "-";
			objReplyDetail.repeatdays = "-";
			// turnontext is the human-readable summary stored with the profile, e.g. "3 "
			// followed by the localized after-hours phrase.
			objReplyDetail.turnontext = objReplyDetail.afterHours + " " + getResources().getString(R.string.text_afterturnon);
		} else {objReplyDetail.afterHours = 0;}
		
		// Repeat-days mode needs at least one weekday and a time window whose start is not
		// after its end.
		if (((ToggleButton) findViewById(R.id.togg_repeatdays)).isChecked()) {
			objReplyDetail.duarationType = 2;
			if (((RadioButton) findViewById(R.id.rd_allday)).isChecked()) {
				// All-day forces 0:00 to 23:59 and rewrites the time labels, because
				// turnontext below is built from the label text, not from the fields.
				hour1 = 0; hour2 = 23; minute1 = 0; minute2 = 59;
				((TextView) findViewById(R.id.text_selectstime)).setText("12:00 AM");
				((TextView) findViewById(R.id.text_selectetime)).setText("11:59 PM");
			}
			
			if (!((CheckBox) findViewById(R.id.chk_sun)).isChecked() && !((CheckBox) findViewById(R.id.chk_mon)).isChecked()
					&& !((CheckBox) findViewById(R.id.chk_tue)).isChecked()
					&& !((CheckBox) findViewById(R.id.chk_wed)).isChecked()
					&& !((CheckBox) findViewById(R.id.chk_thu)).isChecked()
					&& !((CheckBox) findViewById(R.id.chk_fri)).isChecked()
					&& !((CheckBox) findViewById(R.id.chk_sat)).isChecked()) {
				Toast.makeText(ProfileActivity.this,getResources().getString(R.string.text_select_atleastoneday),Toast.LENGTH_LONG).show();
				return false;
			}
			// Both times are placed on the same fixed day so that only hour and minute are
			// compared; 18:00 to 9:00 is rejected, so windows cannot run past midnight.
			c = Calendar.getInstance();
			c.set(Calendar.DATE, 21);
			c.set(Calendar.MONTH, 0);
			c.set(Calendar.YEAR, 2014);
			c.set(Calendar.HOUR_OF_DAY, hour1);
			c.set(Calendar.MINUTE, minute1);
			long startTime = c.getTimeInMillis();
			c.clear();
			c.set(Calendar.DATE, 21);
			c.set(Calendar.MONTH, 0);
			c.set(Calendar.YEAR, 2014);
			c.set(Calendar.HOUR_OF_DAY, hour2);
			c.set(Calendar.MINUTE, minute2);
			long endTime = c.getTimeInMillis();
			if (startTime > endTime) {
				Toast.makeText(ProfileActivity.this,getResources().getString(R.string.text_checkduration),Toast.LENGTH_LONG).show();
				return false;
			}
			String repeatVal = "";
			String repeatText = "";
			
			// Days are appended in Sunday-to-Saturday order, e.g. Monday and Friday give
			// "2,6,", plus the localized day names.
			if (((CheckBox) findViewById(R.id.chk_sun)).isChecked()) {
				repeatVal += "1,";
				repeatText +=getResources().getString(R.string.text_sunday)+",";
			}
			if (((CheckBox) findViewById(R.id.chk_mon)).isChecked()) {
				repeatVal += "2,";
				repeatText +=getResources().getString(R.string.text_monday)+",";
			}
			if (((CheckBox) findViewById(R.id.chk_tue)).isChecked()) {
				repeatVal += "3,";
				repeatText +=getResources().getString(R.string.text_tuesday)+",";
			}
			if (((CheckBox) findViewById(R.id.chk_wed)).isChecked()) {
				repeatVal += "4,";
				repeatText +=getResources().getString(R.string.text_wednesday)+",";
			}
			if (((CheckBox) findViewById(R.id.chk_thu)).isChecked()) {
				repeatVal += "5,";
				repeatText +=getResources().getString(R.string.text_thrusday)+",";
			}
			if (((CheckBox) findViewById(R.id.chk_fri)).isChecked()) {
				repeatVal += "6,";
				repeatText +=getResources().getString(R.string.text_friday)+",";
			}
			if (((CheckBox) findViewById(R.id.chk_sat)).isChecked()) {
				repeatVal += "7,";
				repeatText +=getResources().getString(R.string.text_saturday)+",";
			}
			// Strips the trailing comma from both lists; the earlier at-least-one-day
			// check guarantees they are non-empty here.
			if(repeatVal.length() > 0){
				repeatText = repeatText.substring(0, repeatText.length() - 1);
				repeatVal = repeatVal.substring(0, repeatVal.length() - 1);
			}
			objReplyDetail.repeatdays = repeatVal;
			// Written as "h:m#h:m" without padding, the same format onCreate splits when
			// editing.
			objReplyDetail.duration = hour1 + ":" + minute1 + "#"
					+ hour2 + ":" + minute2;
			objReplyDetail.afterHours = 0;
			objReplyDetail.startdate = "-";
			objReplyDetail.enddate = "-";
			
			// Summary reads: repeat word, day names, during word, start label, joining
			// word, end label.
			objReplyDetail.turnontext = getResources().getString(R.string.text_repeat)+" "+repeatText+" "+getResources().getString(R.string.text_during)+" "+((TextView) findViewById(R.id.text_selectstime)).getText().toString()
					+" "+getResources().getString(R.string.edittext_receipnist_hint)+" "+((TextView) findViewById(R.id.text_selectetime)).getText().toString();
		} else {
			objReplyDetail.repeatdays = "-";
			objReplyDetail.duration = "-";
		}
		
		// Date-range mode checks the dates first, then the time window, then stores both.
		if (((ToggleButton) findViewById(R.id.togg_selectdate)).isChecked()) {
			objReplyDetail.duarationType = 3;
			if (((RadioButton) findViewById(R.id.rd_allday)).isChecked()) {
				hour1 = 0; hour2 = 23; minute1 = 0; minute2 = 59;
				((TextView) findViewById(R.id.text_selectstime)).setText("12:00 AM");
				((TextView) findViewById(R.id.text_selectetime)).setText("11:59 PM");
			}

			// Dates are compared at midnight, so equal start and end dates pass and a
			// range of a single day is allowed.
			c = Calendar.getInstance();
			c.set(Calendar.DATE, date1);
			c.set(Calendar.MONTH, month1);
			c.set(Calendar.YEAR, year1);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			long startTime = c.getTimeInMillis();
			c.clear();
			c.set(Calendar.DATE, date2);
			c.set(Calendar.MONTH, month2);
			c.set(Calendar.YEAR, year2);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			long endTime = c.getTimeInMillis();
			if (startTime > endTime) {
				Toast.makeText(ProfileActivity.this,getResources().getString(R.string.text_checkdates),Toast.LENGTH_LONG).show();
				return false;
			}
			// Same fixed-day time comparison as repeat mode, applied to the daily window
			// inside the date range.
			c.clear();
			c.set(Calendar.DATE, 21);
			c.set(Calendar.MONTH, 0);
			c.set(Calendar.YEAR, 2014);
			c.set(Calendar.HOUR_OF_DAY, hour1);
			c.set(Calendar.MINUTE, minute1);
			long startTime1 = c.getTimeInMillis();
			c.clear();
			c.set(Calendar.DATE, 21);
			c.set(Calendar.MONTH, 0);
			c.set(Calendar.YEAR, 2014);
			c.set(Calendar.HOUR_OF_DAY, hour2);
			c.set(Calendar.MINUTE, minute2);
			long endTime1 = c.getTimeInMillis();
			if (startTime1 > endTime1) {
				Toast.makeText(ProfileActivity.this,getResources().getString(R.string.text_checkduration),Toast.LENGTH_LONG).show();
				return false;
			}
			objReplyDetail.duration = hour1 + ":" + minute1 + "#"
					+ hour2 + ":" + minute2;
			objReplyDetail.afterHours = 0;
			objReplyDetail.repeatdays = "-";
			
			objReplyDetail.turnontext = getResources().getString(R.string.text_between)+" "+((TextView) findViewById(R.id.text_selectsdate)).getText().toString()
					+" "+getResources().getString(R.string.edittext_receipnist_hint)+" "
					+((TextView) findViewById(R.id.text_selectedate)).getText().toString()+" "+getResources().getString(R.string.text_during)+" "
					+((TextView) findViewById(R.id.text_selectstime)).getText().toString()+" "+getResources().getString(R.string.edittext_receipnist_hint)+" "+((TextView) findViewById(R.id.text_selectetime)).getText().toString();
			
			// Stored as "day:month:year" with a zero-based month, e.g. day 5 of March
			// becomes "5:2:" followed by the year.
			objReplyDetail.enddate = date2 + ":" + month2 + ":" + year2;
			objReplyDetail.startdate = date1 + ":" + month1 + ":" + year1;
		} else {
			objReplyDetail.startdate = "-";
			objReplyDetail.enddate = "-";
		}
		return true;
	}

	/**
	 * Keeps the three duration toggles mutually exclusive and shows only the layout sections the
	 * checked mode uses. Unchecking a toggle, including the setChecked(false) calls made here,
	 * falls into the isChecked false path and does nothing, so the calls do not recurse.
	 */
	OnCheckedChangeListener mChangeListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The all-day radio hides the time rows and the time-window radio shows them; each
			// acts only when it becomes checked.
			if (buttonView == findViewById(R.id.rd_allday)) {
				if (isChecked) {
					findViewById(R.id.layout_times).setVisibility(LinearLayout.GONE);
					findViewById(R.id.layout_timestitle).setVisibility(LinearLayout.GONE);
				}
			}else if (buttonView == findViewById(R.id.rd_timeduation)) {
				if (isChecked) {
					findViewById(R.id.layout_times).setVisibility(LinearLayout.VISIBLE);
					findViewById(R.id.layout_timestitle).setVisibility(LinearLayout.VISIBLE);
				}
			} else if (buttonView == findViewById(R.id.togg_afterhour)) {
				// After-hours shows only the hour input and hides weekdays, dates and times.
				if (isChecked) {
					((ToggleButton) findViewById(R.id.togg_repeatdays)).setChecked(false);
					((ToggleButton) findViewById(R.id.togg_selectdate)).setChecked(false);
					
					findViewById(R.id.layout_selecthour).setVisibility(LinearLayout.VISIBLE);
					findViewById(R.id.layout_days).setVisibility(LinearLayout.GONE);
					findViewById(R.id.lay_timeduaration).setVisibility(LinearLayout.GONE);
					findViewById(R.id.layout_dates).setVisibility(LinearLayout.GONE);
					findViewById(R.id.layout_datestitle).setVisibility(LinearLayout.GONE);
					findViewById(R.id.layout_times).setVisibility(LinearLayout.GONE);
					findViewById(R.id.layout_timestitle).setVisibility(LinearLayout.GONE);
				}
			} else if (buttonView == findViewById(R.id.togg_repeatdays)) {
				if (isChecked) {
					// Repeat-days shows the time rows only if the time-window radio is chosen,
					// then shows the weekdays and the duration choice.
					if(((RadioButton) findViewById(R.id.rd_timeduation)).isChecked()){
						findViewById(R.id.layout_times).setVisibility(LinearLayout.VISIBLE);
						findViewById(R.id.layout_timestitle).setVisibility(LinearLayout.VISIBLE);
					}else{
						findViewById(R.id.layout_times).setVisibility(LinearLayout.GONE);
						findViewById(R.id.layout_timestitle).setVisibility(LinearLayout.GONE);
					}
					((ToggleButton) findViewById(R.id.togg_selectdate)).setChecked(false);
					((ToggleButton) findViewById(R.id.togg_afterhour)).setChecked(false);
					
					findViewById(R.id.layout_selecthour).setVisibility(LinearLayout.GONE);
					findViewById(R.id.layout_dates).setVisibility(LinearLayout.GONE);
					findViewById(R.id.layout_datestitle).setVisibility(LinearLayout.GONE);
					findViewById(R.id.layout_days).setVisibility(LinearLayout.VISIBLE);
					findViewById(R.id.lay_timeduaration).setVisibility(LinearLayout.VISIBLE);
				}
			} else if (buttonView == findViewById(R.id.togg_selectdate)) {
				if (isChecked) {
					// Date-range shows the date rows and the duration choice; the time rows again
					// follow the time-window radio.
					if(((RadioButton) findViewById(R.id.rd_timeduation)).isChecked()){
						findViewById(R.id.layout_times).setVisibility(LinearLayout.VISIBLE);
						findViewById(R.id.layout_timestitle).setVisibility(LinearLayout.VISIBLE);
					}else{
						findViewById(R.id.layout_times).setVisibility(LinearLayout.GONE);
						findViewById(R.id.layout_timestitle).setVisibility(LinearLayout.GONE);
					}
					((ToggleButton) findViewById(R.id.togg_repeatdays)).setChecked(false);
					((ToggleButton) findViewById(R.id.togg_afterhour)).setChecked(false);
					
					findViewById(R.id.layout_selecthour).setVisibility(LinearLayout.GONE);
					findViewById(R.id.layout_days).setVisibility(LinearLayout.GONE);
					findViewById(R.id.layout_dates).setVisibility(LinearLayout.VISIBLE);
					findViewById(R.id.layout_datestitle).setVisibility(LinearLayout.VISIBLE);
					findViewById(R.id.lay_timeduaration).setVisibility(LinearLayout.VISIBLE);
				}
			}
		}
	};
}
