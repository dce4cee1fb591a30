/*
 * Lets the user pick SMS recipients from the device's phone contacts and contact groups, then
 * hands the choice back to the screen that opened it. LoadContactTask reads every phone row and
 * every group on a worker thread. Its onPostExecute builds two tabs whose change listener swaps in
 * a ContactAdapter or a GroupAdapter, and the checkboxes in both adapters write selection flags
 * straight into shared Contact objects. The Add button runs GetNumberList, through AddContactTask
 * or a delayed TimerTask, to turn selected contacts and the members of selected groups into
 * "name#number#email#birthday" strings. Those strings are joined into the "msgrecept" default
 * preference, and the screen chosen by the "type" extra is told to read them before this activity
 * finishes.
 */
package com.weldenia.autosmspro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.Contact;
import com.weldenia.data.PreferenceSetting;
import com.example.database.AutoSMSAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Two-tab picker: tab 0 lists one row per phone number and tab 1 lists group titles. tabFlag
 * decides which of them the search box and the phone-type dialog act on.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ViewContact extends TabActivity {

	/**
	 * Filled on the LoadContactTask worker thread and read on the UI thread. It holds one Contact
	 * per phone row, so a person with two numbers appears twice. Its iterators walk a snapshot of
	 * the list.
	 */
	private CopyOnWriteArrayList<Contact> ContactList;
	/**
	 * Group titles wrapped as Contact objects. It starts empty and is replaced by FillGroupList
	 * only when the device has at least one group.
	 */
	private List<Contact> GroupList;
	ArrayAdapter<Contact> adapter;
	private ProgressDialog addContactDialog;
	Handler myHandler;
	int i = 0;
	/**
	 * The current, possibly filtered, rows that ContactAdapter.getView indexes by position. The
	 * adapter constructor sets it, and each filter result replaces it.
	 */
	private ArrayList<Contact> fitems;
	/**
	 * Recipient strings in the form name#number#email#birthday. Being a set, it keeps identical
	 * strings once, for example one number reached both directly and through a group.
	 */
	HashSet<String> mReceipList;
	
	Typeface robotobold,robotoregular;
	AddContactTask objAddContactTask;
	LoadContactTask objLoadTask;
	/**
	 * 0 while the contacts tab is shown and 1 for the groups tab. Typing in the search box filters
	 * only when it is 0.
	 */
	int tabFlag = 0;
	HashSet<String> hasSet = null;
	String numberInfo = "";
	/**
	 * _options and _selections are parallel arrays. Index 0 is mobile, 1 home, 2 work, 3 main and
	 * 4 other, the order GetNumberList relies on when it tests _selections.
	 */
	String[] _options;
    protected boolean[] _selections;
	
    /**
     * Chooses which screen receives the recipients: 0 to 4, read from the launching intent's
     * "type" extra. For any other value the activity only finishes.
     */
    int type = 0;
    /**
     * 1 makes ContactFilter match names that contain the text, and 2 matches names that start with
     * it. The search box and the side index set it before each filter call.
     */
    int searchType = 1;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.contact);

			_options = new String[]{getResources().getString(R.string.text_mobile), getResources().getString(R.string.text_home),getResources().getString(R.string.text_work),getResources().getString(R.string.text_main),getResources().getString(R.string.text_other)};
			findViewById(R.id.btn_selecttype).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Dialog id 0 is built once by onCreateDialog and reused on later calls.
					showDialog(0);
				}
			});
			
			// The dialog and GetNumberList index both arrays together, so the lengths must match.
			// All entries start false, so at first no phone type is chosen.
			_selections=new boolean[_options.length];
			
			PreferenceSetting sharedPreferences = PreferenceSetting.getInstance(getApplicationContext());
			if (sharedPreferences.getTheme() == 2) {
				findViewById(R.id.mainlayout).setBackgroundColor(getResources().getColor(R.color.darkbackgroundcolor));
				((EditText)findViewById(R.id.editsearchtext)).setBackgroundDrawable(getResources().getDrawable(R.drawable.darktextbackgroundshape));
				((EditText)findViewById(R.id.editsearchtext)).setTextColor(getResources().getColor(R.color.theme_white));
				((Button)findViewById(R.id.btn_selecttype)).setTextColor(getResources().getColor(R.color.theme_white));
				((Button)findViewById(R.id.btn_selecttype)).setBackgroundDrawable(getResources().getDrawable(R.drawable.darktextbackgroundshape));
				
			}

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// Without extras, type stays 0.
				type = extras.getInt("type");
			}

			mReceipList = new HashSet<String>();
			ContactList = new CopyOnWriteArrayList<Contact>();
			GroupList = new LinkedList<Contact>();

			findViewById(R.id.btnAdd).setOnClickListener(mOnClickListener);
			findViewById(R.id.btnCancel).setOnClickListener(mOnClickListener);

			robotobold = Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");
			robotoregular = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");

			((Button) findViewById(R.id.btnAdd)).setTypeface(robotobold);
			((Button) findViewById(R.id.btnCancel)).setTypeface(robotobold);

			((EditText) findViewById(R.id.editsearchtext)).addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						// The search box is hidden on the groups tab, and this check keeps stray
						// text changes from refiltering the contacts list then.
						if(tabFlag == 0){
							searchType = 1;
							((Filterable) ((ListView) findViewById(R.id.contact_list)).getAdapter()).getFilter().filter(s);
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

			objLoadTask = new LoadContactTask();
			// Contacts and groups are read off the UI thread. The tabs are built only once this
			// task finishes.
			objLoadTask.execute();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads every phone row, sorted by display name, into ContactList, then builds the letter side
	 * index from the first letters of the names. It runs on the LoadContactTask worker thread, so
	 * the side index adapter is installed through runOnUiThread. Any exception, such as substring
	 * on a name of length zero, is printed and ends the method early. ContactList then keeps what
	 * was read so far, and no side index is set.
	 */
	public void FillUpList() {
		try {
			ContentResolver contentResolver = this.getContentResolver();
			Cursor c = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
			new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.
					CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE },
					null, null,ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " asc");
			if (c.moveToFirst()) {
				do {

					// Arguments follow the projection: column 1 display name, column 2 number with
					// dashes removed, column 0 contact id and column 3 phone type.
					Contact contact = new Contact(c.getString(1), c.getString(2).replace("-",""),c.getInt(0),c.getInt(3));
					ContactList.add(contact);
				} while (c.moveToNext());
			}
			c.close();
			
			HashSet<String> lstPlacedData=new HashSet<String>();
	    	for(int i=0; i< ContactList.size(); i++)
	    	{	    		
	    		// Takes the upper-cased first letter of each name into a set, so each letter
	    		// appears once. For the names Bob, bill and Ann the set holds A and B.
	    		lstPlacedData.add(ContactList.get(i).getName().toUpperCase(Locale.getDefault()).substring(0,1));	    		
	    	}
	    	
	    	final ArrayList<String> lstalpha = new ArrayList<String>(lstPlacedData);
	    	Collections.sort(lstalpha);
	    	// All is inserted after sorting so it stays at position 0, which the click handler
	    	// treats as clearing the filter.
	    	lstalpha.add(0,"All");
	    	
	    	
	    	this.runOnUiThread(new Runnable() {  
	    		@Override  
	    		public void run() {  
	    			ArrayAdapter<String> alphabaticalListAdapter = new ArrayAdapter<String>(ViewContact.this,
	    			android.R.layout.simple_list_item_1, lstalpha);
	    			((ListView)findViewById(R.id.sideIndex)).setAdapter(alphabaticalListAdapter);
	    			((ListView)findViewById(R.id.sideIndex)).setOnItemClickListener(new OnItemClickListener() {

	    				@Override
	    				public void onItemClick(AdapterView<?> parent,
	    				View view, int postion, long id) {
	    					
	    					if(postion != 0){
		    					// A letter switches the filter to prefix mode. ContactFilter
		    					// lower-cases both the name and the text, so B matches both bill
		    					// and Bob.
		    					searchType = 2;
		    					((Filterable) ((ListView) findViewById(R.id.contact_list)).getAdapter()).getFilter().filter(lstalpha.get(postion));
	    					}else{
	    						searchType = 1;
		    					((Filterable) ((ListView) findViewById(R.id.contact_list)).getAdapter()).getFilter().filter("");
	    					}
	    				}
	    			});
	    		}  
	    	});  
	    	
	    	
		} catch (Exception e1) {

			e1.printStackTrace();
		}
	}

	/**
	 * Rebuilds the local account table from the device's groups and fills GroupList with one entry
	 * per distinct title. The table keeps every group id under its title, so GetNumberList can
	 * later expand one title into all the ids that share it.
	 */
	public void FillGroupList() {
		try {

			ContentResolver cr = getContentResolver();

			Cursor groupCur = cr.query(ContactsContract.Groups.CONTENT_URI,null, null, null, null);

			AutoSMSAdapter objAutoSMSAdapter = new AutoSMSAdapter(this);
			objAutoSMSAdapter.open();
			Contact contact;

			hasSet = new HashSet<String>();
			// Old rows are removed first so the table holds only the groups present now.
			objAutoSMSAdapter.removeAllAccountEntries();
			
			if (groupCur.getCount() > 0) {

				while (groupCur.moveToNext()) {
					
					// Two groups in different accounts with the same title collapse into one set
					// entry, while the insert below still stores both ids.
					hasSet.add(groupCur.getString(groupCur.getColumnIndex(ContactsContract.Groups.TITLE)));
					
					objAutoSMSAdapter.insertAccountEntry(groupCur.getInt(groupCur.getColumnIndex(ContactsContract.Groups._ID)),groupCur.getString(groupCur.getColumnIndex(ContactsContract.Groups.TITLE)));
					
				}
				
				Iterator ite = hasSet.iterator();
				// The list is built from a HashSet, so the groups are not sorted by title.
				GroupList=new LinkedList<Contact>();

				while (ite.hasNext()) {

					// Groups reuse Contact, with the title as the name and "0" as the number.
					// Their real numbers are looked up in GetNumberList.
					contact = new Contact(ite.next().toString(),"0");
					GroupList.add(contact);
				}
			}

			groupCur.close();
			
			objAutoSMSAdapter.close();


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the letter index, which only filters the contacts list, and shows the groups through a
	 * fresh adapter. Ticks survive the switch because they are stored in each Contact.
	 */
	public void SetGroup() {
		try {
			((ListView) findViewById(R.id.sideIndex)).setVisibility(View.GONE);
			((ListView) findViewById(R.id.group_list)).setAdapter(new GroupAdapter(ViewContact.this, GroupList));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new ContactAdapter from the full ContactList on every switch to the contacts tab.
	 * This resets fitems and drops any filter, and each row's tick is restored from its Contact's
	 * selected flag.
	 */
	public void SetContact() {
		try {

			adapter = new ContactAdapter(ViewContact.this, ContactList);
			((ListView) findViewById(R.id.sideIndex)).setVisibility(View.VISIBLE);
			((ListView) findViewById(R.id.contact_list)).setAdapter(adapter);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	

	/**
	 * Fills mReceipList from the current selection. Each selected contact row adds one entry for
	 * its own number, and each selected group adds an entry for every member phone whose type is
	 * ticked in _selections. Email and birthday are queried per contact, with "-" when none is
	 * found. Both callers run it off the UI thread, and it catches nothing, so query or database
	 * failures reach the caller.
	 */
	public void GetNumberList() {

		Iterator<Contact> ite = ContactList.iterator();
		String birthday,email ;
		
		while (ite.hasNext()) {
			
			Contact contact = ite.next();
			if (contact.isSelected()) {
				email = "-";
				birthday ="-";
				Cursor emailCur = getContentResolver().query(
						ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
						new String[] { String.valueOf(contact.contactid) }, null);
				// When a contact has several emails, the last row read wins.
				while (emailCur.moveToNext()) {
					email = emailCur
							.getString(emailCur
									.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				}
				emailCur.close();
				
				ContentResolver bd = getContentResolver();
				// Reads the birthday event rows for this contact; as with email, the last
				// START_DATE row is kept.
				Cursor bdc = bd.query(ContactsContract.Data.CONTENT_URI,new String[]{ContactsContract.CommonDataKinds.Event.START_DATE},
						ContactsContract.Data.CONTACT_ID + " = " + String.valueOf(contact.contactid)+ " AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = " + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, null,ContactsContract.Contacts.DISPLAY_NAME);
				if(bdc.getCount()>0){
					while (bdc.moveToNext()) {

						birthday = bdc.getString(0);
					}

				}
				bdc.close();
				
				// Two selected numbers of one person give two entries that differ only in the
				// number field.
				mReceipList.add(contact.getName() + "#" + contact.getNumber()+ "#" + email + "#" + birthday);

			}
		}
		
		ite = GroupList.iterator();
		AutoSMSAdapter objAdapter = new AutoSMSAdapter(ViewContact.this);
		objAdapter.open();
		
		while (ite.hasNext()) {
			Contact group = ite.next();
			if (group.isSelected()) {
				
				String groupid = group.getName() + ": ";
							
				// The returned string is placed inside an SQL IN clause, so it has to be a
				// comma-separated id list. An empty string skips the group.
				String ids = objAdapter.getAccountIdList(group.getName());
				
				if(ids.length() > 0){
				
					String where = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID +" in (" + ids + ") AND " + ContactsContract.Data.MIMETYPE + "='" +ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
					
					// Projection columns are 0 contact id, 1 display name and 2 raw contact id,
					// with rows sorted by display name.
					Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID,ContactsContract.Contacts.DISPLAY_NAME ,ContactsContract.Data.RAW_CONTACT_ID},where,null,ContactsContract.Contacts.DISPLAY_NAME+ " COLLATE LOCALIZED ASC");
					int phoneType = 0;
					int recipientType = 0;
					int contactId ,newcontactId =0,newGroupContactId = 0;
					ContentResolver cr = getContentResolver();
					String ph;
					if (cursor.moveToFirst()) {
						
						do {
							contactId = cursor.getInt(0);
							// A row is handled only when its contact id differs from the last
							// handled contact and its raw contact id differs from
							// newGroupContactId. So consecutive membership rows of one contact are
							// processed once: a contact 5 that sits in two same-titled groups
							// gives two rows with id 5, and the second is skipped.
							if(newcontactId != contactId && newGroupContactId != cursor.getInt(2)){
								newcontactId = contactId;
								// newGroupContactId holds the contact id unless the raw-id
								// fallback below overwrites it.
								newGroupContactId = contactId;
								Cursor phones = cr.query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.TYPE,ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = "+contactId, null, null);
								// When no phone rows match the aggregate contact id, the lookup is
								// retried on the raw contact id column with the raw contact id from
								// column 2. The email and birthday queries below keep the contact id.
								if(phones.getCount() == 0){
									newGroupContactId = cursor.getInt(2);
									phones = cr.query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.TYPE,ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID+" = "+newGroupContactId, null, null);
								}
								
								email = "-";
								birthday ="-";
								Cursor emailCur = getContentResolver().query(
										ContactsContract.CommonDataKinds.Email.CONTENT_URI,
										new String[] { ContactsContract.CommonDataKinds.Email.DATA },
										ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
										new String[] { String.valueOf(contactId) }, null);
								while (emailCur.moveToNext()) {
									email = emailCur
											.getString(emailCur
													.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
								}
								emailCur.close();
								
								ContentResolver bd = getContentResolver();
								Cursor bdc = bd.query(ContactsContract.Data.CONTENT_URI,new String[]{ContactsContract.CommonDataKinds.Event.START_DATE},
										ContactsContract.Data.CONTACT_ID + " = " + contactId+ " AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = " + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, null,ContactsContract.Contacts.DISPLAY_NAME);
								if(bdc.getCount()>0){
									while (bdc.moveToNext()) {
					
										birthday = bdc.getString(0);
									}
					
								}
								bdc.close();
								
								while (phones.moveToNext()) {
									
									phoneType = phones.getInt(0);
									
									
									ph = phones.getString(1).replace("-", "");
									
									
									// Maps the platform phone type to an internal code. Any type
									// outside these five gives 0, and such a number is never
									// added.
									switch (phoneType) {
										case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
											recipientType = 2;
											break;
										case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
											recipientType = 1;
											break;
										case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
											recipientType = 3;
											break;
										case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
											recipientType = 12;
											break;
										case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
											recipientType = 7;
											break;
										default:
											recipientType = 0;
											break;
									}
		
									// Each code tests the _selections slot of its _options entry:
									// mobile 0, home 1, work 2, main 3, other 4. A work number
									// gets code 3 and is added only when _selections[2] is true.
									switch(recipientType)
									{
										case 1:
											if(_selections[1]){
												mReceipList.add(cursor.getString(1) + "#" + ph + "#" + email + "#" + birthday);
											}
											break;
										case 2:
											if(_selections[0]){
												mReceipList.add(cursor.getString(1) + "#" + ph + "#" + email + "#" + birthday);
											}
											break;
										case 3:
											if(_selections[2]){
												mReceipList.add(cursor.getString(1) + "#" + ph + "#" + email + "#" + birthday);
											}
											break;
										case 12:
											if(_selections[3]){
												mReceipList.add(cursor.getString(1) + "#" + ph + "#" + email + "#" + birthday);
											}
											break;
										case 7:
											if(_selections[4]){
												mReceipList.add(cursor.getString(1) + "#" + ph + "#" + email + "#" + birthday);
											}
											break;
									}
								}
								
								phones.close();
							}
							
						} while (cursor.moveToNext());
		
						cursor.close();
					}
				}
			}

		}
		
		objAdapter.close();
	}
	

	/**
	 * Builds the phone-type chooser for dialog id 0. Because _selections is passed as the checked
	 * array, the builder writes each tick into it, and GetNumberList reads the user's choice
	 * directly from that array.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
	    return new AlertDialog.Builder(this)
	    .setTitle(getResources().getString(R.string.text_select_phonetype))
	    .setMultiChoiceItems(_options, _selections, new DialogSelectionClickHandler())
	    .setPositiveButton(getResources().getString(android.R.string.yes), new DialogButtonClickHandler())
	    .create();
	}


	/**
	 * One handler serves both Add and Cancel; it tells them apart by comparing the clicked view
	 * with each button.
	 */
	public OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v == findViewById(R.id.btnAdd)) {
				
				boolean isGroupSelected = false;
				boolean numberTypeSelected = false;
				// Selecting any group requires at least one phone type, because GetNumberList adds
				// group members only for ticked types. Without one a toast is shown and nothing is
				// added.
				for (Contact c : GroupList) {
					if(c.isSelected())
						isGroupSelected=true;
				}
				
				if(isGroupSelected){
					int i = 0;
			
					for (i=0;i<_selections.length;i++) {						
						if(_selections[i])
							numberTypeSelected = true;
					}
				
					if(!numberTypeSelected) {
						Toast.makeText(ViewContact.this, getResources().getString(R.string.text_group_alert), Toast.LENGTH_LONG).show();
						return;
					}
				}

				// If there is search text, it is cleared, which refilters the contacts list
				// through the text watcher while tabFlag is 0. The recipient work then runs 1000
				// ms later on a Timer thread behind a progress dialog. With no search text,
				// AddContactTask runs it at once.
				if (((EditText) findViewById(R.id.editsearchtext)).getText().length() > 0) {
					
					((EditText) findViewById(R.id.editsearchtext)).setText("");
					addContactDialog = new ProgressDialog(ViewContact.this);
					addContactDialog.setMessage(getString(R.string.text_pleasewait));
					addContactDialog.show();
					
					Timer mTimer = new Timer();
			        mTimer.schedule(new PerformAddRecipientTask(), 1000);
				}else{
					objAddContactTask = new AddContactTask();
					objAddContactTask.execute();
				}
			}

			if (v == findViewById(R.id.btnCancel)) {
				finish();
			}

		}
	};
	
	/**
	 * Timer-thread counterpart of AddContactTask: it gathers recipients, stores them and notifies
	 * the calling screen. Toasts and finish are posted with runOnUiThread. It relies on
	 * addContactDialog having been created and shown by the click handler.
	 */
	public class PerformAddRecipientTask extends TimerTask {
		@Override
		public void run() {

			 try{
			 GetNumberList();
			 }catch(Exception ce) {
					ce.printStackTrace();
					runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
					    	Toast.makeText(ViewContact.this, R.string.text_error,Toast.LENGTH_LONG).show();
					    	addContactDialog.dismiss();
							addContactDialog = null;
			             }
					});  								
			 }

			 try{
						
				 // With no recipients nothing is stored, and a toast asks for at least one.
				 if (mReceipList.size() > 0) {
						SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ViewContact.this);
						SharedPreferences.Editor editor = mSharedPreferences.edit();

						Iterator<String> ite = mReceipList.iterator();
						String mReceiptDetail = "";
						
						while (ite.hasNext()) {

							// Entries are joined with a one-character separator after each. The
							// substring below drops the trailing separator, so entries A and B
							// become A, separator, B.
							mReceiptDetail += ite.next() + "\ufffd";
						}
						editor.putString("msgrecept",mReceiptDetail.substring(0, mReceiptDetail.length() - 1));
						editor.commit();
						
						addContactDialog.dismiss();
						addContactDialog = null;
						
						runOnUiThread(new Runnable() {
					            @Override
					            public void run() {
					        		// type picks the screen whose static setter reads the stored
					        		// recipients: 0 ComposeSingleSMS, 1 RescheduleSMS, 2 and 3 the
					        		// incoming and forward setters of AddForwardProfile, and 4
					        		// AddReplyProfile.
					        		if(type == 0)
					        			ComposeSingleSMS.SetReceipt(ViewContact.this);
					        		else if(type == 1)
					        			RescheduleSMS.SetReceipt(ViewContact.this);
					        		else if(type == 2)
					        			AddForwardProfile.SetIncomingReceipt(ViewContact.this);
					        		else if(type == 3)
					        			AddForwardProfile.SetForwardReceipt(ViewContact.this);
					        		else if(type == 4)
					        			AddReplyProfile.SetReceipt(ViewContact.this);

					        		finish();
					             }
						});  								
				} else {
						runOnUiThread(new Runnable() {
				            @Override
				            public void run() {
				        		Toast.makeText(ViewContact.this,R.string.text_atleastone_recipient,Toast.LENGTH_LONG).show();
				             }
						});
												
				}
			 }catch(Exception ce) {
					// The dialog may already be null if the first catch dismissed it.
					if(addContactDialog != null){
						addContactDialog.dismiss();
						addContactDialog = null;
					}
					ce.printStackTrace();								
			 }
		}
	}

	
	/**
	 * Runs GetNumberList on a worker thread behind a progress dialog. It reports code 1 on success
	 * and 0 when GetNumberList throws. onPostExecute already runs on the UI thread, so its
	 * runOnUiThread calls run their bodies immediately.
	 */
	private class AddContactTask extends AsyncTask<Void, Void, BasicResponse> {

		private ProgressDialog dialog = new ProgressDialog(ViewContact.this);

		@Override
		protected void onPreExecute() {

			try {
				dialog.setMessage(getResources().getString(R.string.text_pleasewait));
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected BasicResponse doInBackground(Void... params) {

			BasicResponse bResp = new BasicResponse();

			try {
				GetNumberList();
				bResp.setCode(1);
			} catch (Exception e) {
				bResp.setCode(0);
				e.printStackTrace();
			}

			return bResp;
		}

		@Override
		protected void onPostExecute(final BasicResponse result) {

			try {
				if (dialog != null)
					dialog.dismiss();

				// Storing, routing by type and finishing follow the same steps as
				// PerformAddRecipientTask.
				if (result.getCode() == 1) {

					if (mReceipList.size() > 0) {
						SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ViewContact.this);
						SharedPreferences.Editor editor = mSharedPreferences.edit();

						Iterator<String> ite = mReceipList.iterator();
						String mReceiptDetail = "";
						
						while (ite.hasNext()) {

							mReceiptDetail += ite.next() + "\ufffd";
						}
						editor.putString("msgrecept",mReceiptDetail.substring(0, mReceiptDetail.length() - 1));
						editor.commit();
						
						runOnUiThread(new Runnable() {
					          @Override
					          public void run() {
					        	if(type == 0)
					        		ComposeSingleSMS.SetReceipt(ViewContact.this);
								else if(type == 1)
									RescheduleSMS.SetReceipt(ViewContact.this);
								else if(type == 2)
									AddForwardProfile.SetIncomingReceipt(ViewContact.this);
								else if(type == 3)
									AddForwardProfile.SetForwardReceipt(ViewContact.this);
								else if(type == 4)
									AddReplyProfile.SetReceipt(ViewContact.this);
								
								finish();
					          }
						});  								
					} else {
								
								runOnUiThread
								(new Runnable() {
					          @Override
					          public void run() {
					              Toast.makeText(
													ViewContact.this,
													getResources().getString(R.string.text_atleastone_recipient),
													Toast.LENGTH_LONG).show();
					          }
					});

						
					}

				}

				if (result.getCode() == 0) {
					Toast.makeText(getBaseContext(),getResources().getString(R.string.text_error),Toast.LENGTH_LONG).show();

				}
				objAddContactTask = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads contacts and groups on a worker thread, then builds the two tabs on the UI thread.
	 * FillUpList and FillGroupList catch their own exceptions, so a failure inside them still
	 * yields code 1, and the tabs show whatever was loaded.
	 */
	private class LoadContactTask extends AsyncTask<Void, Void, BasicResponse> {

		private ProgressDialog dialog = new ProgressDialog(ViewContact.this);

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			try {
				dialog.setMessage(getString(R.string.text_pleasewait));
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected BasicResponse doInBackground(final Void... args) {

			BasicResponse bResp = new BasicResponse();
			try {

				FillUpList();
				FillGroupList();

				bResp.setCode(1);
			} catch (Exception e) {
				bResp.setCode(0);
				bResp.setDescription(e.getMessage());
				e.printStackTrace();
			}

			return bResp;

		}

		@Override
		protected void onPostExecute(final BasicResponse result) {
			try {
				if (dialog != null)
					dialog.dismiss();

				final TabHost tabHost = getTabHost();
				if (result.getCode() == 1) {

					final String LIST1_TAB_TAG = getResources().getString(R.string.text_contacts);
					final String LIST2_TAB_TAG = getResources().getString(R.string.text_groups);

					// The listener is registered before the tabs are added. TabHost makes the
					// first added tab current and reports that change, which is how the contacts
					// list gets its first ContactAdapter.
					tabHost.setOnTabChangedListener(new OnTabChangeListener() {

						@Override
						public void onTabChanged(String tabId) {

							// Every tab gets the unselected color, then the current tab gets the
							// selected color, so exactly one tab is highlighted.
							for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
								tabHost.getTabWidget().getChildAt(i)
										.setBackgroundColor(Color.parseColor("#8cc152"));
							}

							tabHost.getTabWidget()
									.getChildAt(tabHost.getCurrentTab())
									.setBackgroundColor(Color.parseColor("#699a33"));

							// Contacts tab: the search box is shown, the type button and group
							// alert are hidden, and the list is rebuilt unfiltered.
							if (tabId.equals(LIST1_TAB_TAG)) {
								tabFlag = 0;
								findViewById(R.id.editsearchtext).setVisibility(View.VISIBLE);
								findViewById(R.id.btn_selecttype).setVisibility(View.GONE);
								findViewById(R.id.text_group_alert).setVisibility(View.GONE);
								
								SetContact();
								
							}
							// Groups tab: the phone-type button and its alert text replace the
							// search box.
							if (tabId.equals(LIST2_TAB_TAG)) {
								findViewById(R.id.editsearchtext).setVisibility(View.GONE);
								findViewById(R.id.btn_selecttype).setVisibility(View.VISIBLE);
								findViewById(R.id.text_group_alert).setVisibility(View.VISIBLE);
								tabFlag = 1;
								
								SetGroup();
							}

						}
					});

					// Tab contents are the list views already in the layout, looked up by id
					// rather than created.
					tabHost.addTab(tabHost.newTabSpec(LIST1_TAB_TAG).setIndicator(LIST1_TAB_TAG).setContent(new TabContentFactory() {

						@Override
						public View createTabContent(String tag) {
							return (ListView) findViewById(R.id.contact_list);
						}
					}));

					tabHost.addTab(tabHost.newTabSpec(LIST2_TAB_TAG).setIndicator(LIST2_TAB_TAG).setContent(new TabContentFactory() {

						@Override
						public View createTabContent(String tag) {
							return (ListView) findViewById(R.id.group_list);
						}
					}));

					// The listener first ran when only one tab existed, so both tabs are colored
					// here.
					for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {

						if (i == 0)
							tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#699a33"));
						else
							tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#8cc152"));
					}
					// Tab 0 is already current, so this call does not fire the listener again.
					tabHost.setCurrentTab(0);

					robotobold = Typeface.createFromAsset(getAssets(),
							"Roboto-Bold.ttf");
					// Child indexes 0 and 1 are the two tabs just added; their titles are restyled
					// to wrap, center and use the bold font.
					TextView title = (TextView) tabHost.getTabWidget()
							.getChildAt(0).findViewById(android.R.id.title);
					title.setSingleLine(false);
					title.setGravity(Gravity.CENTER);
					title.setTypeface(robotobold);
					title.setTextColor(Color.WHITE);
					title.setTextSize(18.0f);

					TextView title1 = (TextView) tabHost.getTabWidget()
							.getChildAt(1).findViewById(android.R.id.title);
					title1.setSingleLine(false);
					title1.setGravity(Gravity.CENTER);
					title1.setTypeface(robotobold);
					title1.setTextColor(Color.WHITE);
					title1.setTextSize(18.0f);

					// Both tab heights are fixed at 50 dp, converted to pixels for this screen.
					tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = (int) FunctionsUtil
							.convertDpToPixel(50, ViewContact.this);
					tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = (int) FunctionsUtil
							.convertDpToPixel(50, ViewContact.this);

				}
				// Refresh
				if(result.getCode() == 1 && tabFlag == 2){
					SetContact();
					tabHost.setCurrentTab(0);
				}
				if (result.getCode() == 0) {
					Toast.makeText(getBaseContext(),getString(R.string.text_error), Toast.LENGTH_LONG).show();
				}

				objLoadTask = null;
				// Reset to 0 to match the contacts tab, which is left current.
				tabFlag = 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows contact rows and filters them by name, keeping three lists. The ArrayAdapter's own
	 * copy is what the filter clears and refills, mContactList is the unfiltered source for every
	 * filter run, and the outer fitems is what getView reads. All three hold the same Contact
	 * objects, so a tick made in a filtered view also changes the Contact in ContactList.
	 */
	public class ContactAdapter extends ArrayAdapter<Contact> {

		private final Activity context;
		private Filter filter;
		private ArrayList<Contact> mContactList;

		public ContactAdapter(Activity context, CopyOnWriteArrayList<Contact> contacts) {
			super(context, R.layout.contact_item, new ArrayList<Contact>(contacts));
			this.context = context;
			mContactList = new ArrayList<Contact>(contacts);
			fitems = new ArrayList<Contact>(contacts);
			filter = new ContactFilter();

		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View view = null;

			try {
				// A row view is inflated only when there is none to reuse. The dark layout is
				// chosen when the theme setting is 2, as in onCreate.
				if (convertView == null) {

					LayoutInflater inflator = context.getLayoutInflater();

					PreferenceSetting sharedPreferences = PreferenceSetting.getInstance(getApplicationContext());
					if (sharedPreferences.getTheme() == 2) {
						view = inflator.inflate(R.layout.darkcontact_item, null);
					} else {
						view = inflator.inflate(R.layout.contact_item, null);
					}

					final ViewHolder viewHolder;
		            viewHolder = new ViewHolder();

					viewHolder.number = (TextView) view.findViewById(R.id.tvnumber);
					viewHolder.name = (TextView) view.findViewById(R.id.tvname);

					viewHolder.checkbox = (CheckBox) view
							.findViewById(R.id.contact_select);

					viewHolder.checkbox
							.setOnCheckedChangeListener(new OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {

									Contact element = (Contact) viewHolder.checkbox
											.getTag();
									// The checkbox tag names the Contact currently shown in this
									// row, so the tick is written to that object.
									element.setSelected(buttonView.isChecked());

								}
							});
					viewHolder.number.setTypeface(robotoregular);
					viewHolder.name.setTypeface(robotobold);

					view.setTag(viewHolder);
					viewHolder.checkbox.setTag(fitems.get(position));
				} else {
					view = convertView;
					((ViewHolder) view.getTag()).checkbox
							.setTag(fitems.get(position));
				}

				// By now the checkbox tag points at fitems[position]. This has to come before
				// setChecked, because setChecked fires the listener, which would otherwise write
				// onto the Contact the recycled row showed before.
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.name.setText(fitems.get(position).getName());
				holder.checkbox.setChecked(fitems.get(position).isSelected());
				
				// The label comes from the phone type; any type other than home, mobile, work or
				// main is labelled as other.
				if(fitems.get(position).getPhoneNoType() == ContactsContract.CommonDataKinds.Phone.TYPE_HOME){
					holder.number.setText(getResources().getString(R.string.text_home) + ": "+ fitems.get(position).getNumber());
				}else if(fitems.get(position).getPhoneNoType() == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE){
					holder.number.setText(getResources().getString(R.string.text_mobile) + ": "+ fitems.get(position).getNumber());
				}else if(fitems.get(position).getPhoneNoType() == ContactsContract.CommonDataKinds.Phone.TYPE_WORK){
					holder.number.setText(getResources().getString(R.string.text_work) + ": "+ fitems.get(position).getNumber());
				}else if(fitems.get(position).getPhoneNoType() == ContactsContract.CommonDataKinds.Phone.TYPE_MAIN){
					holder.number.setText(getResources().getString(R.string.text_main) + ": "+ fitems.get(position).getNumber());
				}else{
					holder.number.setText(getResources().getString(R.string.text_other) + ": "+ fitems.get(position).getNumber());
				}
				
				
			} catch (Exception e) {

				e.printStackTrace();
			}

			return view;
		}

		@Override
		public Filter getFilter() {
			if (filter == null)
				filter = new ContactFilter();

			return filter;
		}

		private class ContactFilter extends Filter {

			/**
			 * Runs off the UI thread and always starts from the full mContactList, so both
			 * narrowing and widening a search work. In mode 1 the lower-cased name must contain
			 * the text; in mode 2 it must start with it. With the text "an", Dana passes in mode 1
			 * but not in mode 2, while Ann passes both.
			 */
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();

				try {

					String prefix = constraint.toString().toLowerCase();

					// Empty text, as sent by the All entry or a cleared search box, returns the
					// whole list.
					if (prefix == null || prefix.length() == 0) {
						ArrayList<Contact> list = new ArrayList<Contact>(
								mContactList);

						results.values = list;
						results.count = list.size();
					} else {
						ArrayList<Contact> list = new ArrayList<Contact>(
								mContactList);

						ArrayList<Contact> nlist = new ArrayList<Contact>();
						int count = list.size();

						for (int i = 0; i < count; i++) {
							Contact contact = list.get(i);
							String value = contact.getName().toLowerCase();
							if(searchType == 1){
								if (value.contains(prefix)) {
									nlist.add(contact);
								}
							}else{
								if (value.startsWith(prefix)) {
									nlist.add(contact);
								}
							}
							
							// The results are set inside the loop, so with an empty mContactList
							// they keep their defaults, null values and count 0, which
							// publishResults checks for.
							results.values = nlist;
							results.count = nlist.size();
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return results;
			}

			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				try {
					if (results != null) {

						// fitems is shared with the adapter's getView, which indexes it by
						// position. It must be replaced before the adapter contents are rebuilt.
						// The adapter's backing list is its own copy, so clear() and add() leave
						// ContactList, which GetNumberList and SetContact read, whole.
						fitems = (ArrayList<Contact>) results.values;
						notifyDataSetChanged();
						// clear and the adds below rebuild the adapter's own copy so that it holds
						// just the filtered rows.
						clear();

						if (fitems != null) {

							int count = fitems.size();
							for (int i = 0; i < count; i++) {
								add(fitems.get(i));
								
								notifyDataSetInvalidated();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		class ViewHolder {
			protected TextView name;
			protected TextView number;
			protected CheckBox checkbox;
		}
	}

	/**
	 * Shows group titles with a group icon and a checkbox. It has no custom filter and indexes the
	 * passed list, GroupList, directly.
	 */
	public class GroupAdapter extends ArrayAdapter<Contact> {

		private List<Contact> list = null;
		private Activity context = null;
		HashSet<String> hs = null;
		String[] sections;

		public GroupAdapter(Activity context, List<Contact> items) {
			super(context, R.layout.contact_item, items);

			try {
				this.context = context;
				this.list = items;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;
			if (convertView == null) {
				try {
					robotobold = Typeface.createFromAsset(getAssets(),
							"Roboto-Bold.ttf");
					
					LayoutInflater inflator = context.getLayoutInflater();
					
					PreferenceSetting sharedPreferences = PreferenceSetting.getInstance(getApplicationContext());
					if (sharedPreferences.getTheme() == 2) {
						view = inflator.inflate(R.layout.darkcontact_item, null);
					} else {
						view = inflator.inflate(R.layout.contact_item, null);
					}
					final ViewHolder viewHolder;
					viewHolder = new ViewHolder();
					viewHolder.number = (TextView) view
							.findViewById(R.id.tvnumber);
					// Groups have no number, so that view is hidden.
					viewHolder.number.setVisibility(View.GONE);
					viewHolder.name = (TextView) view.findViewById(R.id.tvname);
					viewHolder.imageView = (ImageView) view.findViewById(R.id.img_group);
					viewHolder.name.setTypeface(robotobold);
					viewHolder.checkbox = (CheckBox) view
							.findViewById(R.id.contact_select);
					viewHolder.checkbox
							.setOnCheckedChangeListener(new OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									Contact element = (Contact) viewHolder.checkbox
											.getTag();
									element.setSelected(buttonView.isChecked());

								}
							});
					view.setTag(viewHolder);
					viewHolder.checkbox.setTag(list.get(position));

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {

				view = convertView;
				((ViewHolder) view.getTag()).checkbox.setTag(list.get(position));
			}
			// The same rule as in ContactAdapter applies: the tag is updated before setChecked, so
			// a recycled row ticks the right group.
			ViewHolder holder = (ViewHolder) view.getTag();

			holder.name.setText(list.get(position).getName());
			holder.checkbox.setChecked(list.get(position).isSelected());
			holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_group));

			return view;
		}
		
		class ViewHolder {
			protected TextView name;
			protected TextView number;
			protected ImageView imageView;
			protected CheckBox checkbox;
		}
		
	}


	/**
	 * Clears references to the lists, set, adapter, recipient set and load task once the activity
	 * is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		try {

			ContactList = null;
			GroupList = null;
			hasSet = null;
			myHandler = null;
			adapter = null;
			mReceipList = null;
			objLoadTask = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On the positive button, rewrites the type button's label as the ticked options joined by " ,
	 * ". The label is cleared first, so getText adds nothing. With options A and C ticked the text
	 * builds to "A , C , ", and cutting the last two characters leaves "A , C " with a trailing
	 * space. With nothing ticked the label stays empty.
	 */
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener
	{
	    public void onClick( DialogInterface dialog, int clicked )
	    {
	        switch( clicked )
	        {
		            case DialogInterface.BUTTON_POSITIVE:// Positive button clicked
		            	String seletedText = "";
		            	((Button)findViewById(R.id.btn_selecttype)).setText("");
		            	for(int i=0; i<_options.length ; i++){
		            		if(_selections[i]){
		            			seletedText += ((Button)findViewById(R.id.btn_selecttype)).getText().toString() + _options[i] + " , ";
		            		}
		            	}
		            	if(seletedText.length() > 1)
		            		((Button)findViewById(R.id.btn_selecttype)).setText(seletedText.substring(0, seletedText.length()-2));
		                break;		            
	        }
	    }

	}
	
	
	/**
	 * Left empty: _selections already reflects each tick by the time the positive-button handler
	 * and GetNumberList read it.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener
	{
	    public void onClick( DialogInterface dialog, int clicked, boolean selected )
	    {
	        
	    }
	}

}
