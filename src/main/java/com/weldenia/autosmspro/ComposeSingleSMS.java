/*
 * Lets the user write one text message, gather recipients, pick a send time and save the message
 * as a scheduled entry in the app database. Recipients build up in a shared static set of
 * "name#number#email#birthday" strings. Typed numbers, contact autocompletion, launching intents
 * and static setters that write into the live screen's fields all add to it. Picking a date or
 * time sets scheduleSecond. The Schedule and Send now buttons both run Validate and then
 * ScheduleSMS, which flattens the set into joined strings, inserts the row and its occurrence
 * entry, and calls ScheduleNewMessage to arm a wake-up alarm for the earliest stored time.
 * Meanwhile a repeating alarm broadcast rotates a hint text, and a background task loads phone
 * contacts for the autocomplete adapter.
 */
package com.weldenia.autosmspro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.Contact;
import com.weldenia.data.PreferenceSetting;
import com.weldenia.data.SMSDetail;
import com.example.database.AutoSMSAdapter;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Several fields are static so that the static methods near the end can reach the current screen's
 * views and values; those methods depend on onCreate having assigned them first.
 */
public class ComposeSingleSMS extends Activity {

	/**
	 * Position in the three-step hint rotation kept by changeHintText: 0, 1, 2, then back to 0.
	 */
	int hintFlag = 0;
	Typeface btnfont;
	/**
	 * Recipients as "name#number#email#birthday" strings, with "-" for an unknown field. Because
	 * it is a set, adding an identical string again leaves the count unchanged. Readers split each
	 * entry on '#' and use only entries with exactly four parts.
	 */
	public static HashSet<String> mReceiptList;
	AutoCompleteTextView editReceipt;
	static EditText editMessage;
	/**
	 * Filled on a background thread by FillUpList and then handed to AutoContactAdapter; a
	 * copy-on-write list allows iteration while another thread adds to it.
	 */
	private CopyOnWriteArrayList<Contact> mContactList;
	static Button btnViewReceipt;
	String strContact = "";
	SmsManager sm;
	/**
	 * Result of SmsMessage.calculateLength: [0] messages needed, [1] code units used, [2] code
	 * units left in the current message, [3] encoding. For example, ten plain 7-bit characters
	 * give 1, 10 and 150 in the first three slots.
	 */
	int[] length;
	String strRemaining, strTotalCharcs, strSMSs, mReceiptText;
	/**
	 * Chosen schedule date and time; month is zero-based as in Calendar, and all of them start at
	 * the current moment in onCreate.
	 */
	int date, month, year, hour, minute;
	/**
	 * Scheduled send time in epoch milliseconds. It stays 0 until a picker callback or Send now
	 * sets it, so Validate rejects Schedule when no date or time was chosen, because 0 is earlier
	 * than now.
	 */
	long scheduleSecond = 0;
	TimePickerDialog timePickerDialog;
	static TextView tvRepeatValue, tvOccerance;
	/**
	 * Repeat code and number of occurrences; onCreate and ScheduleSMS reset them to 0 and 1, and
	 * GetRepeatValue or GetRepeatDaysValue set them from outside the instance.
	 */
	static int repeat, count;
	/**
	 * repeatDays is "-" unless GetRepeatDaysValue supplies a day list; textOcce is the label shown
	 * in front of count.
	 */
	static String repeatDays, textOcce;
	/**
	 * Set when a contact is picked from autocomplete, so the next focus on the recipient field
	 * clears the name left in it.
	 */
	boolean isContactAdded;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Window features must be requested before setContentView, so this comes first.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			sm = SmsManager.getDefault();
			strRemaining = getResources().getString(R.string.text_remaining);
			strTotalCharcs = getResources().getString(R.string.text_totalcharacter);
			strSMSs = getResources().getString(R.string.text_smscount);
			// Each creation resets the static repeat state so values from an earlier instance do
			// not carry over.
			count = 1;
			repeat = 0;
			repeatDays = "-";
			textOcce = getResources().getString(R.string.text_occurance);

			PreferenceSetting themesharedPreferences = PreferenceSetting.getInstance(getApplicationContext());

			// Theme value 2 selects the dark layout; both layouts must define every view id looked
			// up below.
			if(themesharedPreferences.getTheme()==2)
			{
				setContentView(R.layout.darkcomposesingle);
			}
			else
			{
				setContentView(R.layout.composesingle);
			}
			editMessage = (EditText) findViewById(R.id.edit_message);
			if (length != null)
				length = null;

			// Fills the info button for the initial message before any typing happens.
			length = SmsMessage.calculateLength(editMessage.getText().toString(), false);
			((Button) findViewById(R.id.text_totalinfo)).setText(strSMSs + ": " + length[0] + " " + strTotalCharcs + " " + length[1] + "\n" + strRemaining + ": " + length[2]);
			// A new set for each creation; the extras handled below may fill it at once.
			mReceiptList = new HashSet<String>();
			tvOccerance = (TextView) findViewById(R.id.tv_occurance);
			tvOccerance.setText(textOcce + ":" + count);
			editReceipt = (AutoCompleteTextView) findViewById(R.id.edit_receipt);
			btnViewReceipt = (Button) findViewById(R.id.btn_viewreceip);
			isContactAdded = false;

			mContactList = new CopyOnWriteArrayList<Contact>();

			// The receiver registered here turns each "changehint" broadcast into a call to
			// changeHintText; the hide button or onDestroy unregisters it.
			registerReceiver(mBroadcastReceiver, new IntentFilter("changehint"));
			AlarmManager al = (AlarmManager) getSystemService(ALARM_SERVICE);
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent("changehint"), 0);
			// Broadcasts about every 9000 ms starting now. RTC does not wake the device, so a tick
			// due while it sleeps is delivered when it next wakes.
			al.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 9000, pi);

			((TextSwitcher) findViewById(R.id.text_hint)).setFactory(new HintChange());
			Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			((TextSwitcher) findViewById(R.id.text_hint)).setInAnimation(in);
			((TextSwitcher) findViewById(R.id.text_hint)).setOutAnimation(out);

			btnfont = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
			((Button) findViewById(R.id.btn_add)).setTypeface(btnfont);
			((Button) findViewById(R.id.btn_templet)).setTypeface(btnfont);
			((Button) findViewById(R.id.btn_clear)).setTypeface(btnfont);
			((Button) findViewById(R.id.btn_sendnow)).setTypeface(btnfont);
			((Button) findViewById(R.id.btn_viewreceip)).setTypeface(btnfont);
			((Button) findViewById(R.id.btn_selectdate)).setTypeface(btnfont);
			((Button) findViewById(R.id.btn_selecttime)).setTypeface(btnfont);
			((EditText) findViewById(R.id.edit_message)).setTypeface(btnfont);
			((EditText) findViewById(R.id.edit_receipt)).setTypeface(btnfont);
			tvRepeatValue = (TextView) findViewById(R.id.tv_valuerepeat);
			tvRepeatValue.setText(getResources().getString(R.string.text_once));

			tvRepeatValue.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(ComposeSingleSMS.this, MessageRepeat.class).putExtra("type", 0).putExtra("repeat", repeat).putExtra("repeattext", tvRepeatValue.getText().toString()).putExtra("repeat_array", repeatDays).putExtra("total", count));

				}
			});
			((TextView) findViewById(R.id.tvRepeat)).setTypeface(btnfont);
			((TextView) findViewById(R.id.tv_valuerepeat)).setTypeface(btnfont);
			((Button) findViewById(R.id.text_totalinfo)).setTypeface(btnfont);

			// Contacts load off the UI thread; the recipient field gets its autocomplete adapter
			// only when the task finishes.
			new LoadContactTask().execute();

			Bundle extras = getIntent().getExtras();
			((Button) findViewById(R.id.btn_viewreceip)).setText(getString(R.string.btn_view_receipt) + " (0)");
			// Starting the fields at the current moment makes the date and time dialogs open on
			// today and now.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			month = cal.get(Calendar.MONTH);
			date = cal.get(Calendar.DAY_OF_MONTH);
			year = cal.get(Calendar.YEAR);
			minute = cal.get(Calendar.MINUTE);
			hour = cal.get(Calendar.HOUR_OF_DAY);
			
			if(extras != null)
			{
				// receiptext carries comma-separated numbers and receipdetailtext the names in the
				// same order. They are paired by index, so the name list needs at least as many
				// entries, or the outer catch ends this block early.
				String number = extras.getString("receiptext");
			if (number != null) {
				String[] tempNumber = number.split(",");
				String[] tempName = extras.getString("receipdetailtext").split(",");
				for (int i = 0; i < tempNumber.length; i++) {
					// Entries from extras have no email or birthday, so both fields are "-".
					mReceiptList.add(tempName[i] + "#" + tempNumber[i] + "#-#-");
				}

				((Button) findViewById(R.id.btn_viewreceip)).setText(getString(R.string.btn_view_receipt) + " (" + mReceiptList.size() + ")");

				editMessage.setText("");
			} else if (extras.containsKey("messagetext")) {
				// The counts are recomputed by hand here because the text watcher that normally
				// updates them is attached later in onCreate.
				editMessage.setText(extras.getString("messagetext"));
				if (length != null)
					length = null;
				length = SmsMessage.calculateLength(editMessage.getText().toString(), false);
				((Button) findViewById(R.id.text_totalinfo)).setText(strSMSs + ": " + length[0] + " " + strTotalCharcs + " " + length[1] + "\n" + strRemaining + ": " + length[2]);
				}
			}
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
		}
		// Share and sendto intents are handled after the try above, once the layout and fields
		// exist.
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// Plain text shared from another app becomes the message body.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type) && intent.hasExtra(Intent.EXTRA_TEXT)) {
				editMessage.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
				if (length != null)
					length = null;
				length = SmsMessage.calculateLength(editMessage.getText().toString(), false);
				((Button) findViewById(R.id.text_totalinfo)).setText(strSMSs + ": " + length[0] + " " + strTotalCharcs + " " + length[1] + "\n" + strRemaining + ": " + length[2]);
			}
		} else if (Intent.ACTION_SENDTO.equals(action)) {
			// to stays empty unless the data string yields an address.
			String to = "";
			String u = intent.getDataString();
			try {
				if (intent.hasExtra(Intent.EXTRA_TEXT)) {
					editMessage.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
					if (length != null)
						length = null;
					length = SmsMessage.calculateLength(editMessage.getText().toString(), false);
					((Button) findViewById(R.id.text_totalinfo)).setText(strSMSs + ": " + length[0] + " " + strTotalCharcs + " " + length[1] + "\n" + strRemaining + ": " + length[2]);
				}
				// For a URI such as sms:12%2034 the part after the first colon decodes to "12 34".
				// A leading '+' is kept aside because URLDecoder would turn it into a space. If
				// nothing follows the colon, split returns one element and the catch below handles
				// it.
				if (!TextUtils.isEmpty(u) && u.contains(":")) {
					String t = u.split(":")[1];
					if (t.startsWith("+")) {
						to = "+" + URLDecoder.decode(t.substring(1));
					} else {
						to = URLDecoder.decode(t);
					}
				}
				if (to.length() > 0) {
					// A number taken from the URI serves as both name and number.
					mReceiptList.add(to + "#" + to + "#-#-");
					((Button) findViewById(R.id.btn_viewreceip)).setText(getString(R.string.btn_view_receipt) + " (" + mReceiptList.size() + ")");
				}
			} catch (IndexOutOfBoundsException | IllegalArgumentException e) {
				// Ignore error if can't split string at ":" or decode a malformed "%" escape
				Log.e("E:", "could not split at :", e);
			}
		}

		findViewById(R.id.btn_clear).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				((EditText) findViewById(R.id.edit_message)).setText("");
			}
		});

		findViewById(R.id.btn_templet).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					Intent intent = new Intent(ComposeSingleSMS.this, ViewTemplate.class);
					intent.putExtra("type", 0);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Ids 0 and 1 are the two dialog ids onCreateDialog handles.
		findViewById(R.id.btn_selectdate).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					showDialog(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		findViewById(R.id.btn_selecttime).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				try {
					showDialog(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Unpacks each entry into four parallel arrays for ViewReceipt. An entry that does not
		// split into exactly four parts still advances index, leaving null at that position.
		findViewById(R.id.btn_viewreceip).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					Iterator<String> iterator = mReceiptList.iterator();
					String[] mViewReceipNameArray = new String[mReceiptList.size()];
					String[] mViewReceipNumberArray = new String[mReceiptList.size()];
					String[] mViewReceiptEmail=new String[mReceiptList.size()];
					String[] mViewReceipBday=new String[mReceiptList.size()];
					int index = 0;
					while (iterator.hasNext()) {

						String[] temp = iterator.next().split("#");
						if (temp.length == 4) {
							if (!temp[0].equals(null))
								mViewReceipNameArray[index] = temp[0];
							if (!temp[1].equals(null))
								mViewReceipNumberArray[index] = temp[1];
							if (!temp[2].equals(null))
								mViewReceiptEmail[index] = temp[2];
							if (!temp[3].equals(null))
								mViewReceipBday[index] = temp[3];
						}

						index++;
					}

					Intent intent = new Intent(ComposeSingleSMS.this, ViewReceipt.class);
					intent.putExtra("viewreceipnumber", mViewReceipNumberArray);
					intent.putExtra("viewreceiptext", mViewReceipNameArray);
					intent.putExtra("birthdatetext", mViewReceipBday);
					intent.putExtra("emailtext", mViewReceiptEmail);
					intent.putExtra("type", 0);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}


		});
		// The buttons show the current moment, yet scheduleSecond stays 0 until a picker is
		// actually used.
		try {
			((Button) findViewById(R.id.btn_selectdate)).setText(FunctionsUtil.convertMillSecondsToOnlyDate(this, System.currentTimeMillis()));
			((Button) findViewById(R.id.btn_selecttime)).setText(FunctionsUtil.convertMillSecondsToOnlyTime(this, System.currentTimeMillis()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		findViewById(R.id.btn_contact).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				try {
					Intent contact = new Intent(ComposeSingleSMS.this, ViewContact.class).putExtra("type", 0);
					startActivity(contact);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Validation runs first; type 0 only picks the success toast inside ScheduleSMS.
		findViewById(R.id.btn_add).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					if (Validate()) {
						ScheduleSMS(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		((ImageView) findViewById(R.id.btn_hide)).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				try {
					findViewById(R.id.hint_layout).setVisibility(View.GONE);
					// The receiver is unregistered here, once the hint is hidden. onDestroy checks
					// the same visibility so it does not unregister a second time, which would
					// throw. The alarm that drives the hint stops too.
					unregisterReceiver(mBroadcastReceiver);
					((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(ComposeSingleSMS.this, 0, new Intent("changehint"), 0));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Picking a contact leaves its name in the field, because the filter converts a chosen
		// result to its name; the next focus clears it.
		editReceipt.setOnFocusChangeListener(new OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && isContactAdded) {
					editReceipt.setText("");
					isContactAdded = false;
				}
			}
		});

		editMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Recomputes the counter on every edit. A lone '#' as the whole message clears the
				// recipient field, and any edit leaving '#' as the last character opens the
				// placeholder popup.
				try {
					if (length != null)
						length = SmsMessage.calculateLength(s, false);
					((Button) findViewById(R.id.text_totalinfo)).setText(strSMSs + ": " + length[0] + " " + strTotalCharcs + " " + length[1] + "\n" + strRemaining + ": " + length[2]);
					if (s.length() > 0) {
						if (s.length() == 1 && s.charAt(s.length() - 1) == '#') {
							((EditText) findViewById(R.id.edit_receipt)).setText("");
						}
						// a typed '#' opens the placeholder picker
						if (s.charAt(s.length() - 1) == '#') {
							DemoPopupWindow dw = new DemoPopupWindow(findViewById(R.id.edit_message));
							dw.showLikeQuickAction();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editReceipt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					// A recipient is committed when the text ends in a comma or contains a
					// newline. Spaces become '-' and the last character is dropped before the
					// phone number check, so "12 34," is checked as "12-34". A newline elsewhere
					// still drops only the last character.
					if (s.length() > 1 && (s.charAt(s.length() - 1) == ',' || -1 != s.toString().indexOf("\n"))) {
						String addText = s.toString().replaceAll(" ", "-");
						if (!PhoneNumberUtils.isGlobalPhoneNumber(addText.substring(0, addText.length() - 1))) {
							editReceipt.setError(getResources().getString(R.string.invalidate_recipient));
						} else {
							addText = addText.substring(0, addText.length() - 1);
							// Clearing the field re-enters this watcher with empty text, which the
							// length test ignores.
							mReceiptList.add(addText + "#" + addText + "#-#-");
							((EditText) findViewById(R.id.edit_receipt)).setText("");
							((Button) findViewById(R.id.btn_viewreceip)).setText(getString(R.string.btn_view_receipt) + " (" + mReceiptList.size() + ")");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		findViewById(R.id.btn_sendnow).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					// One second ahead passes the time check in Validate and makes the entry due
					// almost at once; type 1 only changes the toast.
					scheduleSecond = System.currentTimeMillis() + 1000;
					if (Validate()) {
						ScheduleSMS(1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		
		SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Built once here and reused for dialog id 1. The 24-hour flag is the inverse of the
		// timeformate preference, so a missing preference gives 24-hour mode.
		timePickerDialog = new TimePickerDialog(this, timePickerListener, hour, minute, !mSharedPreferences.getBoolean("timeformate", false));
		
        
	}
	/**
	 * Assigned in an instance initializer, which runs during construction, so it exists before any
	 * dialog is shown.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener;
	{
		// the callback received when the user "sets" the date in the dialog

		datePickerListener = new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
				// Combines the chosen day with the current hour and minute fields and zero
				// seconds, keeping whatever time was picked before. For example, if 14:30 was
				// picked first, choosing a day gives that day at 14:30:00.
				year = selectedYear;
				month = selectedMonth;
				date = selectedDay;
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, month);
				c.set(Calendar.DAY_OF_MONTH, date);
				c.set(Calendar.HOUR_OF_DAY, hour);
				c.set(Calendar.MINUTE, minute);
				c.set(Calendar.SECOND, 0);
				scheduleSecond = c.getTimeInMillis();
				((Button) findViewById(R.id.btn_selectdate)).setText(FunctionsUtil.convertMillSecondsToOnlyDate(ComposeSingleSMS.this, c.getTimeInMillis()));
			}

		};
	}
	private OnTimeSetListener timePickerListener = new OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
			// Mirror of the date callback: the new time joins the stored date. updateTime keeps
			// the reused dialog on the last choice when it opens again.
			hour = selectedHour;
			minute = selectedMinute;
			timePickerDialog.updateTime(selectedHour, selectedMinute);
			view.setCurrentHour(selectedHour);
			view.setCurrentMinute(selectedMinute);
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month);
			c.set(Calendar.DAY_OF_MONTH, date);
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, minute);
			c.set(Calendar.SECOND, 0);
			scheduleSecond = c.getTimeInMillis();
			((Button) findViewById(R.id.btn_selecttime)).setText(FunctionsUtil.convertMillSecondsToOnlyTime(ComposeSingleSMS.this, c.getTimeInMillis()));
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this only the first time an id is shown and reuses the dialog
		// afterwards, so the date dialog opens on the field values from that first show.
		Dialog OutputDialog = null;

		switch (id) {
		case 0:
			OutputDialog = new DatePickerDialog(this, datePickerListener, year, month, date);
			break;
		case 1:
			OutputDialog = timePickerDialog;
			break;
		}

		return OutputDialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// The hint's repeating alarm ends with the screen.
			((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(this, 0, new Intent("changehint"), 0));
			// After this, SetReceipt and SetReceiptFromViewReceipt fail on the nulled fields and
			// only log the exception.
			mReceiptList = null;
			if (findViewById(R.id.hint_layout).getVisibility() != View.GONE) {

				unregisterReceiver(mBroadcastReceiver);
			}
			btnfont = null;
			editReceipt = null;
			btnViewReceipt = null;
			mContactList = null;
			suggestions = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	

	/**
	 * Receives each changehint broadcast and advances the hint.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				changeHintText();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public class HintChange implements ViewSwitcher.ViewFactory {
		/**
		 * TextSwitcher calls this for each of its two child views; both get the app font and black
		 * text aligned to the top left.
		 */
		public View makeView() {
			TextView tv = null;
			try {
				tv = new TextView(ComposeSingleSMS.this);
				tv.setGravity(Gravity.LEFT | Gravity.TOP);
				tv.setTypeface(btnfont);
				tv.setTextColor(Color.parseColor("#000000"));

			} catch (Exception e) {
				e.printStackTrace();
			}
			return tv;
		}
	}

	/**
	 * Each tick shows the next of three hints: state 0 shows the location hint, 1 the message hint
	 * and 2 the recipient hint, and the flag moves on to the following state.
	 */
	public void changeHintText() {
		try {
			if (hintFlag == 1) {
				hintFlag = 2;
				((TextSwitcher) findViewById(R.id.text_hint)).setText(getString(R.string.text_messagetitle_message));
			} else if (hintFlag == 0) {
				hintFlag = 1;
				((TextSwitcher) findViewById(R.id.text_hint)).setText(getString(R.string.text_messagetitle_location));
			} else if (hintFlag == 2) {
				hintFlag = 0;
				((TextSwitcher) findViewById(R.id.text_hint)).setText(getString(R.string.text_messagetitle_recepient));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean Validate() {
		try {
			// Hyphens are removed before checking, so "12-34" is tested as "1234".
			String mReceiptEdittext = editReceipt.getText().toString().trim().replaceAll("-", "");
			// Text that is not a phone number is rejected only while no recipient has been
			// collected. With recipients present, leftover text such as a picked contact name is
			// ignored.
			if ((!mReceiptEdittext.equals("") || mReceiptEdittext.equals(null)) && !PhoneNumberUtils.isGlobalPhoneNumber(mReceiptEdittext) && mReceiptList.size() == 0) {
				editReceipt.setText("");
				Toast.makeText(this, R.string.invalidate_recipient, Toast.LENGTH_LONG).show();
				editReceipt.requestFocus();
				return false;
			}
			// A valid number still in the field is added as written, hyphens kept, before the
			// emptiness check.
			if (PhoneNumberUtils.isGlobalPhoneNumber(mReceiptEdittext))
				mReceiptList.add(editReceipt.getText().toString() + "#" + editReceipt.getText().toString() + "#-#-");
			// Checks run in order: at least one recipient, then a non-blank message, then a send
			// time not in the past. An exception anywhere in the try falls through to return true.
			if (mReceiptList.size() == 0) {
				editReceipt.requestFocus();
				Toast.makeText(this, R.string.validate_recipient, Toast.LENGTH_LONG).show();
				return false;
			} else if (((EditText) findViewById(R.id.edit_message)).getText().toString().trim().length() == 0) {
				Toast.makeText(this, R.string.validate_message, Toast.LENGTH_LONG).show();
				((EditText) findViewById(R.id.edit_message)).requestFocus();
				return false;
			} else if (scheduleSecond < System.currentTimeMillis()) {
				Toast.makeText(this, R.string.validate_date, Toast.LENGTH_LONG).show();
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@SuppressLint("ParserError")
	private void ScheduleSMS(int type) {
		try {
			// The adapter is opened here and closed before ScheduleNewMessage, which opens its
			// own.
			AutoSMSAdapter mAutoSMSAdapter = new AutoSMSAdapter(this);
			mAutoSMSAdapter.open();

			String messageText = ((EditText) findViewById(R.id.edit_message)).getText().toString();
			SMSDetail objSMSDetail = new SMSDetail();
			// The value from getSingleSMSMaxId becomes logid and is passed again to
			// insertOccurenceEntry.
			int logId = mAutoSMSAdapter.getSingleSMSMaxId();
			objSMSDetail.composeTime = FunctionsUtil.convertMillSecondsToDate(this, System.currentTimeMillis());
			Iterator<String> iterator = mReceiptList.iterator();
			String mContact = "",mEmail="",mBday="";
			String mEditEmail="",mEditName="",mEditNumber="",mEditBday="";
			// Flattens each four-part entry into two kinds of strings: comma-joined numbers,
			// emails and birthdays, and edit fields joined by U+FFFD, the character SetReceipt
			// also splits on. Iteration follows the set's order, so the joined strings have no
			// fixed order.
			while (iterator.hasNext()) {

				String mReceipt = iterator.next();
				String[] temp = mReceipt.split("#");
				if (temp.length == 4) {
					if (!temp[0].equals(null)) {
						// mReceiptText is null until the first save completes, so the first +=
						// begins with the text null, which the replace after the loop strips.
						mReceiptText += temp[0] + ",";
						mEditName +=temp[0]+"\uFFFD";;
					}
					if (!temp[1].equals(null))
						{mEditNumber+=temp[1]+"\uFFFD";}
					if (!temp[2].equals(null))
						{mEditEmail+=temp[2]+"\uFFFD";}
					if (!temp[3].equals(null))
						{mEditBday+=temp[3]+"\uFFFD";}
					// A number field may hold several comma-separated numbers; each part is
					// appended with a trailing comma, so "11,22" gives "11,22," in either branch.
					String[] tempContact=temp[1].split(",");

					if(tempContact.length>1)
					{
						for(int i=0;i<tempContact.length;i++)
							if(!tempContact[i].equals(null))
								mContact=mContact+tempContact[i]+",";
					}
					else
					{
						if (!tempContact[0].equals(null))
							mContact = mContact + tempContact[0] + ",";
					}

					String[] tempEmail=temp[2].split(",");
					if(tempEmail.length>1)
					{
						for(int i=0;i<tempEmail.length;i++)
							if(!tempEmail[i].equals(null))
								mEmail=mEmail+tempEmail[i]+",";
					}
					else
					{
						if (!tempEmail[0].equals(null))
							mEmail = mEmail+ tempEmail[0] + ",";
					}

					String[] tempBday=temp[3].split(",");
					if(tempBday.length>1)
					{
						for(int i=0;i<tempBday.length;i++)
							if(!tempBday[i].equals(null))
								mBday=mBday+tempBday[i]+",";
					}
					else
					{
						if (!tempBday[0].equals(null))
							mBday = mBday + tempBday[0] + ",";
					}
				}
			}
			// Each joined string loses its one trailing separator; with two entries, "11,22,"
			// becomes "11,22". The name and email lists also lose any text null.
			if (mContact.contains(","))
				mContact = mContact.substring(0, mContact.length() - 1);
			if (mReceiptText.contains(","))
				mReceiptText = mReceiptText.substring(0, mReceiptText.length() - 1).replace("null", "");
			if (mBday.contains(","))
				mBday = mBday.substring(0, mBday.length() - 1);
			
			if (mEmail.contains(","))
				mEmail = mEmail.substring(0, mEmail.length() - 1).replace("null", "");
			
			if (mEditBday.contains("\uFFFD"))
				mEditBday = mEditBday.substring(0, mEditBday.length() - 1);
			
			if (mEditEmail.contains("\uFFFD"))
				mEditEmail = mEditEmail.substring(0, mEditEmail.length() - 1);
			
			if (mEditName.contains("\uFFFD"))
				mEditName = mEditName.substring(0, mEditName.length() - 1);
			
			if (mEditNumber.contains("\uFFFD"))
				mEditNumber = mEditNumber.substring(0, mEditNumber.length() - 1);

			// typeList flags which placeholders the message uses, as five comma-separated values
			// for name, email, birthdate, first name and last name; "Hi #name#, #birthdate#" gives
			// "1,0,1,0,0".
			String typeList = "";
			objSMSDetail.logid = logId;
			objSMSDetail.active = 1;
			objSMSDetail.messge = messageText;
			objSMSDetail.recieptnist = mContact;
			objSMSDetail.date = scheduleSecond;
			objSMSDetail.repeat = repeat;
			objSMSDetail.bday=mBday ;
			objSMSDetail.editbday=mEditBday;;
			objSMSDetail.editemail=mEditEmail ;
			objSMSDetail.editname=mEditName;
			objSMSDetail.editnumber=mEditNumber;
			objSMSDetail.editbday=mEditBday;
			objSMSDetail.editemail=mEditEmail;
			objSMSDetail.email=mEmail;
			objSMSDetail.repeatDays = repeatDays;
			objSMSDetail.reciptDetail = mReceiptText;
			if (messageText.contains("#name#"))
				typeList += "1,";
			else
				typeList += "0,";
			if (messageText.contains("#email#"))
				typeList += "1,";
			else
				typeList += "0,";
			if (messageText.contains("#birthdate#"))
				typeList += "1,";
			else
				typeList += "0,";
			if (messageText.contains("#first name#"))
				typeList += "1,";
			else
				typeList += "0,";
			if (messageText.contains("#last name#"))
				typeList += "1";
			else
				typeList += "0";
			objSMSDetail.type = typeList;
			long insertReturn = mAutoSMSAdapter.insertEntry(objSMSDetail);
			// The occurrence row is written only when the insert returned a positive id, with
			// count passed for both occurrence arguments.
			if (insertReturn > 0) {
				mAutoSMSAdapter.insertOccurenceEntry(objSMSDetail.logid, count, count);
			}
			mAutoSMSAdapter.close();
			// The form resets after every attempt, even when the insert failed; only the toast
			// tells the two apart.
			repeat = 0;
			((TextView) findViewById(R.id.tv_valuerepeat)).setText(getResources().getString(R.string.text_once));
			// Re-arms the wake-up alarm so the new entry counts if it is now the earliest.
			ScheduleNewMessage();
			mReceiptText = "";
			count = 1;
			// A fresh set replaces the old one, so a set handed in by SetReceiptFromViewReceipt
			// stops being the live list.
			mReceiptList = null;
			mReceiptList = new HashSet<String>();
			btnViewReceipt.setText(getString(R.string.btn_view_receipt) + " (" + mReceiptList.size() + ")");
			((EditText) findViewById(R.id.edit_message)).setText("");
			((EditText) findViewById(R.id.edit_receipt)).setText("");

			// type 0 is Schedule and any other value Send now; it only selects the success
			// message.
			if (type == 0) {
				if (insertReturn > 0)
					Toast.makeText(this, getResources().getString(R.string.text_msg_scheduled), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(this, getResources().getString(R.string.text_error), Toast.LENGTH_LONG).show();
			} else {
				if (insertReturn > 0) {
					Toast.makeText(this, getResources().getString(R.string.text_msg_sent), Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, getResources().getString(R.string.text_error), Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void ScheduleNewMessage() {
		try {
			AutoSMSAdapter objAutoSMSAdapter = new AutoSMSAdapter(this);
			objAutoSMSAdapter.open();
			// Finds the earliest stored schedule time and the entries due at it; an alarm is set
			// only when at least one exists.
			long minTime = objAutoSMSAdapter.getMinScheduleTime();
			Cursor cursor = objAutoSMSAdapter.getALLEntryByTime(minTime);

			if (cursor.getCount() > 0) {
				AlarmManager alarm = (AlarmManager) this.getSystemService(ALARM_SERVICE);
				Intent intent = new Intent("com.weldenia.reciever.SMSReciever.ACTION_ALARM");
				// Request code 0 and the same action make this PendingIntent equal to earlier
				// ones, so AlarmManager.set replaces any alarm armed before instead of adding
				// another.
				PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
				// RTC_WAKEUP wakes the device at minTime, a wall-clock time in epoch milliseconds.
				alarm.set(AlarmManager.RTC_WAKEUP, minTime, pi);
			}
			cursor.close();
			objAutoSMSAdapter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	public static void SetReceipt(Context context) {
		try {
			SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

			// msgrecept holds whole recipient entries joined by U+FFFD. Each piece is added as is
			// and exact duplicates collapse. This needs onCreate to have run, since it writes to
			// the static set and button.
			String tempSet = mSharedPreferences.getString("msgrecept", null);
			if (tempSet != null) {
				String[] receiptDetail = tempSet.split("\uFFFD");
				for (int i = 0; i < receiptDetail.length; i++) {
					mReceiptList.add(receiptDetail[i]);
				}
				btnViewReceipt.setText(context.getString(R.string.btn_view_receipt) + " (" + mReceiptList.size() + ")");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void SetReceiptFromViewReceipt(Context context, HashSet<String> hs) {
		try {
			// The caller's set becomes the live list itself, not a copy, so later changes through
			// either reference affect both.
			mReceiptList = hs;
			btnViewReceipt.setText(context.getString(R.string.btn_view_receipt) + " (" + mReceiptList.size() + ")");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void FillUpList() {
		try {
			// One row per phone number with contact id, name, number and type, sorted by display
			// name, so a contact with two numbers yields two Contacts. Hyphens are removed from
			// numbers.
			Cursor c = getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE }, null, null, Phone.DISPLAY_NAME + " asc");
			if (c.moveToFirst()) {
				do {
					Contact contact = new Contact(c.getString(1), c.getString(2).replace("-", ""), c.getInt(0), c.getInt(3));
					mContactList.add(contact);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void GetNumberList(Contact contact) {
		String email = "-",birthday="-";
		// Reads the contact's email rows. When several exist, the last row read wins, and "-"
		// remains when there are none.
		Cursor emailCur = getContentResolver().query(
	            Email.CONTENT_URI, 
	            null,
	            Email.CONTACT_ID + " = ?", 
	            new String[]{String.valueOf(contact.contactid)}, null);
	    while (emailCur.moveToNext()) { 
	        email = emailCur.getString(
	                emailCur.getColumnIndex(Email.DATA1));
	                
	    }
	    emailCur.close();
	    
	    ContentResolver bd = getContentResolver();
	    // The birthday comes from the contact's event rows of birthday type, again keeping the
	    // last row read, and stays "-" if there is none.
	    Cursor bdc = bd.query(ContactsContract.Data.CONTENT_URI,
	               new String[] { Event.DATA1 }, 
	               ContactsContract.Data.CONTACT_ID
	               + " = " + String.valueOf(contact.contactid) + " AND " + Event.MIMETYPE
	               + " = '" + Event.CONTENT_ITEM_TYPE + "' AND " + Event.TYPE + " = "
	               + Event.TYPE_BIRTHDAY, null,
	               ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
	    if (bdc.getCount() > 0) {
	        while (bdc.moveToNext()) {
	        	 birthday = bdc.getString(0);
	             
	        }
	        
	    }
	    bdc.close();

		// Stores a full four-field entry, then moves focus to the message; isContactAdded lets the
		// recipient field clear the shown name when focus returns.
		mReceiptList.add(contact.getName() + "#" + contact.getNumber() + "#" + email + "#" + birthday);
		
		((Button) findViewById(R.id.btn_viewreceip)).setText(getString(R.string.btn_view_receipt) + " (" + mReceiptList.size() + ")");
		((EditText) findViewById(R.id.edit_message)).requestFocus();
		isContactAdded = true;
	}

	public static void GetRepeatValue(String text, int value, int mCount) {
		// A fixed repeat choice sets the code and occurrence count and resets the day list to "-".
		// It depends on onCreate having assigned the static views.
		tvRepeatValue.setText(text);
		repeat = value;
		count = mCount;
		repeatDays = "-";
		tvOccerance.setText(textOcce + ":" + count);
	}

	public static void GetRepeatDaysValue(String text, String value, int mCount) {
		tvRepeatValue.setText(text);
		// A day-based repeat is stored as repeat 99999 together with the day list in value.
		repeat = 99999;
		repeatDays = value;
		count = mCount;
		tvOccerance.setText(textOcce + ":" + count);
	}

	public static void GetTextFromOtherScreen(String text) {
		try {
			// Appends rather than replaces. The text watcher still runs, so text ending in '#'
			// opens the popup.
			if (text.length() > 0)
				editMessage.append(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Autocomplete adapter for the recipient field, with its own name filter.
	 */
	public class AutoContactAdapter extends ArrayAdapter<Contact> {
		private CopyOnWriteArrayList<Contact> items, itemsAll;
		private int viewResourceId;

		@SuppressWarnings("unchecked")
		public AutoContactAdapter(Context context, int viewResourceId, CopyOnWriteArrayList<Contact> items) {
			super(context, viewResourceId, items);
			this.items = items;
			// itemsAll is a snapshot used as the filter source, because the backing list passed to
			// super is cleared and refilled on each publish. The constructor also resets the
			// shared suggestions list.
			this.itemsAll = (CopyOnWriteArrayList<Contact>) items.clone();
			suggestions = new CopyOnWriteArrayList<Contact>();
			this.viewResourceId = viewResourceId;
		}

		/**
		 * Reuses the row view when one is given; the selection checkbox in contact_item is hidden
		 * here.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try {
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(viewResourceId, null);
				}

				// items is the adapter's backing list, so position matches the rows currently
				// shown.
				Contact contact = items.get(position);

				if (contact != null) {
					TextView tvname = (TextView) v.findViewById(R.id.tvname);
					TextView tvnumber = (TextView) v.findViewById(R.id.tvnumber);
					((CheckBox) v.findViewById(R.id.contact_select)).setVisibility(View.INVISIBLE);
					tvname.setText(contact.getName());
					tvnumber.setText(contact.getNumber());
				}
			} catch (Exception ce) {
				ce.printStackTrace();
			}
			return v;
		}

		@Override
		public Filter getFilter() {
			return nameFilter;
		}

		Filter nameFilter = new Filter() {
			@Override
			public String convertResultToString(Object resultValue) {
				// The chosen suggestion's name is what appears in the text field.
				String str = "";
				try {
					str = ((Contact) (resultValue)).getName();
				} catch (Exception ce) {
					ce.printStackTrace();
				}
				return str;
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Matching ignores case. With contacts Abandon, Band and Cab and input "ba", the
				// prefix pass adds Band and the contains pass adds Abandon, giving Band, Abandon.
				// values and count are set inside the second loop, so an empty source leaves count
				// 0.
				FilterResults filterResults;
				// A null constraint returns empty results, which publishResults does not apply.
				if (constraint != null) {
					filterResults = new FilterResults();
					try {
						suggestions.clear();
						// names starting with the input first, then names containing it
						for (Contact customer : itemsAll) {
							if (customer.getName().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
								suggestions.add(customer);
							}
						}
						for (Contact customer : itemsAll) {
							if (customer.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
								if (!suggestions.contains(customer))
									suggestions.add(customer);
							}
							filterResults.values = suggestions;
							filterResults.count = suggestions.size();
						}
					} catch (Exception ce) {
						ce.printStackTrace();
					}
				} else {
					filterResults = new FilterResults();
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				try {
					@SuppressWarnings("unchecked")
					CopyOnWriteArrayList<Contact> filteredList = (CopyOnWriteArrayList<Contact>) results.values;
					// Only a non-empty result replaces the rows; when nothing matches, the
					// previous rows stay.
					if (results != null && results.count > 0) {
						clear();
						for (Contact c : filteredList) {
							add(c);
						}
						notifyDataSetChanged();
					}
				} catch (Exception ce) {
					ce.printStackTrace();
				}
			}
		};
	}

	/**
	 * Shared by the filter and onItemClick: it holds the last published matches in row order, so
	 * an item position indexes into it.
	 */
	private CopyOnWriteArrayList<Contact> suggestions;

	/**
	 * Popup anchored on the message field that offers placeholder buttons.
	 */
	class DemoPopupWindow extends BetterPopupWindow implements OnClickListener {
		public DemoPopupWindow(View anchor) {
			super(anchor);
		}

		@Override
		protected void onCreate() {
			try {

				// inflate layout
				LayoutInflater inflater = (LayoutInflater) this.anchor.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				ViewGroup root = (ViewGroup) inflater.inflate(R.layout.popup_grid_layout, null);

				// setup button events
				for (int i = 0, icount = root.getChildCount(); i < icount; i++) {
					View v = root.getChildAt(i);

					// Only Buttons directly inside TableRows directly under the root get this
					// listener.
					if (v instanceof TableRow) {
						TableRow row = (TableRow) v;
						for (int j = 0, jcount = row.getChildCount(); j < jcount; j++) {
							View item = row.getChildAt(j);
							if (item instanceof Button) {
								Button b = (Button) item;
								b.setOnClickListener(this);
							}
						}
					}
				}

				// set the inflated view as what we want to display
				this.setContentView(root);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * The typed '#' opened the popup, so the label is appended lowercased with a closing "# ".
		 */
		public void onClick(View v) {
			try {

				Button b = (Button) v;
				((EditText) findViewById(R.id.edit_message)).append(b.getText().toString().toLowerCase() + "# ");

				// highlight the inserted placeholder
				int last = ((EditText) findViewById(R.id.edit_message)).getText().length() - 1;
				// Trace: "Hi #" plus "name# " gives length 10, last 9, temp 6 and first 3, so the
				// span covers "#name#" and leaves the trailing space out.
				int temp=b.getText().toString().toLowerCase().length()+2;
				int first=last-temp;
				// Setting the text again fires the watcher, but the text now ends in a space, so
				// the popup does not reopen; the cursor then moves to the end.
				Spannable WordtoSpan = ((EditText) findViewById(R.id.edit_message)).getText();
			    WordtoSpan.setSpan(new BackgroundColorSpan(Color.YELLOW), first, last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);               
				((EditText) findViewById(R.id.edit_message)).setText(WordtoSpan);
				((EditText) findViewById(R.id.edit_message)).setSelection(((EditText) findViewById(R.id.edit_message)).getText().toString().length());
					dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * FillUpList runs off the UI thread, and onPostExecute attaches the adapter back on the UI
	 * thread.
	 */
	private class LoadContactTask extends AsyncTask<Void, Void, BasicResponse> {
		@Override
		protected BasicResponse doInBackground(Void... params) {
			BasicResponse bResp = new BasicResponse();
			try {
				FillUpList();
				bResp.setCode(1);
			} catch (Exception e) {
				bResp.setCode(0);
			}
			return bResp;
		}

		@Override
		protected void onPostExecute(BasicResponse result) {
			try {
				if (result.getCode() == 1) {
					try {
						// The adapter wraps mContactList itself, so filtering clears and refills
						// that list.
						editReceipt.setAdapter(new AutoContactAdapter(ComposeSingleSMS.this, R.layout.contact_item, mContactList));
						editReceipt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								try {
									// position indexes the shared suggestions list, which holds
									// the rows just published.
									GetNumberList(suggestions.get(position));
								} catch (Exception ce) {
									ce.printStackTrace();
								}
							}
						});

						// Clears the field once the adapter is in place.
						editReceipt.setText("");
					} catch (Exception ce) {
						ce.printStackTrace();
					}
				}
				if (result.getCode() == 0) {
					try {
						Toast.makeText(getBaseContext(), "Error: " + result.getDescription(), Toast.LENGTH_LONG).show();
					} catch (Exception ce) {
						ce.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
