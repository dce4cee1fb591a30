/*
 * Builds the compose screen where the user picks recipients, writes a message and sets a send time
 * and repeat rule, then stores the result through AutoSMSAdapter and arms an AlarmManager
 * broadcast for the earliest stored time. onCreateView wires the buttons and pickers and prefills
 * the message or the recipient list from the launching Intent. The pickers and repeat dialogs
 * write into shared fields (hour, minute, date, month, year, scheduleSecond, repeat, repeatDays),
 * which ScheduleSMS later reads. Recipients are not held in the fragment but in the adapter's
 * live-contact table, which Validate counts and ScheduleSMS reads and then resets; Validate must
 * pass before ScheduleSMS runs, and ScheduleSMS ends by calling ScheduleNewMessage.
 */
package com.weldenia.autosmspro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

public class NewSMSViewFragment extends Fragment {
	/**
	 * Selected schedule date and time parts, kept separately so the date and time pickers can each
	 * rebuild the full timestamp. repeat is 0 for a single send, a minute interval from the fixed
	 * or dynamic dialogs, or 99999 once weekdays are chosen.
	 */
	int hour, minute,date,month,year,repeat;
	/**
	 * Result of SmsMessage.calculateLength for the current text, replaced on every edit.
	 */
	int[] length;
	/**
	 * Static so setTemplate can append to it without an instance; it points at the view inflated
	 * by the latest onCreateView.
	 */
	static EditText editMessage;
	Dialog.Builder builder = null;
	/**
	 * Epoch milliseconds at which the message is scheduled; Validate rejects values already in the
	 * past.
	 */
	long scheduleSecond=0;
	/**
	 * Comma list of weekday numbers in weekday mode, or "-" for every other repeat mode.
	 */
	String repeatDays="-";
	/**
	 * Returns a fresh fragment with no arguments; all state is set up in onCreateView.
	 */
	public static NewSMSViewFragment newInstance() 
	{
		return new NewSMSViewFragment();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,		
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.newsms_fragment, container, false);
		final Spinner spn_label = (Spinner) v.findViewById(R.id.spinner_repeat);
		// Started without a result callback, so this fragment only sees recipients through the
		// live-contact table that Validate and ScheduleSMS query.
		v.findViewById(R.id.btn_to).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				startActivity(new Intent(getActivity(),
						ContactsFragmentActivity.class).putExtra("activity_type", 1));
			}
		});
		// Lets the user reopen the dialog for the current spinner choice without changing the
		// selection. Indexes follow the items array below: 0 is the fixed list, 1 is minutes or
		// days, 2 is weekdays.
		v.findViewById(R.id.tv_valuerepeat).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(spn_label.getSelectedItemPosition()==0)
				{
					openFixDialog();
				}
				else if(spn_label.getSelectedItemPosition()==1)
				{
					openDynamicDialog();
				}
				else if(spn_label.getSelectedItemPosition()==2)
				{
					openDaysDialog();
				}
				
			}
		});
		v.findViewById(R.id.btn_sendnow).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try
				{
					// Moves the schedule time one second ahead so the past-time check in Validate
					// passes and the stored entry is due almost at once. ScheduleSMS(1) then
					// reports it as sent instead of scheduled.
					scheduleSecond = System.currentTimeMillis()+(1000);
					if(Validate())
					{
						ScheduleSMS(1);	
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		
		editMessage = (EditText) v.findViewById(R.id.edit_message);

		// Seeds the picker fields with the current date and time so the first picker dialog opens
		// on now.
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		month = cal.get(Calendar.MONTH);
		date = cal.get(Calendar.DATE);
		year = cal.get(Calendar.YEAR);
		minute = cal.get(Calendar.MINUTE);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		
		// Defaults the send time to five seconds ahead, so scheduling without touching the pickers
		// still passes the past-time check if done within those seconds.
		scheduleSecond = (System.currentTimeMillis()+(1000 * 5));
		((Button)v.findViewById(R.id.edit_time)).setText(FunctionsUtil.convertMillSecondsToOnlyTime(getActivity(), scheduleSecond));
		((Button)v.findViewById(R.id.edit_date)).setText(FunctionsUtil.convertMillSecondsToOnlyDate(getActivity(), scheduleSecond));
		
		// This order fixes the spinner positions used by both listeners: position 0 is
		// repeattype_2 (fixed list), 1 is repeattype_1 (minutes or days) and 2 is repeattype_3
		// (weekdays).
		final String[] items = new String[] { 
				getResources().getString(R.string.text_repeattype_2),getResources().getString(R.string.text_repeattype_1),getResources().getString(R.string.text_repeattype_3)};
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), 
				R.layout.row_spn, items);
		adapter.setDropDownViewResource(R.layout.row_spn_dropdown);
		spn_label.setAdapter(adapter);
		// Each selection opens the matching dialog immediately; the dialog, not the spinner, sets
		// repeat and repeatDays.
		spn_label.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(Spinner parent, View view, int position,long id) {
				switch (position) {
				case 0:
					openFixDialog();
					break;
				case 1:
					openDynamicDialog();;
					break;
				case 2:
					openDaysDialog();;
					break;
				}
			}
		});
		v.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(Validate())
				{
					ScheduleSMS(0);
					// After each call that passes Validate, the button animates between its two
					// line-morph states, toggling with (state + 1) % 2.
					FloatingActionButton bt = (FloatingActionButton) v;  
					bt.setLineMorphingState((bt.getLineMorphingState() + 1) % 2, true);

				}
			}
		});
		v.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText)getActivity().findViewById(R.id.edit_message)).setText("");
			}
		});

		v.findViewById(R.id.btn_template).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),TemplateScreen.class));				
			}
		});
		v.findViewById(R.id.edit_date).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				builder = null;
				// The chosen date is combined with the stored hour and minute, with seconds set to
				// zero, so picking a date keeps an earlier time choice. For example, the 3rd with
				// hour 14 and minute 30 gives 14:30:00 on the 3rd.
				builder = new DatePickerDialog.Builder()
				{
					@Override
					public void onPositiveActionClicked(DialogFragment fragment) {
						DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
						year = dialog.getYear();
						month = dialog.getMonth();
						date = dialog.getDay();
						Calendar c = Calendar.getInstance();
						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, month);
						c.set(Calendar.DATE, date);
						c.set(Calendar.HOUR_OF_DAY, hour);
						c.set(Calendar.MINUTE, minute);
						c.set(Calendar.SECOND, 0);
						scheduleSecond = c.getTimeInMillis();
						((Button)getActivity().findViewById(R.id.edit_date)).setText(FunctionsUtil.convertMillSecondsToOnlyDate(getActivity(), c.getTimeInMillis()));
						super.onPositiveActionClicked(fragment);
					}

					@Override
					public void onNegativeActionClicked(DialogFragment fragment) {
						Toast.makeText(getActivity(), "Cancelled", Toast.LENGTH_SHORT).show();
						super.onNegativeActionClicked(fragment);
					}
				}.date(date,month,year);
				builder.positiveAction(getResources().getString(android.R.string.ok))
				.negativeAction(getResources().getString(android.R.string.cancel));

				DialogFragment fragment = DialogFragment.newInstance(builder);
				fragment.show(getChildFragmentManager(), null);
			}
		});

		v.findViewById(R.id.edit_time).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				builder = null;
				// Opens on the stored hour and minute; confirming rebuilds scheduleSecond from the
				// stored date plus the new time, mirroring the date picker.
				builder = new TimePickerDialog.Builder(hour,minute)
				{
					@Override
					public void onPositiveActionClicked(DialogFragment fragment) {
						TimePickerDialog dialog = (TimePickerDialog) fragment.getDialog();
						hour = dialog.getHour();
						minute = dialog.getMinute();
						Calendar c = Calendar.getInstance();
						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, month);
						c.set(Calendar.DATE, date);
						c.set(Calendar.HOUR_OF_DAY, hour);
						c.set(Calendar.MINUTE, minute);
						c.set(Calendar.SECOND, 0);
						scheduleSecond = c.getTimeInMillis();
						((Button)getActivity().findViewById(R.id.edit_time)).setText(FunctionsUtil.convertMillSecondsToOnlyTime(getActivity(), c.getTimeInMillis()));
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
		editMessage.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,int count) {
				try
				{
					if(length != null)
					{
						length = null;
					}
					// calculateLength returns the message count, code units used and code units
					// remaining (plus the encoding). The first three are shown as count, tab,
					// used, backslash, remaining; for example, 20 plain letters show 1, 20 and
					// 140.
					length = SmsMessage.calculateLength(s, false);
					((TextView) v.findViewById(R.id.text_totalinfo)).setText(new StringBuilder().append(length[0]).append("\t")
							.append(length[1]).append("\\").append(length[2]));

					// Typing '#' as the last character opens the placeholder popup, whose buttons
					// complete the tag started by that '#'.
					if(s.length()>0 && s.charAt(s.length()-1)=='#')
				    {
						DemoPopupWindow dw = new DemoPopupWindow(getActivity().findViewById(R.id.edit_message));
						dw.showLikeQuickAction();
				    }
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			public void afterTextChanged(Editable s) {
			}

		});
		
		// The launching Intent decides the prefill: a plain-text share fills the message, SENDTO
		// adds the addressed number as a recipient, and any other launch reads the app's own
		// extras.
		Intent intent = getActivity().getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		if (Intent.ACTION_SEND.equals(action) && type != null) 
		{
			if ("text/plain".equals(type))
			{
				if(intent.hasExtra(Intent.EXTRA_TEXT))
				{
					editMessage.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
				}				
			}
		}
		else if (Intent.ACTION_SENDTO.equals(action))
		{
			String to = "";
            String u = intent.getDataString();
            try {
                if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                    editMessage.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
                }
                // The address follows the first colon of the data URI. A leading plus is cut off
                // before URL-decoding and added back, because URLDecoder turns '+' into a space;
                // sms:+15551234 therefore keeps +15551234.
                if (!TextUtils.isEmpty(u) && u.contains(":")) {
                    String[] parts = u.split(":");
                    String address = parts[1];
                    if (address.startsWith("+")) {
                        to = "+" + URLDecoder.decode(address.substring(1));
                    } else {
                        to = URLDecoder.decode(address);
                    }
                }
                if (to.length() > 0) {
                    AutoSMSAdapter objadAdapter = new AutoSMSAdapter(getActivity());
                    objadAdapter.open();
                    // Live contacts are stored as name#number#email#birthday. Here the number
                    // doubles as the name and the other two fields are "-", which keeps four parts
                    // when ScheduleSMS splits on '#'.
                    objadAdapter.insertLiveContact(new StringBuilder().append(to).append("#").append(to).append("#").append("-")
                            .append("#").append("-").toString());
                    // Announces the new recipient under the contact_changed action; this fragment
                    // itself registers no receiver for it.
                    getActivity().sendBroadcast(new Intent("contact_changed"));
                    objadAdapter.close();
                }
            } catch (IndexOutOfBoundsException e) {
                // A data string ending in the colon, such as sms:, yields no second part; the
                // ArrayIndexOutOfBoundsException lands here and leaves the recipients unchanged.
                Log.e("E:", "could not split at :", e);
            }
		}
		
		//Add contact list or message from the intent extras
		else
		{
            Bundle extras = getActivity().getIntent().getExtras();
            if (extras!=null) {
                AutoSMSAdapter objadAdapter = new AutoSMSAdapter(getActivity());
                objadAdapter.open();
                // receiptext holds comma-separated numbers and receipdetailtext the names in the
                // same order. The loop pairs them by index, so the names list needs an entry for
                // every number.
                String number = extras.getString("receiptext");
                if (number != null) {
                    String[] tempNumber = number.split(",");
                    String[] tempName = extras.getString("receipdetailtext").split(",");
                    for (int i = 0; i < tempNumber.length; i++) {
                        objadAdapter.insertLiveContact(new StringBuilder()
                                .append(tempName[i]).append("#").append(tempNumber[i]).append("#").append("-")
                                .append("#").append("-").toString());
                        getActivity().sendBroadcast(new Intent("contact_changed"));
                    }
                } else {
                    // messagetext prefills the body only when no recipient list was passed.
                    if (extras.containsKey("messagetext")) {
                        editMessage.setText(extras.getString("messagetext"));
                    }
                }
                objadAdapter.close();
            }
		}
		return v;
	}
	@Override
	public void onPause() 
	{
		super.onPause();
	}

	/**
	 * Checks, in order, that at least one live contact exists, that the message is not blank, that
	 * an occurrence count was typed when repeat is nonzero, and that scheduleSecond is not in the
	 * past. The first failing check shows its toast and returns false.
	 */
	public boolean Validate()
	{
		try
		{
			final AutoSMSAdapter objadAdapter = new AutoSMSAdapter(getActivity());
			objadAdapter.open();
			int contactCount = objadAdapter.getLiveContantCount();
			objadAdapter.close();
			if(contactCount==0)
			{
				Log.e("Error", "yes1");
				Toast.makeText(getActivity(), R.string.validate_recipient, Toast.LENGTH_LONG).show();
				return false;							
			}
			if(((EditText) getActivity().findViewById(R.id.edit_message)).getText().toString().trim().length()==0)
			{
				Log.e("Error", "yes2");
				Toast.makeText(getActivity(), R.string.validate_message, Toast.LENGTH_LONG).show();
				((EditText) getActivity().findViewById(R.id.edit_message)).requestFocus();
				return false;		
			}
			
			if(repeat!=0 && ((EditText)getActivity().findViewById(R.id.edit_occurrence)).getText().toString().length()==0)
			{
				Toast.makeText(getActivity(), R.string.text_alert_smsrepeat, Toast.LENGTH_LONG).show();
				((EditText)getActivity().findViewById(R.id.edit_occurrence)).requestFocus();
				return false;		
			}
			
			if(scheduleSecond < System.currentTimeMillis())
			{
				Toast.makeText(getActivity(), R.string.validate_date, Toast.LENGTH_LONG).show();
				return false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * Appends a template to the message box; depends on onCreateView having set the static
	 * editMessage.
	 */
	public static void setTemplate(String text) 
	{
		editMessage.append(text);
	}

	/**
	 * Turns the live contacts and the form into one SMSDetail row plus an occurrence row, re-arms
	 * the alarm, then clears the recipients and the message. Type 0 reports scheduled and type 1
	 * reports sent; on success both broadcast scheduled_changed.
	 */
	private void ScheduleSMS(int type)
	{
		try
		{
			String mReceiptText="";
			AutoSMSAdapter mAutoSMSAdapter = new AutoSMSAdapter(getActivity());
			mAutoSMSAdapter.open();
			// The set drops identical recptdetail strings, so a contact added twice is stored
			// once; its iteration order is not the insertion order.
			HashSet<String> mReceiptList = new HashSet<String>();
			Cursor c = mAutoSMSAdapter.getLiveContact();
			if (c != null && c.moveToFirst())
			{
				do
				{
					mReceiptList.add(c.getString(c.getColumnIndex("recptdetail")));
				} while(c.moveToNext());
			}
			c.close();
			int count;
			// A single send counts one occurrence; otherwise the count comes from the occurrence
			// field, which Validate has checked is not empty.
			if(repeat==0)
			{
				count=1;
			}
			else
			{
				count=(Integer.parseInt(((EditText)getActivity().findViewById(R.id.edit_occurrence)).getText().toString()));
			}
			String messageText = ((EditText)getActivity().findViewById(R.id.edit_message)).getText().toString();
			SMSDetail objSMSDetail = new SMSDetail();
			int logId = mAutoSMSAdapter.getSingleSMSMaxId();
			objSMSDetail.composeTime = FunctionsUtil.convertMillSecondsToDate(getActivity(), System.currentTimeMillis());
			Iterator<String> iterator = mReceiptList.iterator();
			String mContact="",mEmail="",mBday="";
			String mEditEmail="",mEditName="",mEditNumber="",mEditBday="";
			while(iterator.hasNext())
			{
				String mReceipt = iterator.next();
				String[] temp = mReceipt.split("#");
				if(temp.length==4)
				{
					if(!temp[0].equals(null))
					{
						mReceiptText += temp[0] + ",";
						mEditName+=temp[0]+"\ufffd";
					}
					if(!temp[1].equals(null))
					{
						mEditNumber+=temp[1]+"\ufffd";
					}
					if(!temp[2].equals(null))
					{
						mEditEmail+=temp[2]+"\ufffd";
					}
					if(!temp[3].equals(null))
					{
						mEditBday+=temp[3]+"\ufffd";
					}
					// A number field may itself hold several comma-separated numbers; each is
					// appended to mContact, so the final recipient list is flat.
					String[] tempContact = temp[1].split(",");
					if(tempContact.length>1)
					{
						for(int i=0;i<tempContact.length;i++)
						{
							if(!tempContact[i].equals(null))
							{
								mContact+=tempContact[i]+",";
							}
						}
					}
					else
					{
						if(!tempContact[0].equals(null))
						{
							mContact+=tempContact[0]+",";
						}
					}
					String[] tempEmail = temp[2].split(",");
					if(tempEmail.length>1)
					{
						for(int i=0;i<tempEmail.length;i++)
						{
							if(!tempEmail[i].equals(null))
							{
								mEmail+=tempEmail[i]+",";
							}
						}
					}
					else
					{
						if(!tempEmail[0].equals(null))
						{
							mEmail+=tempEmail[0]+",";
						}
					}
					String[] tempBday = temp[3].split(",");
					if(tempBday.length>1)
					{
						for(int i=0;i<tempBday.length;i++)
						{
							if(!tempBday[i].equals(null))
							{
								mBday+=tempBday[i]+",";
							}
						}
					}
					else
					{
						if(!tempBday[0].equals(null))
						{
							mBday+=tempBday[0]+",";
						}
					}
				}
			}

			// Each accumulated list ends with one separator, which is dropped when any separator
			// is present; for example, 555,777, becomes 555,777, while an empty list is left as
			// is.
			if(mContact.contains(","))
			{mContact = mContact.substring(0, mContact.length() - 1);}
			if(mReceiptText.contains(","))
			{mReceiptText = mReceiptText.substring(0, mReceiptText.length() - 1).replace("null","");}
			if(mBday.contains(","))
			{mBday = mBday.substring(0, mBday.length() - 1);}
			if(mEmail.contains(","))
			{mEmail = mEmail.substring(0, mEmail.length() - 1).replace("null", "");}
			
			if(mEditBday.contains("\ufffd"))
			{mEditBday = mEditBday.substring(0, mEditBday.length() - 1);}
			if(mEditEmail.contains("\ufffd"))
			{mEditEmail = mEditEmail.substring(0, mEditEmail.length() - 1);}
			if(mEditName.contains("\ufffd"))
			{mEditName = mEditName.substring(0, mEditName.length() - 1);}
			if(mEditNumber.contains("\ufffd"))
			{mEditNumber = mEditNumber.substring(0, mEditNumber.length() - 1);}
			
			
			String typeList="";
			objSMSDetail.logid=logId;
			objSMSDetail.active=1;
			objSMSDetail.messge=messageText;
			objSMSDetail.recieptnist=mContact;
			objSMSDetail.date=scheduleSecond;
			objSMSDetail.repeat=repeat;
			objSMSDetail.bday=mBday;
			
			objSMSDetail.editbday=mEditBday;
			objSMSDetail.editemail=mEditEmail;
			objSMSDetail.editname=mEditName;
			objSMSDetail.editnumber=mEditNumber;
			objSMSDetail.editbday=mEditBday;
			objSMSDetail.editemail=mEditEmail;
			
			objSMSDetail.email=mEmail;
			objSMSDetail.repeatDays = repeatDays;
			objSMSDetail.reciptDetail = mReceiptText;
			// typeList records which of five placeholders the message uses, in the order name,
			// email, birthdate, first name, last name; Hi #name#, born #birthdate# gives
			// 1,0,1,0,0.
			if(messageText.contains("#name#"))
			{
				typeList+="1,";
			}
			else
			{
				typeList+="0,";
			}
			if(messageText.contains("#email#"))
			{
				typeList+="1,";
			}
			else
			{
				typeList+="0,";
			}
			if(messageText.contains("#birthdate#"))
			{
				typeList+="1,";
			}
			else
			{
				typeList+="0,";
			}
			if(messageText.contains("#first name#"))
			{
				typeList+="1,";
			}
			else
			{
				typeList+="0,";
			}
			if(messageText.contains("#last name#"))
			{
				typeList+="1";
			}
			else
			{
				typeList+="0";
			}
			objSMSDetail.type = typeList;
			// The occurrence row is written only when the entry insert returns a positive value,
			// with the same count passed for both occurrence arguments.
			long insertReturn = (mAutoSMSAdapter.insertEntry(objSMSDetail));
			if(insertReturn > 0)
			{
				mAutoSMSAdapter.insertOccurenceEntry(objSMSDetail.logid, count, count);
			}

			// The repeat mode returns to a single send after every schedule attempt, so the next
			// message starts from once.
			repeat = 0;
			((TextView)getActivity().findViewById(R.id.tv_valuerepeat)).setText(getResources().getString(R.string.text_once));
			// Re-arming happens after the insert, so the new row is included when the earliest
			// time is picked.
			ScheduleNewMessage();
			mAutoSMSAdapter.resetLiveContact();
			mAutoSMSAdapter.close();
			((EditText)getActivity().findViewById(R.id.edit_message)).setText("");
			if(type==0)
			{
				if(insertReturn > 0)
				{
					Toast.makeText(getActivity(),getResources().getString(R.string.text_msg_scheduled) , Toast.LENGTH_LONG).show();
					getActivity().sendBroadcast(new Intent("scheduled_changed"));
				}
				else
				{
					Toast.makeText(getActivity(), getResources().getString(R.string.text_error), Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				if(insertReturn > 0)
				{
					Toast.makeText(getActivity(),getResources().getString(R.string.text_msg_sent) , Toast.LENGTH_LONG).show();
					getActivity().sendBroadcast(new Intent("scheduled_changed"));
				}
				else
				{
					Toast.makeText(getActivity(), getResources().getString(R.string.text_error), Toast.LENGTH_LONG).show();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Finds the earliest scheduled time and, if any entry is due at it, sets one RTC_WAKEUP alarm
	 * that broadcasts the ACTION_ALARM intent at that time.
	 */
	public void ScheduleNewMessage()
	{
		try
		{
			AutoSMSAdapter objAutoSMSAdapter = new AutoSMSAdapter(getActivity());
			objAutoSMSAdapter.open();
			long minTime = objAutoSMSAdapter.getMinScheduleTime();
			Cursor cursor = objAutoSMSAdapter.getALLEntryByTime(minTime);
			if(cursor.getCount()>0)
			{
				AlarmManager alarm = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
				Intent intent = new Intent("com.weldenia.reciever.SMSReciever.ACTION_ALARM");
				// Request code 0 and an identical intent give the same PendingIntent on every
				// call, so AlarmManager.set replaces the earlier alarm instead of adding another.
				PendingIntent pi = PendingIntent.getBroadcast(getActivity(),0,intent, 0);
				alarm.set(AlarmManager.RTC_WAKEUP,minTime,pi);
			}
			cursor.close();
			objAutoSMSAdapter.close();

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Offers two entry fields, one in minutes and one in days, both stored in repeat as minutes.
	 * Empty input or the value 0 shows a field error and keeps the dialog open.
	 */
	private void openDynamicDialog()
	{
		builder = null;
		builder = new SimpleDialog.Builder(R.style.SimpleDialog)
		{
			@Override
			protected void onBuildDone(final Dialog dialog) 
			{
				dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				dialog.findViewById(R.id.btn_set).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						if(((EditText)dialog.findViewById(R.id.edit_repeat)).getText().toString().trim().length()==0)
						{
							((EditText)dialog.findViewById(R.id.edit_repeat)).setError(getResources().getString(R.string.text_please_repeatdays));
						}
						else if(((EditText)dialog.findViewById(R.id.edit_repeat)).getText().toString().trim().equals("0"))
						{
							((EditText)dialog.findViewById(R.id.edit_repeat)).setError(getResources().getString(R.string.text_morethan_zero));
						}
						else
						{
							((TextView)getActivity().findViewById(R.id.tv_valuerepeat)).setText(getResources().getString(R.string.text_every)+" "+(Integer.parseInt(((EditText)dialog.findViewById(R.id.edit_repeat)).getText().toString()))+" minute");
							// A minute interval is stored as typed, so 15 stays 15, and repeatDays
							// resets to "-" because weekday mode no longer applies.
							repeat=(Integer.parseInt(((EditText)dialog.findViewById(R.id.edit_repeat)).getText().toString()));
							repeatDays="-";
							dialog.dismiss();
						}
					}
				});
				dialog.findViewById(R.id.btn_setdays).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(((EditText)dialog.findViewById(R.id.edit_repeatdays)).getText().toString().trim().length()==0)
						{
							((EditText)dialog.findViewById(R.id.edit_repeatdays)).setError(getResources().getString(R.string.text_please_repeat));
						}
						else if(((EditText)dialog.findViewById(R.id.edit_repeatdays)).getText().toString().trim().equals("0"))
						{
							((EditText)dialog.findViewById(R.id.edit_repeatdays)).setError(getResources().getString(R.string.text_morethan_zero));
						}
						else
						{
							((TextView)getActivity().findViewById(R.id.tv_valuerepeat)).setText(getResources().getString(R.string.text_every)+" "+(Integer.parseInt(((EditText)dialog.findViewById(R.id.edit_repeatdays)).getText().toString()))+" "+getResources().getString(R.string.text_days));
							// Days are converted to minutes, so 2 days becomes 2 * 24 * 60 = 2880.
							repeat=(Integer.parseInt(((EditText)dialog.findViewById(R.id.edit_repeatdays)).getText().toString()))*24*60;
							repeatDays="-";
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
	 * Shows the fixed intervals from the repeattext array in a grid; RepeatListAdapter applies the
	 * choice and closes the dialog.
	 */
	private void openFixDialog()
	{
		builder = null;
		builder = new SimpleDialog.Builder(R.style.SimpleDialog)
		{
			@Override
			protected void onBuildDone(Dialog dialog) 
			{
				dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				((GridView) dialog.findViewById(R.id.grid_fix)).setAdapter(new RepeatListAdapter(
						getActivity(),dialog));
			}
		};
		builder.contentView(R.layout.repeat_fix);
		DialogFragment fragment = DialogFragment.newInstance(builder);
		fragment.show(getFragmentManager(), null);
	}

	/**
	 * Builds repeatDays from the checked weekday boxes, numbered 1 for Sunday through 7 for
	 * Saturday as in Calendar.DAY_OF_WEEK; checking Sunday and Wednesday gives 1,4 and a label
	 * listing both days.
	 */
	private void openDaysDialog()
	{
		builder = null;
		builder = new SimpleDialog.Builder(R.style.SimpleDialog)
		{
			@Override
			protected void onBuildDone(Dialog dialog) 
			{
				dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				mDialog = dialog;
			}

			@Override
			public void onPositiveActionClicked(DialogFragment fragment) 
			{
				String repeatVal = "";
				String repeatText = getResources().getString(R.string.text_every)+" ";
				if(((CheckBox)mDialog.findViewById(R.id.chk_sun)).isChecked())
				{
					repeatVal+="1,";
					repeatText+=getResources().getString(R.string.text_sunday)+",";
				}
				if(((CheckBox)mDialog.findViewById(R.id.chk_mon)).isChecked())
				{
					repeatVal+="2,";
					repeatText+=getResources().getString(R.string.text_monday)+",";
				}
				if(((CheckBox)mDialog.findViewById(R.id.chk_tue)).isChecked())
				{
					repeatVal+="3,";
					repeatText+=getResources().getString(R.string.text_tuesday)+",";
				}
				if(((CheckBox)mDialog.findViewById(R.id.chk_wed)).isChecked())
				{
					repeatVal+="4,";
					repeatText+=getResources().getString(R.string.text_wednesday)+",";
				}
				if(((CheckBox)mDialog.findViewById(R.id.chk_thu)).isChecked())
				{
					repeatVal+="5,";
					repeatText+=getResources().getString(R.string.text_thrusday)+",";
				}
				if(((CheckBox)mDialog.findViewById(R.id.chk_fri)).isChecked())
				{
					repeatVal+="6,";
					repeatText+=getResources().getString(R.string.text_friday)+",";
				}
				if(((CheckBox)mDialog.findViewById(R.id.chk_sat)).isChecked())
				{
					repeatVal+="7,";
					repeatText+=getResources().getString(R.string.text_saturday)+",";
				}
				// With no day checked the dialog stays open and only a toast is shown, since the
				// dismiss call sits inside the success branch.
				if(repeatVal.length()>0)
				{
					repeatDays=repeatVal.substring(0, repeatVal.length() - 1);
					((TextView)getActivity().findViewById(R.id.tv_valuerepeat)).setText(repeatText.substring(0, repeatText.length() - 1));
					// 99999 keeps repeat nonzero, so Validate requires an occurrence count and
					// ScheduleSMS reads it, while repeatDays carries the chosen days.
					repeat=99999;
					fragment.dismiss();
				}
				else
				{
					Toast.makeText(getActivity(), getResources().getString(R.string.text_select_atleastoneday), Toast.LENGTH_LONG).show();
				}

			}

			@Override
			public void onNegativeActionClicked(DialogFragment fragment) 
			{
				super.onNegativeActionClicked(fragment);
				mDialog.dismiss();
			}
		};
		builder.contentView(R.layout.repeat_days).positiveAction(getResources().getString(R.string.btn_done)).negativeAction(getResources().getString(R.string.btn_cancel));
		DialogFragment fragment = DialogFragment.newInstance(builder);
		fragment.show(getFragmentManager(), null);

	}

	/**
	 * Popup of placeholder buttons anchored to the message box; each button finishes the tag the
	 * user started with '#'.
	 */
	class DemoPopupWindow extends BetterPopupWindow implements View.OnClickListener {

		public DemoPopupWindow(View anchor) {
			super(anchor);
		}

		@Override
		protected void onCreate() 
		{
			try
			{
		       // Walks the inflated layout two levels deep and wires every Button inside a
		       // TableRow to this popup's onClick; buttons outside table rows get no listener.
		       LayoutInflater inflater =(LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		       ViewGroup root = (ViewGroup) inflater.inflate(R.layout.popup_grid_layout, null);
		        final int icount = root.getChildCount();
		         for(int i = 0; i < icount; i++) {
		             final View v = root.getChildAt(i);
		              if(v instanceof TableRow) {
		                  final TableRow row = (TableRow)v;
		                  final int jcount = row.getChildCount();
		                  for(int j = 0; j < jcount; j++) {
		                      View item = row.getChildAt(j);
		                      if(item instanceof Button) {
		                          final Button b = (Button)item;
		                          b.setOnClickListener(this);
		                      }
		                  }
		              }
		         }
		         setContentView(root);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onClick(View v) {
			try
			{
				// The label is lowercased and closed with '# ', then the new tag, including the
				// typed '#', is highlighted. For example, Hi # plus Name gives Hi #name# with
				// length 10: last 9, temp 6 and first 3, so the yellow span covers #name#.
				Button b = (Button)v;
				((EditText)getActivity().findViewById(R.id.edit_message)).append(b.getText().toString().toLowerCase()+"# ");
				int last = ((EditText)getActivity().findViewById(R.id.edit_message)).getText().length()-1;
				int temp = (b.getText().toString().toLowerCase().length())+2;
				int first = last-temp;
				Spannable WordtoSpan = ((EditText)getActivity().findViewById(R.id.edit_message)).getText();
				// SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed right after the tag from taking on the
				// highlight.
				WordtoSpan.setSpan(new BackgroundColorSpan(Color.YELLOW),first, last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				((EditText)getActivity().findViewById(R.id.edit_message)).setText(WordtoSpan);
				((EditText)getActivity().findViewById(R.id.edit_message)).setSelection(((EditText)getActivity().findViewById(R.id.edit_message)).getText().toString().length());
				dismiss();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Grid adapter for the fixed repeat choices; items holds the labels and itemValues the repeat
	 * values at the same index.
	 */
	public class RepeatListAdapter extends BaseAdapter
	{
		final String[] items = getResources().getStringArray(R.array.repeattext);
		final String[] itemValues = getResources().getStringArray(R.array.repeatvalue);
		private final Activity context;
		Dialog mDialog;
		public RepeatListAdapter(Activity context,Dialog dialog) 
		{
			this.context = context;
			mDialog=dialog;
		}
		@Override
		public int getCount() {
			return items.length;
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
			View view = null;
			try
			{
				// A row is inflated only when no recycled view is offered; the holder saved in the
				// tag avoids repeated findViewById calls on reuse.
				if (convertView == null) 
				{
					view = context.getLayoutInflater().inflate(R.layout.repeat_fix_item, parent, false);
					final ViewHolder viewHolder = new ViewHolder();
					viewHolder.tvTitle = (Button) view.findViewById(R.id.btn_fix_repeat);
					view.setTag(viewHolder);
				} 
				else 
				{
					view = convertView;
				}
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.tvTitle.setText(items[position]);
				// The listener is set on every bind, so a recycled button acts on its current
				// position, not the one it was first created for.
				holder.tvTitle.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The chosen value is parsed as an int, so every entry of the values array
						// must be an integer string.
						repeat = Integer.parseInt(itemValues[position]);
						repeatDays="-";
						mDialog.dismiss();
						((TextView)getActivity().findViewById(R.id.tv_valuerepeat)).setText(getResources().getString(R.string.text_every)+" "+items[position]);
					}
				});
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return view;
		}

		class ViewHolder 
		{
			protected Button tvTitle;
		}
	}
	/**
	 * When this page becomes visible and is attached, the host activity is allowed to follow the
	 * sensor into any orientation.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) 
	{
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) 
		{
			Activity a = getActivity();
			if (a != null) 
			{
				a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}
		} 
	}
}
