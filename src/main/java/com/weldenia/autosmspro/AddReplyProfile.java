/*
 * Builds the screen for creating or editing an auto-reply profile: the message to send, whether to
 * answer SMS and/or missed calls, when the profile is active, and who it applies to. When active
 * is one of three modes, chosen by three mutually exclusive toggles: a number of hours, repeating
 * weekdays within a time window, or a date range within a time window. The date and time pickers
 * write into shared int fields, and the save handler reads those fields to build a ReplyDetail
 * that it inserts or updates. Specific recipients are staged in a temporary "live contact" table,
 * which is cleared when the screen opens and again when it is destroyed, filled by the contact
 * screens or the edit loader, and counted by a broadcast receiver.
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
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.data.ReplyDetail;
import com.example.database.AutoSMSAdapter;
import com.rey.material.app.Dialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.FloatingActionButton;
import com.rey.material.widget.Spinner;
import com.rey.material.widget.Spinner.OnItemSelectedListener;
import com.rey.material.widget.Switch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Activity whose listeners share ProfileActivity's date/time fields, the template list and the edit
 * state below, so a picker callback and the later save always see the same values.
 */
public class AddReplyProfile extends ProfileActivity {
	ArrayList<String> mReplyTemplates;
	ArrayAdapter<String> adapter;
	/**
	 * logid is the id of the profile being edited and is only used when isUpdate is true, which is
	 * set when the activity was started with extras.
	 */
	int logid = 0;
	boolean isUpdate = false;
	/**
	 * name and number hold the comma-joined recipient names and numbers of an edited profile until
	 * LoadSpecificContactTask stages them; msg holds the last template picked from the long-click
	 * list.
	 */
	String name = "", number = "", msg = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.add_replyprofile);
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
			
			// Spinner positions 0, 1 and 2 map to stored filterType 1, 2 and 3 on save (position +
			// 1), and back again through setSelection(filterType - 1) when editing.
			String[] items = getResources().getStringArray(R.array.filter_entries);
			ArrayAdapter<String> adapterContact = new ArrayAdapter<String>(this, R.layout.row_spn, items);
			adapterContact.setDropDownViewResource(R.layout.row_spn_dropdown);
			((Spinner) findViewById(R.id.spin_filtertype)).setAdapter(adapterContact);
			
			// Opens the staged-recipient list; the extras tell ViewRecipientsActivity which caller
			// and list type it is serving.
			findViewById(R.id.btn_viewreceip).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(AddReplyProfile.this,ViewRecipientsActivity.class);
							intent.putExtra("type", 1).putExtra("activity_type", 2);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			
			// Opens the contact picker with the same extras, so chosen contacts land in the
			// live-contact table counted by mReceiver.
			findViewById(R.id.btn_contact).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent contact = new Intent(AddReplyProfile.this, ContactsFragmentActivity.class).putExtra("type", 1).putExtra("activity_type", 2);
							startActivity(contact);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			
			// The long-click template list always starts with three built-in messages from
			// resources.
			mReplyTemplates = new ArrayList<String>();
			mReplyTemplates.add(getResources().getString(R.string.text_replytemp1));
			mReplyTemplates.add(getResources().getString(R.string.text_replytemp2));
			mReplyTemplates.add(getResources().getString(R.string.text_replytemp3));
			
			// Appends the message of every saved reply profile, so earlier replies can be reused;
			// duplicates are kept as they are.
			AutoSMSAdapter objadAdapter = new AutoSMSAdapter(this);
			objadAdapter.open();
			Cursor cur = objadAdapter.getAllAutoReplyProfile();
			
			if (cur.moveToFirst()) {
				do {
					mReplyTemplates.add(cur.getString(cur.getColumnIndex("msg")));
				} while (cur.moveToNext());
			}
			cur.close();
			objadAdapter.close();
			
			// Shared with the long-click dialog; positions in this adapter match indexes in
			// mReplyTemplates.
			this.adapter = new ArrayAdapter<String>(this,R.layout.simple_row_spn,mReplyTemplates);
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
			
			((Spinner) findViewById(R.id.spin_filtertype)).setOnItemSelectedListener(new OnItemSelectedListener(){
					@Override
					public void onItemSelected(Spinner parent, View view,int position, long id) {
						// Recipient buttons only matter for position 2 (specific contacts), so
						// they are hidden for the first two filters.
						if (position == 0 || position == 1) {
							findViewById(R.id.btn_viewreceip).setVisibility(View.GONE);
							findViewById(R.id.btn_contact).setVisibility(View.GONE);
						} else if (position == 2) {
							findViewById(R.id.btn_viewreceip).setVisibility(View.VISIBLE);
							findViewById(R.id.btn_contact).setVisibility(View.VISIBLE);
						}
					}
				});
			
			// Clears staged recipients before anything else uses the table; this must happen
			// before LoadSpecificContactTask below inserts the edited profile's recipients, or
			// those would be wiped.
			AutoSMSAdapter objAdapter = new AutoSMSAdapter(this);
			objAdapter.open();
			objAdapter.resetLiveContact();
			objAdapter.close();
			
			// Any extras put the screen in edit mode. The three duration toggles already have
			// mChangeListener attached, so checking one here also switches the matching layout
			// sections on and unchecks the others.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				isUpdate = true;

				FloatingActionButton btnEdit = (FloatingActionButton) findViewById(R.id.btn_add);
				btnEdit.setIcon(getResources().getDrawable(R.drawable.ic_reschedule_white), false);

				// The profile to edit arrives as a ReplyDetail under the key "autoreply".
				ReplyDetail objDetail = (ReplyDetail) extras.get("autoreply");
				logid = objDetail.logid;
				showDuration(objDetail.duarationType, objDetail.afterHours, objDetail.duration, objDetail.repeatdays, objDetail.startdate, objDetail.enddate);
				// Flags are stored as 1 or 0; any other value leaves the switch in its layout
				// default.
				if (objDetail.isMSCall == 1) {
					((Switch) findViewById(R.id.chk_miscallresponse)).setChecked(true);
				}
				if (objDetail.isSMS == 1) {
					((Switch) findViewById(R.id.chk_smsresponse)).setChecked(true);
				}
				if (objDetail.isNotification == 1) {
					((Switch) findViewById(R.id.chk_notification)).setChecked(true);
				}
				if (objDetail.isSave == 1) {
					((Switch) findViewById(R.id.chk_save)).setChecked(true);
				}
				((EditText) findViewById(R.id.edit_profilename)).setText(objDetail.pname);
				((EditText) findViewById(R.id.text_msgdialog)).setText(objDetail.messge);
				
				// filterType 3 is the specific-contacts filter, the only one that carries a
				// recipient list.
				if(objDetail.filterType ==3){
					findViewById(R.id.btn_viewreceip).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_contact).setVisibility(View.VISIBLE);
					
					// specificContact holds comma-joined names, the U+FFFD character, then
					// comma-joined numbers, as built by the save handler; either side may be
					// empty, which the limit -1 keeps as an empty string.
					name = objDetail.specificContact.split("\ufffd", -1)[0];
					number = objDetail.specificContact.split("\ufffd", -1)[1];
					// Staging runs on the thread pool so the database inserts stay off the UI
					// thread while a progress dialog shows; a profile saved with no recipients
					// has none to stage.
					if (!(name + number).isEmpty()) new LoadSpecificContactTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					((Spinner) findViewById(R.id.spin_filtertype)).setSelection(objDetail.filterType -1);
				}else if(objDetail.filterType == 1 || objDetail.filterType == 2){
					findViewById(R.id.btn_contact).setVisibility(View.GONE);
					findViewById(R.id.btn_viewreceip).setVisibility(View.GONE);
				}
				((Spinner) findViewById(R.id.spin_filtertype)).setSelection(objDetail.filterType - 1);
			}
			
			((EditText) findViewById(R.id.text_msgdialog)).setOnLongClickListener(mLongClickListener);
			// mClickListener only acts on btn_add; the four date/time views are given their own
			// listeners by setDurationViews below, which replace these.
			findViewById(R.id.text_selectsdate).setOnClickListener(mClickListener);
			findViewById(R.id.text_selectedate).setOnClickListener(mClickListener);
			findViewById(R.id.text_selectstime).setOnClickListener(mClickListener);
			findViewById(R.id.text_selectetime).setOnClickListener(mClickListener);
			findViewById(R.id.btn_add).setOnClickListener(mClickListener);
			((RadioButton) findViewById(R.id.rd_allday)).setOnCheckedChangeListener(mChangeListener);
			((RadioButton) findViewById(R.id.rd_timeduation)).setOnCheckedChangeListener(mChangeListener);
			
			setDurationViews();
			
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		// Clears the staged recipients so a later instance of this screen starts with an empty
		// table.
		super.onDestroy();
		try {
			
			AutoSMSAdapter objAdapter = new AutoSMSAdapter(this);
			objAdapter.open();
			objAdapter.resetLiveContact();
			objAdapter.close();
			
			// Drops references to the calendar, receiver, adapter and template list; onStart and
			// the listeners check none of these again afterwards.
			c = null;
			mReceiver = null;
			adapter = null;
			mReplyTemplates = null;
		} catch (Exception ce) {
			ce.printStackTrace();
		}
	}

	/**
	 * Stages one live-contact row per name, pairing names and numbers by index, so numbers must
	 * have at least as many comma-separated parts as names; otherwise the index throws, the catch
	 * stops the loop, and only the rows already inserted remain.
	 */
	public void setEditMessage(String names,String numbers) {
		try {
			String[] tempName = names.split(",");
			String[] tempNumber = numbers.split(",");
			AutoSMSAdapter objadAdapter = new AutoSMSAdapter(this);
			objadAdapter.open();
			for (int i = 0; i < tempName.length; i++) {
				// Each row is "name#number#-#-", four '#' parts, which is the shape the save
				// handler requires when it reads the rows back.
				objadAdapter.insertLiveContact(tempName[i] + "#"+ tempNumber[i] + "#" + "-" + "#-");
			}
			objadAdapter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by ViewContact (its type 4): the recipients it left in "msgrecept", joined by U+FFFD,
	 * are added to the staged specific contacts.
	 */
	public static void SetReceipt(Context context) {
		try {
			String tempSet = PreferenceManager.getDefaultSharedPreferences(context).getString("msgrecept", null);
			if (tempSet != null) {
				AutoSMSAdapter objadAdapter = new AutoSMSAdapter(context);
				objadAdapter.open();
				for (String receipt : tempSet.split("\uFFFD")) {
					objadAdapter.insertLiveContact(receipt);
				}
				objadAdapter.close();
				context.sendBroadcast(new Intent("reply_contact_changed"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by ViewReceipt (its type 4) with the recipients left after editing; they replace the
	 * staged specific contacts.
	 */
	public static void SetReceiptFromViewReceipt(Context context, HashSet<String> hs) {
		try {
			AutoSMSAdapter objadAdapter = new AutoSMSAdapter(context);
			objadAdapter.open();
			objadAdapter.resetLiveContact();
			for (String receipt : hs) {
				objadAdapter.insertLiveContact(receipt);
			}
			objadAdapter.close();
			context.sendBroadcast(new Intent("reply_contact_changed"));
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
				// Sends the broadcast right after registering so the recipient count on the button
				// is refreshed each time the screen returns, e.g. after the contact picker closes.
				this.registerReceiver(mReceiver, new IntentFilter("reply_contact_changed"));
				sendBroadcast(new Intent("reply_contact_changed"));
			}
		} catch (Exception ce) {ce.printStackTrace();}
	}
	
	/**
	 * Loads an edited profile's recipients into the live-contact table while a progress dialog
	 * shows; it reads the name and number fields set in onCreate.
	 */
	private class LoadSpecificContactTask extends AsyncTask<Void, Void, BasicResponse> {
		private ProgressDialog dialog = new ProgressDialog(AddReplyProfile.this);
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
				setEditMessage(name, number);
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
					Toast.makeText(AddReplyProfile.this.getBaseContext(), "Error: " + result.getDescription(), Toast.LENGTH_LONG).show();
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// ================================================== Listener

	private OnLongClickListener mLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// The long-click dialog lists the templates through the shared adapter; picking one
			// closes it and replaces the message text.
			final Dialog pd = new Dialog(AddReplyProfile.this);
			pd.setContentView(R.layout.replysms_layout);
			((ListView) pd.findViewById(R.id.lst_templates)).setAdapter(adapter);
			((ListView) pd.findViewById(R.id.lst_templates)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							pd.dismiss();
							// The position indexes mReplyTemplates directly, which holds because
							// the adapter was built on that same list.
							msg = mReplyTemplates.get(position);
							((EditText) findViewById(R.id.text_msgdialog)).setText(msg);
						}
					});
			pd.show();
			// Returning false leaves the long click unconsumed, so the field's own long-press
			// handling still runs after the dialog opens.
			return false;
		}

	};

	private OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Save handler: validates the form top to bottom and returns at the first failure, so
			// nothing is written unless every check passes.
			if (v == findViewById(R.id.btn_add)) {
				ReplyDetail objReplyDetail = new ReplyDetail();
				
				// Name and message must be non-blank after trimming; the trimmed text is what gets
				// stored.
				if (((EditText) findViewById(R.id.edit_profilename)).getText().toString().trim().length() == 0) {
					((EditText) findViewById(R.id.edit_profilename)).requestFocus();
					((EditText) findViewById(R.id.edit_profilename)).setError(getResources().getString(R.string.alert_cantnull));
					return;
				}
				objReplyDetail.pname = ((EditText) findViewById(R.id.edit_profilename)).getText().toString().trim();

				if (((EditText) findViewById(R.id.text_msgdialog)).getText().toString().trim().length() == 0) {
					((EditText) findViewById(R.id.text_msgdialog)).requestFocus();
					((EditText) findViewById(R.id.text_msgdialog)).setError(getResources().getString(R.string.alert_cantnull));
					return;
				}
				objReplyDetail.messge = ((EditText) findViewById(R.id.text_msgdialog)).getText().toString().trim();

				// At least one of SMS reply or missed-call reply must be on; each is then stored
				// as 1 or 0.
				if (((Switch) findViewById(R.id.chk_smsresponse)).isChecked() || ((Switch) findViewById(R.id.chk_miscallresponse)).isChecked()) {
					if (((Switch) findViewById(R.id.chk_smsresponse)).isChecked()) {
						objReplyDetail.isSMS = 1;
					} else {objReplyDetail.isSMS = 0;}
					if (((Switch) findViewById(R.id.chk_miscallresponse)).isChecked()) {
						objReplyDetail.isMSCall = 1;
					} else {objReplyDetail.isMSCall = 0;}
				} else {
					Toast.makeText(AddReplyProfile.this,getResources().getString(R.string.text_alert_select_responsetype), Toast.LENGTH_LONG).show();
					return;
				}
				if (!readDuration(objReplyDetail)) {
					return;
				}
				// Only position 2 (specific contacts) gathers recipients from the live-contact
				// table.
				int position = ((Spinner) findViewById(R.id.spin_filtertype)).getSelectedItemPosition();
				if (position == 2) {
					AutoSMSAdapter mAutoSMSAdapter = new AutoSMSAdapter(AddReplyProfile.this);
					mAutoSMSAdapter.open();
					// A HashSet drops duplicate staged rows, so a contact picked twice is stored
					// once.
					HashSet<String> mReceiptList = new HashSet<String>();
					Cursor c = mAutoSMSAdapter.getLiveContact();
					if (c != null && c.moveToFirst()) {
						do {
							mReceiptList.add(c.getString(c.getColumnIndex("recptdetail")));
						} while (c.moveToNext());
					}
					c.close();
					mAutoSMSAdapter.close();
					
					if(mReceiptList.size()==0){
						Toast.makeText(AddReplyProfile.this,getResources().getString(R.string.text_addspecific),Toast.LENGTH_LONG).show();
						return;
					}
					
					Iterator<String> iterator = mReceiptList.iterator();
					String mContact = "";
					String[] temp;
					String mReceiptText = "";
					while (iterator.hasNext()) {
						String mReceipt = iterator.next();
						// Only rows that split into exactly four '#' parts are used; names and
						// numbers are appended in the same pass, so the two lists keep the same
						// order.
						temp = mReceipt.split("#");
						if (temp.length == 4) {
							if (!temp[0].equals(null)) {mReceiptText += temp[0] + ",";}
							if (!temp[1].equals(null)) {mContact += temp[1] + ",";}
						}
					}
					// Removes the trailing comma left by the loop; an empty list has no comma and
					// stays empty.
					if (mContact.contains(",")) {
						mContact = mContact.substring(0, mContact.length() - 1);
					}
					if (mReceiptText.contains(",")) {
						mReceiptText = mReceiptText.substring(0,
								mReceiptText.length() - 1);
					}
					// Builds the names, U+FFFD, numbers string that onCreate splits when the
					// profile is edited later.
					objReplyDetail.specificContact = mReceiptText + "\uFFFD" + mContact;
				} else {
					objReplyDetail.specificContact = "-";
				}
				if (((Switch) findViewById(R.id.chk_save)).isChecked()) {
					objReplyDetail.isSave = 1;
				} else {
					objReplyDetail.isSave = 0;
				}
				if (((Switch) findViewById(R.id.chk_notification)).isChecked()) {
					objReplyDetail.isNotification = 1;
				} else {
					objReplyDetail.isNotification = 0;
				}
				// Converts the zero-based spinner position to the stored filterType 1 to 3.
				objReplyDetail.filterType = position + 1;
				AutoSMSAdapter objAdapter = new AutoSMSAdapter(AddReplyProfile.this);
				objAdapter.open();
				// A new profile is inserted; in edit mode the original logid is copied in so the
				// existing row is updated instead.
				if (!isUpdate) {
					objAdapter.insertReplyProfile(objReplyDetail);
				} else {
					objReplyDetail.logid = logid;
					objAdapter.updateReplyProfile(objReplyDetail);
				}
				objAdapter.close();
				// Closes the screen, then broadcasts "autoreply_changed" so profile lists
				// elsewhere can reload.
				AddReplyProfile.this.finish();
				sendBroadcast(new Intent("autoreply_changed"));
			}
		}
	};
	
	
	
	/**
	 * Refreshes the recipient button label with the current number of staged rows whenever
	 * "reply_contact_changed" arrives.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("reply_contact_changed")) {
				try {
					AutoSMSAdapter objadAdapter = new AutoSMSAdapter(AddReplyProfile.this);
					objadAdapter.open();
					// The count is read fresh each time, so it reflects rows added by the contact
					// screens or by LoadSpecificContactTask.
					int sepecificRecipientLength = objadAdapter.getLiveContantCount();
					objadAdapter.close();
					((Button) findViewById(R.id.btn_viewreceip)).setText(AutoSMSPro.getContext().getString(R.string.btn_viewspecific).toUpperCase()+ " (" + sepecificRecipientLength + ")");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
}
