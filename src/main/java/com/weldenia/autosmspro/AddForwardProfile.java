/*
 * Builds the screen for creating or editing an auto-forward profile: its name, an optional
 * keyword, the incoming senders it applies to, the recipients it forwards to, when the profile is
 * active, and the save and notify switches. When active is one of three modes, chosen by three
 * mutually exclusive toggles, through ProfileActivity as in AddReplyProfile: a number of hours,
 * repeating weekdays within a time window, or a date range within a time window. The incoming
 * senders are staged in the "live contact" table (type 1) and the forward recipients in the second
 * one, livecontact1 (type 2); both are cleared when the screen opens and again when it is
 * destroyed, filled by the contact screens or the edit loader, and counted by a broadcast receiver.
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
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.data.ForwardDetail;
import com.weldenia.data.ReplyDetail;
import com.example.database.AutoSMSAdapter;
import com.rey.material.widget.Button;
import com.rey.material.widget.FloatingActionButton;
import com.rey.material.widget.Switch;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Activity whose listeners share ProfileActivity's date/time fields and the edit state below, so a
 * picker callback and the later save always see the same values.
 */
public class AddForwardProfile extends ProfileActivity {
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
				showDuration(objDetail.duarationType, objDetail.afterHours, objDetail.duration, objDetail.repeatdays, objDetail.startdate, objDetail.enddate);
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
			
			findViewById(R.id.btn_add).setOnClickListener(mClickListener);
			
			setDurationViews();
			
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
			String mReceipt = iterator.next();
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

				// The duration is read as AddReplyProfile reads it; ForwardDetail has the same
				// duration fields.
				ReplyDetail when = new ReplyDetail();
				if (!readDuration(when)) {
					return;
				}
				objForwardDetail.duarationType = when.duarationType;
				objForwardDetail.afterHours = when.afterHours;
				objForwardDetail.duration = when.duration;
				objForwardDetail.repeatdays = when.repeatdays;
				objForwardDetail.startdate = when.startdate;
				objForwardDetail.enddate = when.enddate;
				objForwardDetail.turnontext = when.turnontext;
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
