/*
 * Lets the user choose how an outgoing SMS repeats and how many times, then hands the choice back
 * through static calls on ComposeSingleSMS when type is 0 or on RescheduleSMS otherwise. A radio
 * group switches between three panels: a custom interval typed in minutes or days, a grid of
 * preset intervals built from the repeatvalue and repeattext string arrays, and weekday
 * checkboxes. onCreate reads the current setting from the intent extras and restores the matching
 * panel, using setPreviousSetting for any value other than the weekday marker. Each confirm path
 * checks the occurrence count in edit_frequency, closes the activity and reports a label, a repeat
 * value and that count.
 */
package com.weldenia.autosmspro;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.data.PreferenceSetting;

public class MessageRepeat extends BaseActivity {

	/**
	 * Repeat value read from the extras: a minute count, or 99999 for weekday mode;
	 * setPreviousSetting maps it back to a panel.
	 */
	int repeat = 0;
	/**
	 * Comma-separated weekday numbers, 1 for Sunday through 7 for Saturday, in the form
	 * clickListener builds and onCreate parses. It is static, so the value is shared across
	 * instances.
	 */
	static String repeatDays = "-";
	/**
	 * Preset repeat values, matched to repeattext by index; the grid passes the tapped entry in
	 * the same slot as the custom panel's minute count.
	 */
	public static String[] repeatKey;
	/**
	 * Preset labels shown in the grid; their count sets the adapter size, so repeatKey needs at
	 * least as many entries in the same order.
	 */
	public static String[] repeattext;
	Typeface robotoReguler;
	/**
	 * 0 sends results to ComposeSingleSMS and any other value to RescheduleSMS; it stays 0 when
	 * the intent has no extras.
	 */
	int type;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.repeatlayout);

		PreferenceSetting themesharedPreferences = PreferenceSetting
				.getInstance(getApplicationContext());

		// Theme 2 picks the dark variant of the layout; everything below finds views by id, so
		// both variants need the same ids.
		if (themesharedPreferences.getTheme() == 2) {

			setContentView(R.layout.darkrepeatlayout);
		} else {
			setContentView(R.layout.repeatlayout);
		}

		((EditText) MessageRepeat.this.findViewById(R.id.edit_frequency))
				.setSelection(1);
		RadioGroup rdGroupRepeat;
		rdGroupRepeat = (RadioGroup) findViewById(R.id.repeatoption_radiogroup_type);
		// Only one of the three panels is visible at a time. The listener is attached before the
		// restore below, so checking a radio button there also shows the matching panel.
		rdGroupRepeat
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					public void onCheckedChanged(RadioGroup group, int checkedId) {

						if (checkedId == R.id.radio_dynamic) {

							findViewById(R.id.layout_dynamic).setVisibility(
									View.VISIBLE);
							findViewById(R.id.layout_fix).setVisibility(
									View.GONE);
							findViewById(R.id.layout_days).setVisibility(
									View.GONE);

						} else if (checkedId == R.id.radio_fix) {
							findViewById(R.id.layout_dynamic).setVisibility(
									View.GONE);
							findViewById(R.id.layout_days).setVisibility(
									View.GONE);
							findViewById(R.id.layout_fix).setVisibility(
									View.VISIBLE);

						} else if (checkedId == R.id.radio_days) {
							findViewById(R.id.layout_dynamic).setVisibility(
									View.GONE);
							findViewById(R.id.layout_days).setVisibility(
									View.VISIBLE);
							findViewById(R.id.layout_fix).setVisibility(
									View.GONE);

						}
					}
				});

		// Extras carry type, the current label (repeattext), repeat, the weekday list
		// (repeat_array) and the count (total); without extras the layout defaults stay.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			type = bundle.getInt("type");
			((TextView) MessageRepeat.this.findViewById(R.id.repeat_text))
					.setText(bundle.getString("repeattext"));
			repeat = bundle.getInt("repeat");
			this.repeatDays = bundle.getString("repeat_array");
			((EditText) MessageRepeat.this.findViewById(R.id.edit_frequency))
					.setText(bundle.getInt("total") + "");

			// 99999 marks a repeat on selected week days
			if (repeat == 99999) {

				((RadioButton) findViewById(R.id.radio_days)).setChecked(true);

				// Example: repeat_array "1,4" splits into 1 and 4 and checks Sunday and Wednesday.
				// An entry that is not an integer makes parseInt throw, and numbers outside 1 to 7
				// match no case.
				String days[] = repeatDays.split(",");

				for (int i = 0; i < days.length; i++) {

					switch (Integer.parseInt(days[i])) {

					case 1:
						((CheckBox) findViewById(R.id.chk_sun)).setChecked(true);
						break;

					case 2:
						((CheckBox) findViewById(R.id.chk_mon)).setChecked(true);
						break;
					case 3:
						((CheckBox) findViewById(R.id.chk_tue)).setChecked(true);
						break;
					case 4:
						((CheckBox) findViewById(R.id.chk_wed)).setChecked(true);
						break;
					case 5:
						((CheckBox) findViewById(R.id.chk_thu)).setChecked(true);
						break;
					case 6:
						((CheckBox) findViewById(R.id.chk_fri)).setChecked(true);
						break;
					case 7:
						((CheckBox) findViewById(R.id.chk_sat)).setChecked(true);
						break;

					}

				}

			}
			else
			{			setPreviousSetting(repeat);
			}
		}

		// The typeface, repeatKey and repeattext are loaded before the adapter is attached,
		// because getView and the grid's click handler read them.
		robotoReguler = Typeface.createFromAsset(this.getAssets(),
					"Roboto-Regular.ttf");

		repeatKey = getResources().getStringArray(R.array.repeatvalue);

		repeattext = getResources().getStringArray(R.array.repeattext);
		findViewById(R.id.btn_done).setOnClickListener(clickListener);
		GridView gvrepeat = (GridView) findViewById(R.id.gd_repeat_dynamic);
		gvrepeat.setAdapter(new RepeatListAdapter(this));

		// Custom-minutes confirm: the count field, then the interval field, is checked; empty text
		// or exactly "0" shows a toast and focuses that field.
		findViewById(R.id.btn_set).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						if (((EditText) MessageRepeat.this
								.findViewById(R.id.edit_frequency)).getText()
								.toString().trim().length() == 0) {
							((EditText) MessageRepeat.this
									.findViewById(R.id.edit_frequency))
									.requestFocus();

							Toast.makeText(MessageRepeat.this,
									R.string.text_please_number,
									Toast.LENGTH_LONG).show();

						} else if (((EditText) MessageRepeat.this
								.findViewById(R.id.edit_frequency)).getText()
								.toString().trim().equals("0")) {
							((EditText) MessageRepeat.this
									.findViewById(R.id.edit_frequency))
									.requestFocus();
							Toast.makeText(MessageRepeat.this,
									R.string.text_morethan_zero,
									Toast.LENGTH_LONG).show();

						}
						else if (((EditText) MessageRepeat.this
								.findViewById(R.id.edit_repeat)).getText()
								.toString().trim().length() == 0) {
							((EditText) MessageRepeat.this
									.findViewById(R.id.edit_repeat))
									.requestFocus();

							Toast.makeText(MessageRepeat.this,
									R.string.text_please_repeat,
									Toast.LENGTH_LONG).show();

						} else if (((EditText) MessageRepeat.this
								.findViewById(R.id.edit_repeat)).getText()
								.toString().trim().equals("0")) {
							((EditText) MessageRepeat.this
									.findViewById(R.id.edit_repeat))
									.requestFocus();

							Toast.makeText(MessageRepeat.this,
									R.string.text_morethan_zero,
									Toast.LENGTH_LONG).show();

						} else

						{

							// finish only schedules the close, so the report below still runs.
							// Example: interval 15 and count 3 report the label text_every + " 15
							// minute", 15 and 3.
							finish();

							if (type == 0) {

								ComposeSingleSMS
										.GetRepeatValue(
												getResources().getString(
														R.string.text_every)
														+ " "
														+ Integer.parseInt(((EditText) MessageRepeat.this
																.findViewById(R.id.edit_repeat))
																.getText()
																.toString())
														+ " minute",
												Integer.parseInt(((EditText) MessageRepeat.this
														.findViewById(R.id.edit_repeat))
														.getText().toString()),
												Integer.parseInt(((EditText) MessageRepeat.this
														.findViewById(R.id.edit_frequency))
														.getText().toString()));

							} else {
								// The same report, sent to RescheduleSMS because type is not 0.
								RescheduleSMS
										.GetRepeatValue(
												getResources().getString(
														R.string.text_every)
														+ " "
														+ Integer.parseInt(((EditText) MessageRepeat.this
																.findViewById(R.id.edit_repeat))
																.getText()
																.toString())
														+ " minute",
												Integer.parseInt(((EditText) MessageRepeat.this
														.findViewById(R.id.edit_repeat))
														.getText().toString()),
												Integer.parseInt(((EditText) MessageRepeat.this
														.findViewById(R.id.edit_frequency))
														.getText().toString()));
							}
						}

					}
				});


		// Custom-days confirm, with the same checks as the minutes button but on edit_repeatdays;
		// the day count is turned into minutes with 24 * 60, so 3 days reports 4320.
		findViewById(R.id.btn_setdays).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						if (((EditText) MessageRepeat.this
								.findViewById(R.id.edit_frequency)).getText()
								.toString().trim().length() == 0) {
							((EditText) MessageRepeat.this
									.findViewById(R.id.edit_frequency))
									.requestFocus();

							Toast.makeText(MessageRepeat.this,
									R.string.text_please_number,
									Toast.LENGTH_LONG).show();

						} else if (((EditText) MessageRepeat.this
								.findViewById(R.id.edit_frequency)).getText()
								.toString().trim().equals("0")) {
							((EditText) MessageRepeat.this
									.findViewById(R.id.edit_frequency))
									.requestFocus();
							Toast.makeText(MessageRepeat.this,
									R.string.text_morethan_zero,
									Toast.LENGTH_LONG).show();

						}
						else if (((EditText) MessageRepeat.this
								.findViewById(R.id.edit_repeatdays)).getText()
								.toString().trim().length() == 0) {
							((EditText) MessageRepeat.this
									.findViewById(R.id.edit_repeatdays))
									.requestFocus();

							Toast.makeText(MessageRepeat.this,
									R.string.text_please_repeatdays,
									Toast.LENGTH_LONG).show();

						} else if (((EditText) MessageRepeat.this
								.findViewById(R.id.edit_repeatdays)).getText()
								.toString().trim().equals("0")) {
							((EditText) MessageRepeat.this
									.findViewById(R.id.edit_repeatdays))
									.requestFocus();

							Toast.makeText(MessageRepeat.this,
									R.string.text_morethan_zero,
									Toast.LENGTH_LONG).show();

						} else

						{

									finish();

							if (type == 0) {

								// The label joins text_every, the day count and text_days with
								// spaces, while the value slot carries minutes.
								ComposeSingleSMS
										.GetRepeatValue(
												getResources().getString(
														R.string.text_every)
														+ " "
														+ Integer.parseInt(((EditText) MessageRepeat.this
																.findViewById(R.id.edit_repeatdays))
																.getText()
																.toString())
														+ " "
														+ getResources()
																.getString(
																		R.string.text_days),
												Integer.parseInt(((EditText) MessageRepeat.this
														.findViewById(R.id.edit_repeatdays))
														.getText()
														.toString())
														* 24 * 60,
												Integer.parseInt(((EditText) MessageRepeat.this
														.findViewById(R.id.edit_frequency))
														.getText().toString()));

							} else {
								RescheduleSMS
										.GetRepeatValue(
												getResources().getString(
														R.string.text_every)
														+ " "
														+ Integer.parseInt(((EditText) MessageRepeat.this
																.findViewById(R.id.edit_repeatdays))
																.getText()
																.toString())
														+ " "
														+ getResources()
																.getString(
																		R.string.text_days),
												Integer.parseInt(((EditText) MessageRepeat.this
														.findViewById(R.id.edit_repeatdays))
														.getText()
														.toString())
														* 24 * 60,
												Integer.parseInt(((EditText) MessageRepeat.this
														.findViewById(R.id.edit_frequency))
														.getText().toString()));
							}
						}

					}
				});

	}

	/**
	 * Restores the fixed or custom panel from a stored minute value. The listed values other than
	 * 1440 check radio_fix, and 1440 leaves the radios as they are. Any unlisted value checks
	 * radio_dynamic and fills one custom field.
	 */
	private void setPreviousSetting(int repeat) {

		switch (repeat) {

		case -60:
			((RadioButton) findViewById(R.id.radio_fix)).setChecked(true);
			break;

		case -45:
			((RadioButton) findViewById(R.id.radio_fix)).setChecked(true);
			break;

		case -30:
			((RadioButton) findViewById(R.id.radio_fix)).setChecked(true);
			break;

		case -15:
			((RadioButton) findViewById(R.id.radio_fix)).setChecked(true);
			break;

		case -11:
			((RadioButton) findViewById(R.id.radio_fix)).setChecked(true);
			break;

		case -9:
			((RadioButton) findViewById(R.id.radio_fix)).setChecked(true);
			break;

		case -6:
			((RadioButton) findViewById(R.id.radio_fix)).setChecked(true);
			break;

		case -3:
			((RadioButton) findViewById(R.id.radio_fix)).setChecked(true);
			break;

		case -1:
			((RadioButton) findViewById(R.id.radio_fix)).setChecked(true);
			break;

		case 0:
			((RadioButton) findViewById(R.id.radio_fix)).setChecked(true);
			break;

		case 60:
			((RadioButton) findViewById(R.id.radio_fix)).setChecked(true);
			break;

		case 1440:

			break;

		case 2880:
			((RadioButton) findViewById(R.id.radio_fix)).setChecked(true);
			break;

		case 4320:
			((RadioButton) findViewById(R.id.radio_fix)).setChecked(true);
			break;

		case 7200:
			((RadioButton) findViewById(R.id.radio_fix)).setChecked(true);
			break;

		case 10080:
			((RadioButton) findViewById(R.id.radio_fix)).setChecked(true);
			break;

		case 20160:
			((RadioButton) findViewById(R.id.radio_fix)).setChecked(true);
			break;
		default:
			((RadioButton) findViewById(R.id.radio_dynamic)).setChecked(true);
			
			
			// Values of 1440 or more go to the days field by integer division, so 2000 shows 1
			// day; smaller values go to the minutes field unchanged, so 90 shows 90.
			if(repeat>1439)
			{
			((EditText) MessageRepeat.this
					.findViewById(R.id.edit_repeatdays))
					.setText(""+(repeat / 1440));
			}
			else
			{
				((EditText) MessageRepeat.this
						.findViewById(R.id.edit_repeat))
						.setText(""+repeat);
			}
			break;

		}

	}

	/**
	 * Weekday confirm on btn_done. It builds the key and the label in Sunday-to-Saturday order
	 * from the checked boxes. Example: Sunday and Wednesday give the key "1,4,", and the label
	 * text_every followed by the two day names, each with a trailing comma.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String key = "";
			String daystring = getResources().getString(R.string.text_every)
					+ " ";

			if (((CheckBox) findViewById(R.id.chk_sun)).isChecked()) {
				key += "1,";
				daystring += getResources().getString(R.string.text_sunday)
						+ ",";
			}

			if (((CheckBox) findViewById(R.id.chk_mon)).isChecked()) {
				key += "2,";
				daystring += getResources().getString(R.string.text_monday)
						+ ",";
			}

			if (((CheckBox) findViewById(R.id.chk_tue)).isChecked()) {
				key += "3,";
				daystring += getResources().getString(R.string.text_tuesday)
						+ ",";
			}

			if (((CheckBox) findViewById(R.id.chk_wed)).isChecked()) {
				key += "4,";
				daystring += getResources().getString(R.string.text_wednesday)
						+ ",";
			}

			if (((CheckBox) findViewById(R.id.chk_thu)).isChecked()) {
				key += "5,";
				daystring += getResources().getString(R.string.text_thrusday)
						+ ",";
			}

			if (((CheckBox) findViewById(R.id.chk_fri)).isChecked()) {
				key += "6,";
				daystring += getResources().getString(R.string.text_friday)
						+ ",";
			}

			if (((CheckBox) findViewById(R.id.chk_sat)).isChecked()) {
				key += "7,";
				daystring += getResources().getString(R.string.text_saturday)
						+ ",";
			}

			// With no day checked this branch is skipped and the screen closes without reporting.
			// Otherwise both strings lose their last character, the trailing comma, so "1,4,"
			// becomes "1,4".
			if (key.length() > 0) {
				daystring = daystring.substring(0, daystring.length() - 1);
				key = key.substring(0, key.length() - 1);
				
				// An empty occurrence field is asked for, as the set button does, and the
				// screen stays open.
				if (((EditText) MessageRepeat.this
						.findViewById(R.id.edit_frequency)).getText()
						.toString().trim().length() == 0) {
					((EditText) MessageRepeat.this
							.findViewById(R.id.edit_frequency))
							.requestFocus();
					Toast.makeText(MessageRepeat.this,
							R.string.text_please_number,
							Toast.LENGTH_LONG).show();
					return;
				}

				if (type == 0) {
					
					ComposeSingleSMS.GetRepeatDaysValue(
							daystring,
							key,
							Integer.parseInt(((EditText) MessageRepeat.this
									.findViewById(R.id.edit_frequency))
									.getText().toString()));

				} else {
					
					RescheduleSMS.GetRepeatDaysValue(
				daystring,
							key,
							Integer.parseInt(((EditText) MessageRepeat.this
									.findViewById(R.id.edit_frequency))
									.getText().toString()));
				}

				// Here the close comes after the report; the other paths call finish first and
				// still report, since finish does not end the handler.
				finish();
			
			}
			else
				finish();
		}

	};

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Grid adapter for the preset intervals; each cell is a repeat_fix_item whose title reports
	 * its preset when tapped.
	 */
	public class RepeatListAdapter extends BaseAdapter {
		// declare variable for keep Activity Context
		private final Activity context;

		public RepeatListAdapter(Activity context) {

			super();
			this.context = context;
		}

		@Override
		public int getCount() {
			// The item count comes from repeattext; the click handler indexes repeatKey with the
			// same position.
			return repeattext.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			try {
				// Recycled cells already carry their ViewHolder tag; new cells are inflated, given
				// the Roboto typeface and tagged.
				if (view == null) 
				{
					view = context.getLayoutInflater().inflate(R.layout.repeat_fix_item,parent, false);
					ViewHolder holder = new ViewHolder();
					holder.tvTitle = (TextView) view.findViewById(R.id.tvtitle);
					holder.tvTitle.setTypeface(robotoReguler);
					view.setTag(holder);
				}
				
				final ViewHolder holder = (ViewHolder) view.getTag();
				PreferenceSetting themesharedPreferences = PreferenceSetting.getInstance(getApplicationContext());

				// The dark theme only sets white text; other themes keep the layout's color.
				if (themesharedPreferences.getTheme() == 2) 
				{
						holder.tvTitle.setTextColor(getResources().getColor(R.color.theme_white));
				} 
				
				holder.tvTitle.setText(repeattext[position]);
				// A new listener is set on every bind, so a recycled cell reports the position it
				// now shows.
				holder.tvTitle.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// A preset tap needs a count that is not empty and not exactly "0";
						// otherwise a toast shows and the screen stays open.
						if (((EditText) findViewById(R.id.edit_frequency)).getText().toString().trim().length() == 0) {
					
							Toast.makeText(MessageRepeat.this,R.string.text_occurance,Toast.LENGTH_LONG).show();

						} else if (((EditText) MessageRepeat.this
								.findViewById(R.id.edit_frequency)).getText()
								.toString().trim().equals("0")) {

							Toast.makeText(MessageRepeat.this,R.string.text_morethan_zero,Toast.LENGTH_LONG).show();

						} else

						{
							// finish comes first, but the rest of this handler still runs and
							// reports the choice.
							finish();
							int repeatMinutes = 0;
							int frequency = 1;
							// A preset key of "0" or empty means no repetition: 0 minutes and a
							// count of 1 are reported whatever was typed. Any other key is parsed
							// as minutes, and the typed count is used.
							if (repeatKey[position].equals("0")
									|| repeatKey[position].length() <= 0
									|| repeatKey[position].equals("")) {
								repeatMinutes = 0;
								frequency = 1;
							} else {
								repeatMinutes = Integer.parseInt(repeatKey[position]);
								frequency = Integer.parseInt(((EditText) MessageRepeat.this
										.findViewById(R.id.edit_frequency))
										.getText().toString());
							}

							if (type == 0) {

								ComposeSingleSMS
										.GetRepeatValue(
												getResources().getString(
														R.string.text_every)
														+ " "
														+ repeattext[position],
												repeatMinutes, frequency);

							} else {
								// This branch parses repeatKey and the typed count directly rather
								// than using repeatMinutes and frequency.
								RescheduleSMS
										.GetRepeatValue(
												getResources().getString(
														R.string.text_every)
														+ " "
														+ repeattext[position],
												Integer
														.parseInt(repeatKey[position]),
												Integer.parseInt(((EditText) MessageRepeat.this
														.findViewById(R.id.edit_frequency))
														.getText().toString()));
							}

						}

					}
				});

				
			}
			catch (Exception e) 
			{
				// Any failure while binding is printed, and whatever view was reached is returned,
				// which is null if inflation failed.
				e.printStackTrace();
			}
			return view;
		}

		/**
		 * Holds the title TextView, so a recycled cell skips findViewById.
		 */
		class ViewHolder 
		{
			protected TextView tvTitle;
		}

	}
}
