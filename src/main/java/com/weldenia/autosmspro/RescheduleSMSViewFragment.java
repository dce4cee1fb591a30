/*
 * Lets the user edit one already scheduled SMS entry and save it again. onCreateView loads the
 * entry named by the activity's logidstext extra, copies its recipients into the adapter's live
 * contact table, fills the message, date, time, occurrence and repeat widgets, and wires their
 * listeners. Date, time and repeat dialogs write into shared fields (year, month, date, hour,
 * minute, scheduleSecond, repeat, repeatDays) that Validate and ScheduleSMS later read. Saving
 * rebuilds the recipient strings from the live contacts, updates the stored entry, arms one alarm
 * for the earliest pending entry through ScheduleNewMessage, clears the live contacts and finishes
 * the activity.
 */
package com.weldenia.autosmspro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.SMSDetail;
import com.example.database.AutoSMSAdapter;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.app.TimePickerDialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.FloatingActionButton;
import com.rey.material.widget.Spinner;
import com.rey.material.widget.Spinner.OnItemSelectedListener;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

public class RescheduleSMSViewFragment extends Fragment {
	/**
	 * Day of month of the chosen send time. With year, month (zero-based, as it comes from
	 * Calendar.MONTH and the picker's getMonth), hour and minute, it is recombined into
	 * scheduleSecond whenever the date or time picker confirms.
	 */
	int date;

	int year;

	int month;

	int hour;

	int minute;

	int second;

	/**
	 * Repeat setting kept for saving: 0 means send once, the interval dialog stores minutes, the
	 * preset grid stores a value from R.array.repeatvalue, and the weekday dialog stores 99999.
	 */
	int repeat;

	/**
	 * Result of SmsMessage.calculateLength for the current text: index 0 is the number of SMS
	 * parts, 1 the code units used and 2 the code units left in the current part.
	 */
	int[] length;

	/**
	 * Either "-" for interval modes, or the chosen weekdays as numbers from 1 (Sunday) to 7
	 * (Saturday) joined by commas, e.g. "2,6" for Monday and Friday.
	 */
	String repeatDays;

	SMSDetail objSMSDEDetail;

	/**
	 * Static so the static setTemplate can append to it; each onCreateView replaces it with the
	 * newest fragment's field.
	 */
	static EditText editMessage;

	/**
	 * Builder of the most recently opened dialog; every open method replaces it before building a
	 * DialogFragment from it.
	 */
	Dialog.Builder builder = null;

	/**
	 * Chosen send instant in epoch milliseconds. It starts as the stored entry's date, is rebuilt
	 * by the date and time pickers, and is checked against the clock in Validate.
	 */
	long scheduleSecond = 0;

	/**
	 * Key of the entry being edited. It is used to load the entry, to delete it, and as logid when
	 * updating.
	 */
	int logId = 0;

	public static RescheduleSMSViewFragment newInstance() {
		return new RescheduleSMSViewFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.reschedulesms_fragment,
				container, false);
		
		
	     // The add button serves as the save action on this screen, so it is given the reschedule
	     // icon.
	     FloatingActionButton btnEdit = (FloatingActionButton) v.findViewById(R.id.btn_add);
	        btnEdit.setIcon(getResources().getDrawable(R.drawable.ic_reschedule_white),false);
		final Spinner spn_label = (Spinner) v.findViewById(R.id.spinner_repeat);
		// The launching intent must carry extras; if the logidstext key is missing, getInt returns
		// its default of 0.
		logId = getActivity().getIntent().getExtras().getInt("logidstext");
		AutoSMSAdapter objAdapter = new AutoSMSAdapter(getActivity());
		objAdapter.open();
		objSMSDEDetail = objAdapter.getSMSDetail(logId);
		// The stored email, birthday, name and number lists are U+FFFD-joined and parallel: index
		// i of each belongs to the same recipient. The loop below indexes all four by the name
		// count, so the other three need at least that many entries.
		String[] tempEmail = objSMSDEDetail.editemail.split("\ufffd");
		String[] tempBday = objSMSDEDetail.editbday.split("\ufffd");
		String[] tempName = objSMSDEDetail.editname.split("\ufffd");
		String[] tempNumber = objSMSDEDetail.editnumber.split("\ufffd");
		// Restore the stored recipients into the live contact list
		for (int i = 0; i < tempName.length; i++) {
			// Each row is rebuilt in the name#number#email#birthday form that ScheduleSMS splits
			// on '#' and expects in exactly four parts.
			objAdapter.insertLiveContact(tempName[i] + "#"
					+ tempNumber[i] + "#" + tempEmail[i]
					+ "#" + tempBday[i]);

		}
		getActivity().sendBroadcast(new Intent("reshedule_contact_changed"));
		repeat = objSMSDEDetail.repeat;
		repeatDays = objSMSDEDetail.repeatDays;
		editMessage = (EditText) v.findViewById(R.id.edit_message);
		((TextView) v.findViewById(R.id.tv_valuerepeat)).setText(FunctionsUtil
				.setRepeatText(repeat, repeatDays, getActivity()));
		Calendar cal = Calendar.getInstance();
		scheduleSecond = objSMSDEDetail.date;
		((EditText) v.findViewById(R.id.edit_occurrence)).setText(objAdapter
				.getOccurecneRemaning(logId).occurance
				+ "");

		// The stored date is split into calendar parts so the pickers open on it, and so changing
		// only the date or only the time keeps the other half.
		cal.setTimeInMillis(objSMSDEDetail.date);
		month = cal.get(Calendar.MONTH);
		
		date = cal.get(Calendar.DATE);
		 year =cal.get(Calendar.YEAR);
		 minute =  cal.get(Calendar.MINUTE);
		 hour =  cal.get(Calendar.HOUR_OF_DAY);

		
		((Button) v.findViewById(R.id.edit_date)).setText(FunctionsUtil
				.convertMillSecondsToOnlyDate(getActivity(), scheduleSecond));
		((Button) v.findViewById(R.id.edit_time)).setText(FunctionsUtil
				.convertMillSecondsToOnlyTime(getActivity(), scheduleSecond));

		// The adapter is closed here; each listener below opens its own AutoSMSAdapter when it
		// needs the database.
		objAdapter.close();

		// Tapping the repeat label reopens the dialog for the type currently selected in the
		// spinner, using the same position mapping as the spinner listener.
		v.findViewById(R.id.tv_valuerepeat).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (spn_label.getSelectedItemPosition() == 0) {
							openFixDialog();
						} else if (spn_label.getSelectedItemPosition() == 1) {
							openDynamicDialog();
						} else if (spn_label.getSelectedItemPosition() == 2) {
							openDaysDialog();
						}

					}
				});

		v.findViewById(R.id.btn_to).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				startActivity(new Intent(getActivity(),
						ContactsFragmentActivity.class).putExtra(
						"activity_type", 4));
			}
		});

		v.findViewById(R.id.btn_delete).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Removes the entry and its occurrence record for logId before finishing.
						// If any step throws, the exception is only printed, and the later steps,
						// including finish, are skipped.
						try {
							AutoSMSAdapter objAdapter = new AutoSMSAdapter(
									getActivity());
							objAdapter.open();
							objAdapter.deleteSMSEntry(logId);
							objAdapter.deleteOccuranceEntry(logId);
							objAdapter.close();
							getActivity().finish();
							Toast.makeText(
									getActivity(),
									getResources().getString(
											R.string.text_msg_deleted),
									Toast.LENGTH_LONG).show();
							getActivity().sendBroadcast(
									new Intent("scheduled_changed"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		// Spinner positions: 0 holds text_repeattype_2 and opens the preset grid, 1 holds
		// text_repeattype_1 and opens the minute/day interval dialog, and 2 holds
		// text_repeattype_3 and opens the weekday dialog.
		String item[] = { getResources().getString(R.string.text_repeattype_2),
				getResources().getString(R.string.text_repeattype_1),
				getResources().getString(R.string.text_repeattype_3) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), R.layout.row_spn, item);
		adapter.setDropDownViewResource(R.layout.row_spn_dropdown);
		spn_label.setAdapter(adapter);
		// FunctionsUtil.setRepeatType maps the stored repeat and repeatDays back to one of those
		// three positions.
		spn_label.setSelection(FunctionsUtil.setRepeatType(repeat, repeatDays,
				getActivity()));
		spn_label.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(Spinner parent, View view, int position,
					long id) {
				switch (position) {
				case 0:
					openFixDialog();
					break;
				case 1:
					openDynamicDialog();
					break;
				case 2:
					openDaysDialog();
					break;
				}

			}
		});



		// Saving runs only when Validate passes. The button's line-morphing state then toggles,
		// since (0+1)%2 = 1 and (1+1)%2 = 0.
		v.findViewById(R.id.btn_add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Validate()) {
					ScheduleSMS();
					FloatingActionButton bt = (FloatingActionButton) v;
		               bt.setLineMorphingState((bt.getLineMorphingState() + 1) % 2, true);
				}

			}
		});
		v.findViewById(R.id.btn_clear).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						((EditText) getActivity().findViewById(R.id.edit_message)).setText("");
					}
				});
		v.findViewById(R.id.btn_template).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getActivity(),
								TemplateScreen.class).putExtra("reschedule", true));
					}
				});
		v.findViewById(R.id.edit_date).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh builder is made on each tap so the picker starts on the current date,
				// month and year fields.
				builder = null;
				builder = new DatePickerDialog.Builder(){
		            @Override
		            public void onPositiveActionClicked(DialogFragment fragment) {
		                DatePickerDialog dialog = (DatePickerDialog)fragment.getDialog();
		                year = dialog.getYear();
		                month = dialog.getMonth();
		                date = dialog.getDay();

		                // The picked day is combined with the kept hour and minute, with seconds
		                // zeroed. For example, picking 5 March while hour=14 and minute=30 gives
		                // 14:30:00 on 5 March.
		                Calendar c = Calendar.getInstance();
		                c.set(Calendar.YEAR, year);
		                c.set(Calendar.MONTH, month);
		                c.set(Calendar.DATE, date);
		                c.set(Calendar.HOUR_OF_DAY, hour);
		                c.set(Calendar.MINUTE, minute);
		                c.set(Calendar.SECOND, 0);
		                
		                scheduleSecond=c.getTimeInMillis();
		                ((Button) getActivity().findViewById(R.id.edit_date)).setText(FunctionsUtil
		        				.convertMillSecondsToOnlyDate(getActivity(), c.getTimeInMillis()));

		                super.onPositiveActionClicked(fragment);
		            }

		            @Override
		            public void onNegativeActionClicked(DialogFragment fragment) {
		            	Toast.makeText(getActivity(), "Cancelled", Toast.LENGTH_SHORT).show();
		                super.onNegativeActionClicked(fragment);
		            }
		        }.date(date,month, year);

		        builder.positiveAction(getResources().getString(android.R.string.ok))
		            .negativeAction(getResources().getString(android.R.string.cancel));

		        DialogFragment fragment = DialogFragment.newInstance(builder);
		        fragment.show(getChildFragmentManager(), null);
			}
		});
		v.findViewById(R.id.edit_time).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The time picker opens at the kept hour and minute. On confirm it rebuilds
				// scheduleSecond with the kept year, month and date, so the date and time can be
				// changed in either order.
				builder = null;
				builder = new TimePickerDialog.Builder(hour,minute) {
		            @Override
		            public void onPositiveActionClicked(DialogFragment fragment) {
		                TimePickerDialog dialog = (TimePickerDialog)fragment.getDialog();

		                hour = dialog.getHour();
		                minute =  dialog.getMinute();
		                
		                Calendar c = Calendar.getInstance();
		                c.set(Calendar.YEAR, year);
		                c.set(Calendar.MONTH, month);
		                c.set(Calendar.DATE, date);
		                c.set(Calendar.HOUR_OF_DAY, hour);
		                c.set(Calendar.MINUTE, minute);
		                c.set(Calendar.SECOND, 0);
		                
		                scheduleSecond=c.getTimeInMillis();
		                ((Button) getActivity().findViewById(R.id.edit_time)).setText(FunctionsUtil
		        				.convertMillSecondsToOnlyTime(getActivity(), c.getTimeInMillis()));

		                super.onPositiveActionClicked(fragment);
		            }

		            @Override
		            public void onNegativeActionClicked(DialogFragment fragment) {
		            	Toast.makeText(getActivity(), "Cancelled", Toast.LENGTH_SHORT).show();
		                super.onNegativeActionClicked(fragment);
		            }
		        };

		        builder.positiveAction(getResources().getString(android.R.string.ok))
		            .negativeAction(getResources().getString(android.R.string.cancel));

		        DialogFragment fragment = DialogFragment.newInstance(builder);
		        fragment.show(getChildFragmentManager(), null);
			}
		});
		// Each change recomputes the SMS counter, shown as parts, a tab, units used, a backslash
		// and units left; 10 GSM characters, for example, show 1, 10 and 150.
		editMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				try {
					
					if (length != null) {
						length = null;
					}
					length = SmsMessage.calculateLength(s, false);
					
					((TextView) v.findViewById(R.id.text_totalinfo))
					.setText(length[0] + "\t" + length[1] + "\\"
							+ length[2]);
					
					// Typing '#' opens the placeholder picker
					if (s.length() > 0) {
						// Only the last character is checked, so a '#' typed mid-text does not
						// open the popup. The popup's own insert ends with a space, so the change
						// it triggers does not reopen it.
						if (s.charAt(s.length() - 1) == '#') {
							DemoPopupWindow dw = new DemoPopupWindow(getActivity()
									.findViewById(R.id.edit_message));
							dw.showLikeQuickAction();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The stored text is set after the watcher is attached, so the counter is filled right
		// away; if that text ends with '#', the popup opens as well.
		editMessage.setText(objSMSDEDetail.messge);
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Runs its checks in order and stops at the first failure with a toast: at least one live
	 * contact, a non-blank message, an occurrence value when repeat is not 0, and a send time not
	 * earlier than now.
	 */
	public boolean Validate() {
		try {
			// Check for Contact
			AutoSMSAdapter objadAdapter = new AutoSMSAdapter(getActivity());
			objadAdapter.open();
			int contactCount = objadAdapter.getLiveContantCount();
			objadAdapter.close();
			if (contactCount == 0) {
				Toast.makeText(getActivity(), R.string.validate_recipient,
						Toast.LENGTH_LONG).show();
				return false;
			} else if (((EditText) getActivity().findViewById(R.id.edit_message))
					.getText().toString().trim().length() == 0) {
				Toast.makeText(getActivity(), R.string.validate_message,
						Toast.LENGTH_LONG).show();
				((EditText) getActivity().findViewById(R.id.edit_message)).requestFocus();
				return false;
			} else if ((repeat != 0)
					&& ((EditText) getActivity().findViewById(R.id.edit_occurrence))
							.getText().toString().length()==0) {
				Toast.makeText(getActivity(),
						R.string.text_alert_smsrepeat, Toast.LENGTH_LONG)
						.show();
				((EditText) getActivity().findViewById(R.id.edit_occurrence)).requestFocus();
				return false;
			} else if (scheduleSecond < System.currentTimeMillis()) {
				Toast.makeText(getActivity(), R.string.validate_date,
						Toast.LENGTH_LONG).show();
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Appends at the end of the text, not at the cursor. It needs onCreateView to have run at
	 * least once, since editMessage is only set there.
	 */
	public static void setTemplate(String text) {

		editMessage.append(text);

	}

	/**
	 * Rebuilds the entry from the screen and the live contacts, then writes it with updateMessage
	 * under the same logId. It builds two forms of the recipients: comma lists (mContact, mEmail,
	 * mBday, mReceiptText) and U+FFFD-joined per-recipient lists (mEditName, mEditNumber,
	 * mEditEmail, mEditBday) that onCreateView splits again. Any exception is printed and ends the
	 * method, leaving the remaining steps undone.
	 */
	private void ScheduleSMS() {
		try {

			String mContact = "";
			String mEmail = "";
			String mBday = "";
			String mEditEmail = "";
			String mEditName = "";
			String mEditNumber = "";
			String mEditBday = "";
			String mReceiptText = "";
			String[] tempContact, tempBday, tempEmail;
			AutoSMSAdapter mAutoSMSAdapter = new AutoSMSAdapter(getActivity());
			mAutoSMSAdapter.open();
			// The HashSet drops identical recipient rows, so a contact added twice is listed once.
			// Its iteration order is unspecified, but the four U+FFFD lists stay aligned because
			// all of them are appended in the same pass.
			HashSet<String> mReceiptList = new HashSet<String>();
			Cursor c = mAutoSMSAdapter.getLiveContact();
			if (c != null && c.moveToFirst()) {
				do {
					mReceiptList.add(c.getString(c
							.getColumnIndex("recptdetail")));
				} while (c.moveToNext());
			}
			int count = 0;
			// A one-time send gets one occurrence. Otherwise the occurrence field must parse as an
			// int, or a NumberFormatException ends the method before anything is written.
			if (repeat == 0) {
				count = 1;

			} else {
				count = Integer.parseInt(((EditText) getActivity().findViewById(R.id.edit_occurrence))
						.getText().toString());

			}
			String messageText = ((EditText) getActivity()
					.findViewById(R.id.edit_message)).getText().toString();
			SMSDetail objSMSDetail = new SMSDetail();
			objSMSDetail.composeTime = FunctionsUtil.convertMillSecondsToDate(
					getActivity(), System.currentTimeMillis());
			Iterator<String> itr = mReceiptList.iterator();
			String mReceipt = "";
			// Each recipient entry is "name#number#email#birthday"
			while (itr.hasNext()) {
				mReceipt = itr.next();
				String[] temp = mReceipt.split("#");
				// Rows that do not split into exactly four parts are skipped. Because split drops
				// trailing empty strings, a row whose birthday is empty yields only three parts.
				if (temp.length==4) {
					if (!temp[0].equals(null)) {
						
						mReceiptText += temp[0] + ",";
						mEditName += temp[0]+"\ufffd";
					}
					if (!temp[1].equals(null))
						mEditNumber += temp[1]+"\ufffd";
					if (!temp[2].equals(null))
						mEditEmail += temp[2]+"\ufffd";
					if (!temp[3].equals(null))
						mEditBday += temp[3]+"\ufffd";

					// A number field may itself hold several comma-separated numbers, and each is
					// added to mContact. For example, "111,222" from one contact and "333" from
					// another give "111,222,333," before trimming.
					tempContact = temp[1].split(",");
					if (tempContact.length > 1) {
						for (int i = 0; i < tempContact.length; i++) {
							if (!tempContact[i].equals(null)) {
								mContact += tempContact[i] + ",";
							}
						}
					} else {
						if (!tempContact[0].equals(null)) {
							mContact += tempContact[0] + ",";
						}
					}

					tempEmail = temp[2].split(",");
					if (tempEmail.length > 1) {
						for (int i = 0; i < tempEmail.length; i++) {
							if (!tempEmail[i].equals(null)) {
								mEmail += tempEmail[i] + ",";
							}
						}
					} else {
						if (!tempEmail[0].equals(null)) {
							mEmail += tempEmail[0] + ",";
						}
					}

					tempBday = temp[3].split(",");
					if (tempBday.length > 1) {
						for (int i = 0; i < tempBday.length; i++) {
							if (!tempBday[i].equals(null)) {
								mBday += tempBday[i] + ",";
							}
						}
					} else {
						if (!tempBday[0].equals(null)) {
							mBday += tempBday[0] + ",";
						}
					}
				}
			}

			// Each list ends with one extra separator, so the last character is cut when any
			// separator is present; an empty list stays empty. The literal text null is also
			// removed from the recipient names and emails.
			if (mContact.contains(","))
				mContact = mContact
						.substring(0, mContact.length() - 1);
			if (mReceiptText.contains(","))
				mReceiptText = mReceiptText
						.substring(0, mReceiptText.length() - 1).replace("null",
								"");
			if (mBday.contains(","))
				mBday = mBday.substring(0, mBday.length() - 1);
			if (mEmail.contains(","))
				mEmail = mEmail.substring(0,
						mEmail.length() - 1).replace("null","");
			if (mEditBday.contains("\ufffd"))
				mEditBday = mEditBday
						.substring(0, mEditBday.length() - 1);
			if (mEditEmail.contains("\ufffd"))
				mEditEmail = mEditEmail.substring(0,
						mEditEmail.length() - 1);
			if (mEditName.contains("\ufffd"))
				mEditName = mEditName
						.substring(0, mEditName.length() - 1);
			if (mEditNumber.contains("\ufffd"))
				mEditNumber = mEditNumber.substring(0,
						mEditNumber.length() - 1);

			// Five flags, in the order name, email, birthdate, first name, last name. For example,
			// "Hi #name#, on #birthdate#" gives "1,0,1,0,0".
			String typeList = "";

			objSMSDetail.logid = logId;
			objSMSDetail.active = 1;
			objSMSDetail.messge = messageText;
			objSMSDetail.recieptnist = mContact;
			objSMSDetail.date = scheduleSecond;
			objSMSDetail.repeat = repeat;
			objSMSDetail.bday = mBday;
			objSMSDetail.editbday = mEditBday;
			objSMSDetail.editemail = mEditEmail;
			objSMSDetail.editname = mEditName;
			objSMSDetail.editnumber = mEditNumber;
			objSMSDetail.editbday = mEditBday;
			objSMSDetail.editemail = mEditEmail;
			objSMSDetail.email = mEmail;
			objSMSDetail.repeatDays = repeatDays;
			objSMSDetail.reciptDetail = mReceiptText;

			// Flags for the placeholders used in the message text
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

			mAutoSMSAdapter.updateMessage(objSMSDetail, count);
			// Resets repeat and its label to once after updateMessage has received the occurrence
			// count computed above.
			repeat =0;
			((TextView) getActivity().findViewById(R.id.tv_valuerepeat))
					.setText(getResources().getString(R.string.text_once));
			// This runs after updateMessage, so the earliest time it reads already includes this
			// entry's new date.
			ScheduleNewMessage();

			// resetLiveContact runs only after a successful update; if an earlier step throws, the
			// restored contacts remain in the table.
			mAutoSMSAdapter.resetLiveContact();
			mAutoSMSAdapter.close();
			((EditText) getActivity().findViewById(R.id.edit_message)).setText("");
			Toast.makeText(getActivity(), "Message is successfully scheduled",Toast.LENGTH_LONG).show();
			getActivity().finish();
			getActivity().sendBroadcast(new Intent("scheduled_changed"));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Arms one alarm for the earliest time returned by getMinScheduleTime, but only when
	 * getALLEntryByTime finds entries at that time. The PendingIntent always uses request code 0
	 * and the same action, so each call targets the same broadcast, and AlarmManager.set replaces
	 * any earlier alarm for it.
	 */
	public void ScheduleNewMessage() {
		try {
			AutoSMSAdapter objAutoSMSAdapter = new AutoSMSAdapter(getActivity());
			objAutoSMSAdapter.open();
			long minTime = objAutoSMSAdapter.getMinScheduleTime();
			Cursor cursor = objAutoSMSAdapter.getALLEntryByTime(minTime);
			if (cursor.getCount() > 0) {
				AlarmManager alarm = (AlarmManager) getActivity().getSystemService(
						Context.ALARM_SERVICE);
				Intent intent = new Intent(
						"com.weldenia.reciever.SMSReciever.ACTION_ALARM");
				PendingIntent pi = PendingIntent.getBroadcast(getActivity(), 0, intent,
						0);
				// minTime is wall-clock milliseconds, and the alarm wakes the device.
				alarm.set(AlarmManager.RTC_WAKEUP, minTime, pi);
			}
			cursor.close();
			objAutoSMSAdapter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dialog with two inputs: edit_repeat takes an interval in minutes and edit_repeatdays one in
	 * days. Each button rejects empty text and the exact text 0 with a field error. Otherwise it
	 * stores the interval in minutes in repeat, sets repeatDays to "-", updates the label and
	 * closes the dialog.
	 */
	private void openDynamicDialog() {
        builder = null;
        builder = new SimpleDialog.Builder(R.style.SimpleDialog){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                
                dialog.findViewById(R.id.btn_set).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(((EditText)dialog.findViewById(R.id.edit_repeat)).getText().toString().trim().length()==0){
							 ((EditText)dialog.findViewById(R.id.edit_repeat)).setError(getResources().getString(R.string.text_please_repeatdays));
		                    }else if((((EditText)dialog.findViewById(R.id.edit_repeat)).getText().toString().trim().equals("0"))){
		                        ((EditText)dialog.findViewById(R.id.edit_repeat)).setError(getResources().getString(R.string.text_morethan_zero));
		                    }
		                    else{
		                        ((TextView) getActivity().findViewById(R.id.tv_valuerepeat)).setText(getResources().getString(R.string.text_every) + " " + Integer.parseInt(((EditText)dialog.findViewById(R.id.edit_repeat)).getText().toString())+" minute");
		                        repeat = Integer.parseInt(((EditText)dialog.findViewById(R.id.edit_repeat)).getText().toString());
		                        repeatDays = "-";
		                        dialog.dismiss();
		                    }
					}
				});

				// Days are converted to minutes before storing; for example, 3 days gives repeat
				// 3*24*60 = 4320 while the label reads every 3 days.
				dialog.findViewById(R.id.btn_setdays).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						  if(((EditText)dialog.findViewById(R.id.edit_repeatdays)).getText().toString().trim().length()==0){
							   ((EditText)dialog.findViewById(R.id.edit_repeatdays)).setError(getResources().getString(R.string.text_please_repeat));
			                    }else if((((EditText)dialog.findViewById(R.id.edit_repeatdays)).getText().toString().trim().equals("0"))){
			                     ((EditText)dialog.findViewById(R.id.edit_repeatdays)).setError(getResources().getString(R.string.text_morethan_zero));
			                    }else{
			                     ((TextView) getActivity().findViewById(R.id.tv_valuerepeat)).setText(getResources().getString(R.string.text_every) + " " + Integer.parseInt(((EditText)dialog.findViewById(R.id.edit_repeatdays)).getText().toString())+" "+getResources().getString(R.string.text_days));
			                     // Repeat interval is kept in minutes
			                     repeat = Integer.parseInt(((EditText)dialog.findViewById(R.id.edit_repeatdays)).getText().toString())*24*60;
			                     repeatDays = "-";
			                     dialog.dismiss();
			                    }
					}
				});
            }
        };

        builder.contentView(R.layout.repeat_dynamic);
        
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);
    
	}

	/**
	 * Shows a grid of preset intervals. The selection and dismissal happen in RepeatListAdapter's
	 * button listener, since this builder defines no positive action.
	 */
	private void openFixDialog() {
        builder = null;
        builder = new SimpleDialog.Builder(R.style.SimpleDialog){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ((GridView) dialog.findViewById(R.id.grid_fix)).setAdapter(new RepeatListAdapter(getActivity(),dialog));
            }
           
        };

        builder.contentView(R.layout.repeat_fix);
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);

    
	}

	/**
	 * Weekday picker. onBuildDone keeps the built dialog in mDialog so the Done handler can read
	 * its seven checkboxes.
	 */
	private void openDaysDialog() {
        builder = null;
        builder = new SimpleDialog.Builder(R.style.SimpleDialog){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mDialog=dialog;
                
            }
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
             
              // Days are collected Sunday first, as numbers 1 to 7. For example, checking Monday
              // and Friday gives repeatVal "2,6," and repeatDays "2,6"; the label is built the
              // same way and its last comma is cut.
              String repeatVal="";
              String repeatText=getResources().getString(R.string.text_every) +" ";
              if (((CheckBox) mDialog.findViewById(R.id.chk_sun)).isChecked()) {
                  repeatVal += "1,";
                  repeatText+=getResources().getString(R.string.text_sunday)+",";
                 }
                 if (((CheckBox) mDialog.findViewById(R.id.chk_mon)).isChecked()) {
                  repeatVal += "2,";
                  repeatText+=getResources().getString(R.string.text_monday)+",";
                 }
                 if (((CheckBox) mDialog.findViewById(R.id.chk_tue)).isChecked()) {
                  repeatVal += "3,";
                  repeatText+=getResources().getString(R.string.text_tuesday)+",";
                 }
                 if (((CheckBox) mDialog.findViewById(R.id.chk_wed)).isChecked()) {
                  repeatVal += "4,";
                  repeatText+=getResources().getString(R.string.text_wednesday)+",";
                 }
                 if (((CheckBox) mDialog.findViewById(R.id.chk_thu)).isChecked()) {
                  repeatVal += "5,";
                  repeatText+=getResources().getString(R.string.text_thrusday)+",";
                 }
                 if (((CheckBox) mDialog.findViewById(R.id.chk_fri)).isChecked()) {
                  repeatVal += "6,";
                  repeatText+=getResources().getString(R.string.text_friday)+",";
                 }
                 if (((CheckBox) mDialog.findViewById(R.id.chk_sat)).isChecked()) {
                  repeatVal += "7,";
                  repeatText+=getResources().getString(R.string.text_saturday)+",";
                 }
                 if (repeatVal.length() > 0) {
                	 repeatDays = repeatVal.substring(0,
                   repeatVal.length() - 1);
                  ((TextView) getActivity().findViewById(R.id.tv_valuerepeat)).setText(repeatText.substring(0,repeatText.length()-1));
                  // With at least one day picked, repeat takes the fixed value 99999 alongside the
                  // day list. With none picked, the dialog stays open and only a toast is shown.
                  repeat = 99999;
                  fragment.dismiss();
                 } else {
                  Toast.makeText(getActivity(), getResources().getString(R.string.text_select_atleastoneday),
                    Toast.LENGTH_LONG).show();
                 }
            }
            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
           
              super.onNegativeActionClicked(fragment);
              mDialog.dismiss();
            }
           };
           builder.contentView(R.layout.repeat_days);
           builder.positiveAction(getResources().getString(R.string.btn_done));
           builder.negativeAction(getResources().getString(R.string.btn_cancel));

        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);
	}

	/**
	 * Popup of placeholder buttons shown when '#' is typed; each button appends its own label to
	 * the message.
	 */
	class DemoPopupWindow extends BetterPopupWindow implements OnClickListener {
		public DemoPopupWindow(View anchor) {
			super(anchor);
		}

		@Override
		protected void onCreate() {
			try {
				ViewGroup root = (ViewGroup) ((LayoutInflater) anchor
						.getContext().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.popup_grid_layout, null);

				// Only Buttons that are direct children of TableRows directly under the root get
				// this popup as their click listener; other views in the layout get none.
				int icount = root.getChildCount();
				for (int i = 0; i < icount; i++) {
					View v = root.getChildAt(i);
					if (v instanceof TableRow) {
						TableRow row = (TableRow) v;
						int jcount = row.getChildCount();
						for (int j = 0; j < jcount; j++) {
							View item = row.getChildAt(j);
							if (item instanceof Button) {
								Button b = (Button) item;
								b.setOnClickListener(this);
							}
						}
					}
				}
				setContentView(root);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onClick(View v) {
			try {
				// The label is lowercased and closed with '#' plus a space, so after the typed '#'
				// it reads as a placeholder such as #name#.
				Button b = (Button) v;

				((EditText) getActivity().findViewById(R.id.edit_message))
						.append(b.getText().toString().toLowerCase() + "# ");
				
				// The span covers the opening '#', the word and the closing '#'. For example, "Hi
				// #" plus "name# " has length 10, so last = 9, temp = 4 + 2 = 6, first = 3, and
				// [3, 9) is "#name#".
				int last, first, temp;
				last = ((EditText) getActivity()
						.findViewById(R.id.edit_message)).getText().length() - 1;

				temp = b.getText().toString().toLowerCase().length() + 2;
				first = last - temp;
				// Highlight the inserted placeholder
				Spannable WordtoSpan = ((EditText) getActivity()
						.findViewById(R.id.edit_message)).getText();
				WordtoSpan.setSpan(new BackgroundColorSpan(Color.YELLOW), first,
						last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				((EditText) getActivity().findViewById(R.id.edit_message))
						.setText(WordtoSpan);
				((EditText) getActivity().findViewById(R.id.edit_message))
						.setSelection(((EditText) getActivity().findViewById(R.id.edit_message))
								.getText().toString().length());
				dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Grid adapter for preset intervals: items supplies the button labels and itemValues the
	 * parallel repeat values. Both arrays must match in order, and itemValues needs at least as
	 * many entries as items, because items sets the count.
	 */
	public class RepeatListAdapter extends BaseAdapter {
		private final Activity context;
		final String[] items = getResources().getStringArray(R.array.repeattext);
		Dialog mDialog;

		final String[] itemValues = getResources().getStringArray(
		  R.array.repeatvalue);

		public RepeatListAdapter(Activity context,Dialog dialog) {
			this.context = context;
			mDialog=dialog;
		}
		@Override
		public int getCount() {
			return items.length;
		}
		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than an item object.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		class ViewHolder {
			protected Button tvTitle;
		}
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View view = null;

			try {
				// Rows are inflated once and recycled through the ViewHolder tag. The click
				// listener is set on every bind, so a recycled button uses its new position.
				if (convertView == null) {
					view = context.getLayoutInflater().inflate(
							R.layout.repeat_fix_item, parent, false);

					final ViewHolder viewHolder = new ViewHolder();
					viewHolder.tvTitle = (Button) view.findViewById(R.id.btn_fix_repeat);
					view.setTag(viewHolder);
				} else {
					view = convertView;
				}

				final ViewHolder holder = (ViewHolder) view.getTag();

				holder.tvTitle.setText(items[position]);

				holder.tvTitle
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The chosen value must parse as an int. repeatDays "-" marks
								// interval mode, and the label becomes text_every followed by the
								// picked label.
								repeat = Integer.parseInt(itemValues[position]);
								repeatDays = "-";
								mDialog.dismiss();
								((TextView) getActivity().findViewById(R.id.tv_valuerepeat))
										.setText(getResources().getString(
												R.string.text_every)
												+ " "
												+ items[position]);
							}
						});

			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}

	}

}
