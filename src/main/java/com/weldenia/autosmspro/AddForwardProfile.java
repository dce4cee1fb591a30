/*
 * Builds the screen for creating or editing an auto-forward profile: its name, an optional
 * keyword, the incoming senders it applies to, the recipients it forwards to, when the profile is
 * active, and the save and notify switches. When active is one of three modes, chosen by three
 * mutually exclusive toggles, exactly as in AddReplyProfile: a number of hours, repeating weekdays
 * within a time window, or a date range within a time window. The incoming senders are staged in
 * the "live contact" table (type 1) and the forward recipients in the second one, livecontact1
 * (type 2); both are cleared when the screen opens and again when it is destroyed, filled by the
 * contact screens or the edit loader, and counted by a broadcast receiver.
 */
package com.weldenia.autosmspro;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.ForwardDetail;
import com.example.database.AutoSMSAdapter;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog.Builder;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.TimePickerDialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.FloatingActionButton;
import com.rey.material.widget.Switch;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Activity whose listeners share the date/time fields and the edit state below, so a picker
 * callback and the later save always see the same values.
 */
public class AddForwardProfile extends FragmentActivity {
	/**
	 * Start (1) and end (2) values picked by the user; months are zero-based as in Calendar, so
	 * March is 2.
	 */
	int hour1, hour2, minute1, minute2, year1, month1, date1, year2, month2,
			date2;
	Calendar c;
	/**
	 * logid is the id of the profile being edited and is only used when isUpdate is true, which is
	 * set when the activity was started with extras.
	 */
	int logid = 0;
	boolean isUpdate = false;
	/**
	 * The comma-joined names and numbers of an edited profile's incoming senders (inName,
	 * inNumber) and forward recipients (name, number) until LoadSpecificContactTask stages them.
	 */
	String inName = "", inNumber = "", name = "", number = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.add_forwardprofile);
			// Keeps the soft keyboard hidden when the form opens, even though it starts with text
			// fields.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			Toolbar mToolbar= (Toolbar) findViewById(R.id.main_toolbar);
			mToolbar.setTitle(getResources().getString(R.string.text_addprofiles));
			mToolbar.setNavigationOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			// The incoming senders use type 1 (livecontact) and the forward recipients type 2
			// (livecontact1); activity_type 3 makes both screens broadcast
			// "forward_contact_changed" when they stop, which mReceiver counts.
			findViewById(R.id.btn_viewincoming).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(AddForwardProfile.this,ViewRecipientsActivity.class);
							intent.putExtra("type", 1).putExtra("activity_type", 3);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			
			findViewById(R.id.btn_incomingcontact).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent contact = new Intent(AddForwardProfile.this, ContactsFragmentActivity.class).putExtra("type", 1).putExtra("activity_type", 3);
							startActivity(contact);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			
			findViewById(R.id.btn_viewforward).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(AddForwardProfile.this,ViewRecipientsActivity.class);
							intent.putExtra("type", 2).putExtra("activity_type", 3);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			
			findViewById(R.id.btn_forwardcontact).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent contact = new Intent(AddForwardProfile.this, ContactsFragmentActivity.class).putExtra("type", 2).putExtra("activity_type", 3);
							startActivity(contact);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			
			// Default time window for a new profile is 12:00 to 15:00 on today's date.
			hour1 = 12; hour2 = 15; minute1 = 0; minute2 = 0;
			// c is reused as a scratch calendar here and in the save handler; it only serves to
			// format labels and compare times.
			c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			month1 = c.get(Calendar.MONTH);
			month2 = c.get(Calendar.MONTH);
			year1 = c.get(Calendar.YEAR); 
			year2 = c.get(Calendar.YEAR);
			date1 = c.get(Calendar.DATE);
			date2 = c.get(Calendar.DATE);
			
			((ToggleButton) findViewById(R.id.togg_afterhour)).setOnCheckedChangeListener(mChangeListener);
			((ToggleButton) findViewById(R.id.togg_repeatdays)).setOnCheckedChangeListener(mChangeListener);
			((ToggleButton) findViewById(R.id.togg_selectdate)).setOnCheckedChangeListener(mChangeListener);
			((RadioButton) findViewById(R.id.rd_allday)).setOnCheckedChangeListener(mChangeListener);
			((RadioButton) findViewById(R.id.rd_timeduation)).setOnCheckedChangeListener(mChangeListener);
			
			// Clears both staged lists before anything else uses the tables; this must happen
			// before LoadSpecificContactTask below inserts the edited profile's recipients, or
			// those would be wiped.
			AutoSMSAdapter objAdapter = new AutoSMSAdapter(this);
			objAdapter.open();
			objAdapter.resetLiveContact();
			objAdapter.resetLiveContact1();
			objAdapter.close();
			
			// Any extras put the screen in edit mode. The duration toggles and radios already have
			// mChangeListener attached, so checking one here also switches the matching layout
			// sections on and unchecks the others.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				isUpdate = true;

				FloatingActionButton btnEdit = (FloatingActionButton) findViewById(R.id.btn_add);
				btnEdit.setIcon(getResources().getDrawable(R.drawable.ic_reschedule_white), false);

				// The profile to edit arrives as a ForwardDetail under the key "autoforward".
				ForwardDetail objDetail = (ForwardDetail) extras.get("autoforward");
				logid = objDetail.logid;
				// duarationType 1 means active for a number of hours, 2 means repeating weekdays
				// within a time window, and 3 means a date range within a time window.
				if (objDetail.duarationType == 1) {
					((EditText) findViewById(R.id.edit_hour)).setText(objDetail.afterHours + "");
					((ToggleButton) findViewById(R.id.togg_afterhour)).setChecked(true);
				} else if (objDetail.duarationType == 2) {
					((ToggleButton) findViewById(R.id.togg_repeatdays)).setChecked(true);
					// duration uses the save format "h:m#h:m" without zero padding.
					String[] duration = objDetail.duration.split("#");
					hour1 = Integer.parseInt(duration[0].split(":")[0]);
					minute1 = Integer.parseInt(duration[0].split(":")[1]);
					hour2 = Integer.parseInt(duration[1].split(":")[0]);
					minute2 = Integer.parseInt(duration[1].split(":")[1]);
					// 0:00 to 23:59 is exactly what the save handler writes for "all day".
					if (hour1 == 0 && minute1 == 0 && hour2 == 23 && minute2 == 59) {
						((RadioButton) findViewById(R.id.rd_allday)).setChecked(true);
					}
					// repeatdays is a comma list of 1 (Sunday) through 7 (Saturday), matching
					// Calendar.DAY_OF_WEEK.
					String[] days = objDetail.repeatdays.split(",");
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
				} else if (objDetail.duarationType == 3) {
					((ToggleButton) findViewById(R.id.togg_selectdate)).setChecked(true);
					String[] duration = objDetail.duration.split("#");
					hour1 = Integer.parseInt(duration[0].split(":")[0]);
					minute1 = Integer.parseInt(duration[0].split(":")[1]);
					hour2 = Integer.parseInt(duration[1].split(":")[0]);
					minute2 = Integer.parseInt(duration[1].split(":")[1]);

					// Dates are stored as "day:month:year" with a zero-based month.
					year1 = Integer.parseInt(objDetail.startdate.split(":")[2]);
					month1 = Integer.parseInt(objDetail.startdate.split(":")[1]);
					date1 = Integer.parseInt(objDetail.startdate.split(":")[0]);
					year2 = Integer.parseInt(objDetail.enddate.split(":")[2]);
					month2 = Integer.parseInt(objDetail.enddate.split(":")[1]);
					date2 = Integer.parseInt(objDetail.enddate.split(":")[0]);

					if (hour1 == 0 && minute1 == 0 && hour2 == 23 && minute2 == 59) {
						((RadioButton) findViewById(R.id.rd_allday)).setChecked(true);
					}
				}
				// Flags are stored as 1 or 0.
				((Switch) findViewById(R.id.chk_notification)).setChecked(objDetail.isNotification == 1);
				((Switch) findViewById(R.id.chk_save)).setChecked(objDetail.isSave == 1);
				((EditText) findViewById(R.id.edit_profilename)).setText(objDetail.pname);
				((EditText) findViewById(R.id.edit_keyword)).setText(objDetail.keyword);
				
				// Names and numbers are the comma-joined lists the save handler builds, in the
				// same order.
				inName = objDetail.inrecipientsDetail;
				inNumber = objDetail.inrecipient;
				name = objDetail.recipientsDetail;
				number = objDetail.recipient;
				// Staging runs on the thread pool so the database inserts stay off the UI
				// thread while a progress dialog shows.
				new LoadSpecificContactTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			
			// Formats the start and then the end date/time labels from the fields; the labels are
			// display text, but the save handler later copies them into turnontext.
			c.set(Calendar.YEAR, year1);
			c.set(Calendar.MONTH, month1);
			c.set(Calendar.DATE, date1);
			c.set(Calendar.HOUR_OF_DAY, hour1);
			c.set(Calendar.MINUTE, minute1);

			((TextView) findViewById(R.id.text_selectsdate)).setText(FunctionsUtil.convertMillSecondsToOnlyDate(AddForwardProfile.this,c.getTimeInMillis()));
			((TextView) findViewById(R.id.text_selectstime)).setText(FunctionsUtil.convertMillSecondsToOnlyTime(AddForwardProfile.this,c.getTimeInMillis()));

			c.set(Calendar.YEAR, year2);
			c.set(Calendar.MONTH, month2);
			c.set(Calendar.DATE, date2);
			c.set(Calendar.HOUR_OF_DAY, hour2);
			c.set(Calendar.MINUTE, minute2);

			((TextView) findViewById(R.id.text_selectedate)).setText(FunctionsUtil.convertMillSecondsToOnlyDate(AddForwardProfile.this,c.getTimeInMillis()));
			((TextView) findViewById(R.id.text_selectetime)).setText(FunctionsUtil.convertMillSecondsToOnlyTime(AddForwardProfile.this,c.getTimeInMillis()));
			
			findViewById(R.id.btn_add).setOnClickListener(mClickListener);
			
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
								((Button) findViewById(R.id.text_selectsdate)).setText(FunctionsUtil.convertMillSecondsToOnlyDate(AddForwardProfile.this,c.getTimeInMillis()));
								super.onPositiveActionClicked(fragment);
							}

							@Override
							public void onNegativeActionClicked(DialogFragment fragment) {
								// Cancel leaves the fields untouched and only shows a toast.
								Toast.makeText(AddForwardProfile.this, "Cancelled",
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
								((Button) findViewById(R.id.text_selectedate)).setText(FunctionsUtil.convertMillSecondsToOnlyDate(AddForwardProfile.this,c.getTimeInMillis()));
								super.onPositiveActionClicked(fragment);
							}

							@Override
							public void onNegativeActionClicked(DialogFragment fragment) {
								Toast.makeText(AddForwardProfile.this, "Cancelled",Toast.LENGTH_SHORT).show();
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
								((Button) findViewById(R.id.text_selectstime)).setText(FunctionsUtil.convertMillSecondsToOnlyTime(AddForwardProfile.this,c.getTimeInMillis()));
								super.onPositiveActionClicked(fragment);
							}

							@Override
							public void onNegativeActionClicked(DialogFragment fragment) {
								Toast.makeText(AddForwardProfile.this, "Cancelled",Toast.LENGTH_SHORT).show();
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
								((Button) findViewById(R.id.text_selectetime)).setText(FunctionsUtil.convertMillSecondsToOnlyTime(AddForwardProfile.this,c.getTimeInMillis()));
								super.onPositiveActionClicked(fragment);
							}

							@Override
							public void onNegativeActionClicked(DialogFragment fragment) {
								Toast.makeText(AddForwardProfile.this, "Cancelled",Toast.LENGTH_SHORT).show();
								super.onNegativeActionClicked(fragment);
							}
						};

						builder.positiveAction(getResources().getString(android.R.string.ok))
								.negativeAction(getResources().getString(android.R.string.cancel));

						DialogFragment fragment = DialogFragment.newInstance(builder);
						fragment.show(getSupportFragmentManager(), null);
					}

				});
			
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		// Clears both staged lists so a later instance of this screen starts with empty tables.
		super.onDestroy();
		try {
			
			AutoSMSAdapter objAdapter = new AutoSMSAdapter(this);
			objAdapter.open();
			objAdapter.resetLiveContact();
			objAdapter.resetLiveContact1();
			objAdapter.close();
			
			c = null;
			mReceiver = null;
		} catch (Exception ce) {
			ce.printStackTrace();
		}
	}

	/**
	 * Stages one live-contact row per name, pairing names and numbers by index, into the incoming
	 * table (type 1) or the forward table (type 2). Numbers must have at least as many
	 * comma-separated parts as names; otherwise the index throws, the catch stops the loop, and
	 * only the rows already inserted remain.
	 */
	public void setEditMessage(String names,String numbers, int type) {
		try {
			String[] tempName = names.split(",");
			String[] tempNumber = numbers.split(",");
			AutoSMSAdapter objadAdapter = new AutoSMSAdapter(this);
			objadAdapter.open();
			for (int i = 0; i < tempName.length; i++) {
				// Each row is "name#number#-#-", four '#' parts, which is the shape the save
				// handler requires when it reads the rows back.
				if (type == 1) {
					objadAdapter.insertLiveContact(tempName[i] + "#"+ tempNumber[i] + "#" + "-" + "#-");
				} else {
					objadAdapter.insertLiveContact1(tempName[i] + "#"+ tempNumber[i] + "#" + "-" + "#-");
				}
			}
			objadAdapter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		try {
			if (mReceiver != null) {
				unregisterReceiver(mReceiver);
			}
		} catch (Exception ce) {
			ce.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			if (mReceiver != null) {
				// Sends the broadcast right after registering so both counts on the buttons are
				// refreshed each time the screen returns, e.g. after a contact picker closes.
				this.registerReceiver(mReceiver, new IntentFilter("forward_contact_changed"));
				sendBroadcast(new Intent("forward_contact_changed"));
			}
		} catch (Exception ce) {ce.printStackTrace();}
	}
	
	/**
	 * Loads an edited profile's incoming senders and forward recipients into the two live-contact
	 * tables while a progress dialog shows; it reads the name and number fields set in onCreate.
	 */
	private class LoadSpecificContactTask extends AsyncTask<Void, Void, BasicResponse> {
		private ProgressDialog dialog = new ProgressDialog(AddForwardProfile.this);
		@Override
		protected void onPreExecute() {
			try {
				dialog.setMessage(getResources().getString(R.string.text_pleasewait));
				dialog.show();
			} catch (Exception e) {e.printStackTrace();}
		}
		@Override
		protected BasicResponse doInBackground(Void... params) {
			// Code 1 marks success and code 0 a failure, with the exception message kept for the
			// error toast.
			BasicResponse bResp = new BasicResponse();
			try{
				setEditMessage(inName, inNumber, 1);
				setEditMessage(name, number, 2);
				bResp.setCode(1);
			}catch(Exception e){
				bResp.setCode(0);
				bResp.setDescription(e.getMessage());
				e.printStackTrace();
			}
			return bResp;
		}
		@Override
		protected void onPostExecute(BasicResponse result) {
			try {
				if (dialog != null) {dialog.dismiss();}
				if (result.getCode() == 0) {
					Toast.makeText(AddForwardProfile.this.getBaseContext(), "Error: " + result.getDescription(), Toast.LENGTH_LONG).show();
				}
				// The rows are staged now, so the counts on the buttons are refreshed.
				sendBroadcast(new Intent("forward_contact_changed"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called by ViewContact (its type 2) after it stored the picked recipients in the "msgrecept"
	 * preference, joined by U+FFFD as ComposeSingleSMS.SetReceipt reads them; each is added to the
	 * incoming senders.
	 */
	public static void SetIncomingReceipt(Context context) {
		SetReceipt(context, 1);
	}

	/**
	 * Called by ViewContact (its type 3); the picked recipients are added to the forward list.
	 */
	public static void SetForwardReceipt(Context context) {
		SetReceipt(context, 2);
	}

	/**
	 * Called by ViewReceipt (its type 2) with the recipients left after editing; they replace the
	 * incoming senders.
	 */
	public static void SetIncomingReceiptFromViewReceipt(Context context, HashSet<String> hs) {
		SetReceiptFromViewReceipt(context, hs, 1);
	}

	/**
	 * Called by ViewReceipt (its type 3); the set replaces the forward recipients.
	 */
	public static void SetForwardReceiptFromViewReceipt(Context context, HashSet<String> hs) {
		SetReceiptFromViewReceipt(context, hs, 2);
	}

	private static void SetReceipt(Context context, int type) {
		try {
			String tempSet = PreferenceManager.getDefaultSharedPreferences(context).getString("msgrecept", null);
			if (tempSet != null) {
				String[] receiptDetail = tempSet.split("\uFFFD");
				AutoSMSAdapter objadAdapter = new AutoSMSAdapter(context);
				objadAdapter.open();
				for (int i = 0; i < receiptDetail.length; i++) {
					if (type == 1) {
						objadAdapter.insertLiveContact(receiptDetail[i]);
					} else {
						objadAdapter.insertLiveContact1(receiptDetail[i]);
					}
				}
				objadAdapter.close();
				// Refreshes the counts on the buttons.
				context.sendBroadcast(new Intent("forward_contact_changed"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void SetReceiptFromViewReceipt(Context context, HashSet<String> hs, int type) {
		try {
			AutoSMSAdapter objadAdapter = new AutoSMSAdapter(context);
			objadAdapter.open();
			if (type == 1) {
				objadAdapter.resetLiveContact();
			} else {
				objadAdapter.resetLiveContact1();
			}
			Iterator<String> iterator = hs.iterator();
			while (iterator.hasNext()) {
				if (type == 1) {
					objadAdapter.insertLiveContact(iterator.next());
				} else {
					objadAdapter.insertLiveContact1(iterator.next());
				}
			}
			objadAdapter.close();
			context.sendBroadcast(new Intent("forward_contact_changed"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the staged rows of the incoming table (type 1) or the forward table (type 2) and
	 * returns the comma-joined names at index 0 and the comma-joined numbers at index 1, in the
	 * same order; both are empty when nothing is staged.
	 */
	private String[] getStagedRecipients(int type) {
		AutoSMSAdapter mAutoSMSAdapter = new AutoSMSAdapter(AddForwardProfile.this);
		mAutoSMSAdapter.open();
		// A HashSet drops duplicate staged rows, so a contact picked twice is stored once.
		HashSet<String> mReceiptList = new HashSet<String>();
		Cursor c = (type == 1) ? mAutoSMSAdapter.getLiveContact() : mAutoSMSAdapter.getLiveContact1();
		if (c != null && c.moveToFirst()) {
			do {
				mReceiptList.add(c.getString(c.getColumnIndex("recptdetail")));
			} while (c.moveToNext());
		}
		c.close();
		mAutoSMSAdapter.close();
		
		Iterator<String> iterator = mReceiptList.iterator();
		String mContact = "";
		String[] temp;
		String mReceiptText = "";
		while (iterator.hasNext()) {
			String mReceipt = (String) iterator.next();
			// Only rows that split into exactly four '#' parts are used; names and numbers are
			// appended in the same pass, so the two lists keep the same order.
			temp = mReceipt.split("#");
			if (temp.length == 4) {
				mReceiptText += temp[0] + ",";
				mContact += temp[1] + ",";
			}
		}
		// Removes the trailing comma left by the loop.
		if (mContact.contains(",")) {
			mContact = mContact.substring(0, mContact.length() - 1);
		}
		if (mReceiptText.contains(",")) {
			mReceiptText = mReceiptText.substring(0, mReceiptText.length() - 1);
		}
		return new String[] { mReceiptText, mContact };
	}
	
	// ================================================== Listener

	private OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Save handler: validates the form top to bottom and returns at the first failure, so
			// nothing is written unless every check passes.
			if (v == findViewById(R.id.btn_add)) {
				ForwardDetail objForwardDetail = new ForwardDetail();
				
				// The name must be non-blank after trimming; the trimmed text is what gets stored.
				if (((EditText) findViewById(R.id.edit_profilename)).getText().toString().trim().length() == 0) {
					((EditText) findViewById(R.id.edit_profilename)).requestFocus();
					((EditText) findViewById(R.id.edit_profilename)).setError(getResources().getString(R.string.alert_cantnull));
					return;
				}
				objForwardDetail.pname = ((EditText) findViewById(R.id.edit_profilename)).getText().toString().trim();
				// The keyword may stay empty; AutoForwardService then forwards every message.
				objForwardDetail.keyword = ((EditText) findViewById(R.id.edit_keyword)).getText().toString().trim();

				// At least one incoming sender and one forward recipient must be staged.
				String[] incoming = getStagedRecipients(1);
				if (incoming[1].length() == 0) {
					Toast.makeText(AddForwardProfile.this,getResources().getString(R.string.forward_alert_addincoming),Toast.LENGTH_LONG).show();
					return;
				}
				String[] forward = getStagedRecipients(2);
				if (forward[1].length() == 0) {
					Toast.makeText(AddForwardProfile.this,getResources().getString(R.string.forward_alert_addforward),Toast.LENGTH_LONG).show();
					return;
				}
				objForwardDetail.inrecipientsDetail = incoming[0];
				objForwardDetail.inrecipient = incoming[1];
				objForwardDetail.recipientsDetail = forward[0];
				objForwardDetail.recipient = forward[1];

				// After-hours mode stores the hour count and fills the unused date, time and
				// weekday fields with "-". If no duration toggle is checked, duarationType is not
				// assigned in this handler.
				if (((ToggleButton) findViewById(R.id.togg_afterhour)).isChecked()) {
					if (((EditText) findViewById(R.id.edit_hour)).getText().length() == 0) {
						((EditText) findViewById(R.id.edit_hour)).setError(getResources().getString(R.string.alert_cantnull));
						return;
					}
					objForwardDetail.afterHours = Integer.parseInt(((EditText) findViewById(R.id.edit_hour)).getText().toString());
					objForwardDetail.duarationType = 1;
					objForwardDetail.duration = "-";
					objForwardDetail.startdate = "-";
					objForwardDetail.enddate = "-";
					objForwardDetail.repeatdays = "-";
					// turnontext is the human-readable summary stored with the profile, e.g. "3 "
					// followed by the localized after-hours phrase.
					objForwardDetail.turnontext = objForwardDetail.afterHours + " " + getResources().getString(R.string.text_afterturnon);
				} else {objForwardDetail.afterHours = 0;}
				
				// Repeat-days mode needs at least one weekday and a time window whose start is not
				// after its end.
				if (((ToggleButton) findViewById(R.id.togg_repeatdays)).isChecked()) {
					objForwardDetail.duarationType = 2;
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
						Toast.makeText(AddForwardProfile.this,getResources().getString(R.string.text_select_atleastoneday),Toast.LENGTH_LONG).show();
						return;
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
						Toast.makeText(AddForwardProfile.this,getResources().getString(R.string.text_checkduration),Toast.LENGTH_LONG).show();
						return;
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
					objForwardDetail.repeatdays = repeatVal;
					// Written as "h:m#h:m" without padding, the same format onCreate splits when
					// editing.
					objForwardDetail.duration = hour1 + ":" + minute1 + "#"
							+ hour2 + ":" + minute2;
					objForwardDetail.afterHours = 0;
					objForwardDetail.startdate = "-";
					objForwardDetail.enddate = "-";
					
					// Summary reads: repeat word, day names, during word, start label, joining
					// word, end label.
					objForwardDetail.turnontext = getResources().getString(R.string.text_repeat)+" "+repeatText+" "+getResources().getString(R.string.text_during)+" "+((TextView) findViewById(R.id.text_selectstime)).getText().toString()
							+" "+getResources().getString(R.string.edittext_receipnist_hint)+" "+((TextView) findViewById(R.id.text_selectetime)).getText().toString();
				} else {
					objForwardDetail.repeatdays = "-";
					objForwardDetail.duration = "-";
				}
				
				// Date-range mode checks the dates first, then the time window, then stores both.
				if (((ToggleButton) findViewById(R.id.togg_selectdate)).isChecked()) {
					objForwardDetail.duarationType = 3;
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
						Toast.makeText(AddForwardProfile.this,getResources().getString(R.string.text_checkdates),Toast.LENGTH_LONG).show();
						return;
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
						Toast.makeText(AddForwardProfile.this,getResources().getString(R.string.text_checkduration),Toast.LENGTH_LONG).show();
						return;
					}
					objForwardDetail.duration = hour1 + ":" + minute1 + "#"
							+ hour2 + ":" + minute2;
					objForwardDetail.afterHours = 0;
					objForwardDetail.repeatdays = "-";
					
					objForwardDetail.turnontext = getResources().getString(R.string.text_between)+" "+((TextView) findViewById(R.id.text_selectsdate)).getText().toString()
							+" "+getResources().getString(R.string.edittext_receipnist_hint)+" "
							+((TextView) findViewById(R.id.text_selectedate)).getText().toString()+" "+getResources().getString(R.string.text_during)+" "
							+((TextView) findViewById(R.id.text_selectstime)).getText().toString()+" "+getResources().getString(R.string.edittext_receipnist_hint)+" "+((TextView) findViewById(R.id.text_selectetime)).getText().toString();
					
					// Stored as "day:month:year" with a zero-based month, e.g. day 5 of March
					// becomes "5:2:" followed by the year.
					objForwardDetail.enddate = date2 + ":" + month2 + ":" + year2;
					objForwardDetail.startdate = date1 + ":" + month1 + ":" + year1;
				} else {
					objForwardDetail.startdate = "-";
					objForwardDetail.enddate = "-";
				}
				if (((Switch) findViewById(R.id.chk_save)).isChecked()) {
					objForwardDetail.isSave = 1;
				} else {
					objForwardDetail.isSave = 0;
				}
				if (((Switch) findViewById(R.id.chk_notification)).isChecked()) {
					objForwardDetail.isNotification = 1;
				} else {
					objForwardDetail.isNotification = 0;
				}
				AutoSMSAdapter objAdapter = new AutoSMSAdapter(AddForwardProfile.this);
				objAdapter.open();
				// A new profile is inserted; in edit mode the original logid is copied in so the
				// existing row is updated instead.
				if (!isUpdate) {
					objAdapter.insertForwardProfile(objForwardDetail);
				} else {
					objForwardDetail.logid = logid;
					objAdapter.updateForwardProfile(objForwardDetail);
				}
				objAdapter.close();
				// Closes the screen, then broadcasts "autoforward_changed" so profile lists reload.
				AddForwardProfile.this.finish();
				sendBroadcast(new Intent("autoforward_changed"));
			}
		}
	};
	
	/**
	 * Keeps the three duration toggles mutually exclusive and shows only the layout sections the
	 * checked mode uses. Unchecking a toggle, including the setChecked(false) calls made here,
	 * falls into the isChecked false path and does nothing, so the calls do not recurse.
	 */
	private OnCheckedChangeListener mChangeListener = new OnCheckedChangeListener() {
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
	
	
	
	/**
	 * Refreshes both recipient button labels with the current number of staged rows whenever
	 * "forward_contact_changed" arrives.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("forward_contact_changed")) {
				try {
					AutoSMSAdapter objadAdapter = new AutoSMSAdapter(AddForwardProfile.this);
					objadAdapter.open();
					int incomingLength = objadAdapter.getLiveContantCount();
					int forwardLength = objadAdapter.getLiveContantCount1();
					objadAdapter.close();
					((Button) findViewById(R.id.btn_viewincoming)).setText(getString(R.string.forward_btn_viewincoming).toUpperCase()+ " (" + incomingLength + ")");
					((Button) findViewById(R.id.btn_viewforward)).setText(getString(R.string.btn_view_receipt).toUpperCase()+ " (" + forwardLength + ")");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
}
