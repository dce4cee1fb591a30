/*
 * Shows the stored SMS recipients for one of two database tables, picked by the "type" extra, and
 * lets the user delete one entry or all of them. Each recipient is stored as one string of the
 * form name#number#email#birthday. AddRecipientTask reads these strings on a worker thread through
 * fillupRecipient, parses them into Contact objects sorted by name, and on the UI thread swaps
 * them into mReceiptList and mContactList and rebuilds the ListView adapter. Every delete writes
 * to the database first and then updates the in-memory collections. A load runs from onCreate,
 * from onResume and from updateList, and onStop sends a broadcast chosen by the "activity_type"
 * extra.
 */
package com.weldenia.autosmspro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.data.Contact;
import com.example.database.AutoSMSAdapter;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

public class ViewRecipientsActivity extends AppCompatActivity {
	
	/**
	 * Holds the Contacts that ReceiptAdapter reads by position. Each finished load replaces it
	 * with a new list, already sorted by name.
	 */
	ArrayList<Contact> mContactList = null;
	/**
	 * Holds the raw stored strings in name#number#email#birthday form. A single delete removes the
	 * same key from this set and the matching item from mContactList, so the two stay in step.
	 */
	HashSet<String> mReceiptList;
	/**
	 * Picks the table. 1 uses the getLiveContact, resetLiveContact and deleteLiveContact calls,
	 * and 2 uses their "1"-suffixed versions. The default 0 matches neither, so the list loads
	 * empty and deletes do nothing.
	 */
	int type;
	/**
	 * Picks which broadcast onStop sends. It stays 1 when there are no extras at all. If extras
	 * exist but lack "activity_type", getInt yields 0 and no broadcast is sent.
	 */
	int actType = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try{
		setContentView(R.layout.view_recipient_fragment);
		
		findViewById(R.id.btn_add_contact).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The type and activity_type extras are passed on so the picker adds contacts to
				// the same table this screen shows; without extras both are passed as 0.
				Intent contact=new Intent(ViewRecipientsActivity.this,ContactsFragmentActivity.class).
								   putExtra("type",getIntent().getIntExtra("type", 0)).
								   putExtra("activity_type",getIntent().getIntExtra("activity_type", 0));
				startActivity(contact);
				
			}
		});

		mContactList = new ArrayList<Contact>();

		if (getIntent().getExtras()!=null) {
			Bundle bundle = getIntent().getExtras();
			type = getIntent().getExtras().getInt("type");
			actType = bundle.getInt("activity_type");	 
		}
		
		findViewById(R.id.btn_delete_all).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			Dialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
				
				// These are the functions of the Dialog builder.
				@Override
				protected void onBuildDone(Dialog dialog) {
					dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// The built dialog is kept so that both action handlers can dismiss it
					// themselves.
					mDialog = dialog;
				}
			
				@Override
				public void onPositiveActionClicked(DialogFragment fragment) {
					super.onPositiveActionClicked(fragment);
			
					// Remove all recipients, then reload the list.
						AutoSMSAdapter objAdapter = new AutoSMSAdapter(ViewRecipientsActivity.this);
				        objAdapter.open();
						if(type == 1){
							objAdapter.resetLiveContact();	
						}
						if(type == 2){
							objAdapter.resetLiveContact1();	
						}
						objAdapter.close();
						// The in-memory collections are cleared at once, so the screen never shows
						// deleted entries while the reload runs. The reload then finds no rows,
						// shows the empty view and hides this button.
						mReceiptList.clear();
						mContactList.clear();
						mDialog.dismiss();						
						new AddRecipientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					
					
				}
			
				@Override
				public void onNegativeActionClicked(DialogFragment fragment) {
					super.onNegativeActionClicked(fragment);
					
					mDialog.dismiss();
				}
			};
			
			// These are the content of the dialog.
			builder.positiveAction(getResources().getString(R.string.btn_done))
			       .negativeAction(getResources().getString(R.string.btn_cancel));
			
			builder.title(ViewRecipientsActivity.this.getString(R.string.text_alert_delete_allrecipients));
			
			DialogFragment fragment = DialogFragment.newInstance(builder);
			fragment.show(ViewRecipientsActivity.this.getSupportFragmentManager(), null);
			
			}
		});
		
		// This is the first load; onResume starts another load straight after.
		new AddRecipientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch(Exception ce) {
			ce.printStackTrace();
		}		
	}
	

	
	// Get the recipient list into the given set and list, which each load makes fresh, so
	// recipients deleted elsewhere do not linger from an earlier load.
	public void fillupRecipient(HashSet<String> mReceiptList, ArrayList<Contact> mContactList) {
		AutoSMSAdapter objAdapter = new AutoSMSAdapter(this);
        objAdapter.open();
        Cursor c = null;
		// A type other than 1 or 2 leaves c null, so no rows are read and the set stays empty.
		if(type == 1){
	        c = objAdapter.getLiveContact();			
		}
		else if(type == 2){
	        c = objAdapter.getLiveContact1();			
		}

        // moveToFirst returns false on an empty cursor, so nothing is added. Because the target is
        // a set, duplicate stored strings collapse into one entry.
        if (c != null && c.moveToFirst()) {
			do {
				mReceiptList.add(c.getString(c.getColumnIndex("recptdetail")));
			} while (c.moveToNext());
        }
        
        objAdapter.close();
		
		if (mReceiptList != null) {
			Iterator<String> temp = mReceiptList.iterator();
			// These four parallel arrays are sized to the set. Slot tempCount holds the fields of
			// the entry at that place in the set's iteration order.
			String mViewReceipNameArray[] = new String[mReceiptList.size()];
			String mViewReceipNumberArray[] = new String[mReceiptList.size()];
			String mViewReceiptEmail[] = new String[mReceiptList.size()];
			String mViewReceipBday[] = new String[mReceiptList.size()];

			int tempCount = 0;
			while (temp.hasNext()) {
				String recipient = temp.next();
				// For example, "Ann#555#a@x#0101" splits into four parts and becomes
				// Contact("Ann", "555", "a@x", "0101"). "Ann#555" splits into two parts and is
				// skipped. split drops trailing empty strings, so "Ann#555#a@x#" yields three
				// parts and is skipped too.
				String[] value = recipient.split("#");
				if (value.length == 4) {
					if(!value[0].equals(null)) {
						mViewReceipNameArray[tempCount] = value[0];
					}

					if(!value[1].equals(null)) {
						mViewReceipNumberArray[tempCount] = value[1];
					}
					
					if(!value[2].equals(null)) {
						mViewReceiptEmail[tempCount] = value[2];
					}
					
					if(!value[3].equals(null)) {
						mViewReceipBday[tempCount] = value[3];
					}

				}
				// The counter advances even for skipped entries. Their slots stay null, and the
				// loop below leaves them out.
				tempCount++;
			}
			

			// All four arrays share the set's size, so this test holds whenever the set is
			// non-empty.
			if ((mViewReceipNameArray != null && mViewReceipNameArray.length > 0)
					|| (mViewReceipNumberArray != null && mViewReceipNumberArray.length > 0)
					|| (mViewReceiptEmail != null && mViewReceiptEmail.length > 0)
					|| (mViewReceipBday != null && mViewReceipBday.length > 0)) {
				
				mContactList.clear();
				for (int i = 0; i < mViewReceipNameArray.length; i++) {
					// A null name marks a slot whose string was not in four-part form, so no
					// Contact is built for it.
					if (mViewReceipNameArray[i] != null) { 
                      mContactList.add(new Contact(mViewReceipNameArray[i], mViewReceipNumberArray[i].trim(), mViewReceiptEmail[i].trim(), mViewReceipBday[i].trim()));
					}
				}
			}
			
			// HashSet iteration order is arbitrary, so the list is sorted for display. The
			// comparison ignores case, so "adam" comes before "Bob".
			Collections.sort(mContactList, new Comparator<Contact>() {
				   @Override
				   public int compare(Contact s1, Contact s2) {
				      return s1.getName().compareToIgnoreCase(s2.getName());
				   }
				});
				
		}
	}

	/**
	 * Each call starts a new task, because a single AsyncTask instance can run only once.
	 */
	public void updateList() {
		new AddRecipientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The adapter reads the outer mContactList field on every call rather than keeping a copy. An
	 * adapter made after a load therefore sees the list that load swapped in.
	 */
	public class ReceiptAdapter extends BaseAdapter implements Filterable {
		private final Activity context;
		String[] sections;

		public ReceiptAdapter(Activity context) {
			super();
			this.context = context;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			try {
				// A row is inflated only when no view is recycled. Its child views are cached in a
				// ViewHolder stored as the view's tag.
				if (view==null) {
					view = context.getLayoutInflater().inflate(R.layout.receipt_item, null);
					final ViewHolder viewHolder = new ViewHolder();
					viewHolder.number = (TextView) view.findViewById(R.id.tvnumber);
					viewHolder.name = (TextView) view.findViewById(R.id.tvname);
					viewHolder.imageButton = (ImageButton) view.findViewById(R.id.delete_item);
					view.setTag(viewHolder);
				}
				
				ViewHolder holder = (ViewHolder) view.getTag();	
				// The listener is reattached on every bind because a recycled row can show a
				// different position. The listener captures that position.
				holder.imageButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							 AutoSMSAdapter objadAdapter = new AutoSMSAdapter(ViewRecipientsActivity.this);
						     objadAdapter.open();
						     if(type == 1){
						    	 // The key is rebuilt in the stored name#number#email#birthday
						    	 // form, so the database delete matches the row that was loaded.
						    	 objadAdapter.deleteLiveContact(mContactList.get(position).getName() + "#" +
									   					  			 mContactList.get(position).getNumber() + "#" +
									   					  			 mContactList.get(position).getEmail() + "#" +
									   					  			 mContactList.get(position).getBirthDay());
						     }
						     else if(type ==2){
						    	 objadAdapter.deleteLiveContact1(mContactList.get(position).getName() + "#" +
							   					  			 mContactList.get(position).getNumber() + "#" +
							   					  			 mContactList.get(position).getEmail() + "#" +
							   					  			 mContactList.get(position).getBirthDay());
						     }
						     objadAdapter.close();
						     // The same key is removed from the set so that it matches the
						     // database.
						     mReceiptList.remove(mContactList.get(position).getName() + "#" +
									  			     mContactList.get(position).getNumber() + "#" +
									  			     mContactList.get(position).getEmail() + "#" +
									  			     mContactList.get(position).getBirthDay());
						     // The list item is removed only after every key has been built,
						     // because each key reads its fields through this position.
						     mContactList.remove(position);
						     sendBroadcast(new Intent("contact_changed"));
	                         if (mContactList.size() > 0) {
							     ListView listView = (ListView) findViewById(R.id.list_view);
								 // A fresh adapter is set so the ListView re-reads the shortened
								 // list from position 0.
								 ReceiptAdapter receptAdapter = new ReceiptAdapter(ViewRecipientsActivity.this);
								 listView.setAdapter(receptAdapter);
								 findViewById(R.id.emplty_view).setVisibility(View.GONE);
								 findViewById(R.id.btn_delete_all).setVisibility(View.VISIBLE);
							 } else {
								findViewById(R.id.emplty_view).setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.emplty_view)).setText
										(getResources().getString(R.string.text_no_recipients));
								findViewById(R.id.btn_delete_all).setVisibility(View.GONE);
								 ListView listView = (ListView) findViewById(R.id.list_view);
	                             listView.setEmptyView(findViewById(R.id.emplty_view));
							 }
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						
					}			
				});
				holder.name.setText(mContactList.get(position).getName());
				// A number that contains a comma is shown blank, leaving only the name visible.
				if(mContactList.get(position).getNumber().contains(","))
				  holder.number.setText("");
				else
					holder.number.setText(mContactList.get(position).getNumber());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;

		}

		@Override
		public int getCount() {
			return mContactList.size();
		}

		@Override
		public Object getItem(int position) {
			// This returns the position index, not the Contact.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Filter getFilter() {
			return null;
		}

		class ViewHolder {
			protected TextView number;
			protected TextView name;
			protected ImageButton imageButton;
		}

	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		try {
			// Clearing the reference here means any later read of mContactList in this activity
			// finds null.
			mContactList = null;
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// A load runs on every resume, so contacts added in ContactsFragmentActivity appear
			// when the user comes back.
			new AddRecipientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch(Exception ce) {
			ce.printStackTrace();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		try {
			// Activity type 1 maps to "manual_contact_changed", 2 to "reply_contact_changed" and 3
			// to "forward_contact_changed". Any other value sends nothing.
			if(actType==1)
				sendBroadcast(new Intent("manual_contact_changed"));
			else if(actType==2)
				sendBroadcast(new Intent("reply_contact_changed"));
			else if(actType==3)
				sendBroadcast(new Intent("forward_contact_changed"));
		} catch(Exception ce) {
			ce.printStackTrace();
		}
	}
	
	private class AddRecipientTask extends AsyncTask<Void, Void, BasicResponse> {
		
		/**
		 * The progress dialog is created with the task and tied to this activity. It is shown
		 * before the load starts and dismissed when the load ends.
		 */
		private ProgressDialog dialog = new ProgressDialog(ViewRecipientsActivity.this);
		/** Filled on the worker thread, then handed to mReceiptList and mContactList in onPostExecute. */
		private HashSet<String> receipts = new HashSet<String>();
		private ArrayList<Contact> contacts = new ArrayList<Contact>();

		@Override
		protected void onPreExecute() {
			try {
				dialog.setMessage(getString(R.string.text_pleasewait));
				dialog.show();				
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		@Override
    	protected BasicResponse doInBackground(Void... params){
			BasicResponse bResp = new BasicResponse();
			
			try {
				// This runs on a worker thread and fills this task's own set and list; the UI
				// thread takes them over in onPostExecute, after the load has finished.
				fillupRecipient(receipts, contacts);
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
	        	if(dialog != null)
	    			dialog.dismiss();	            
	        	// Code 1 means fillupRecipient finished. Only then are the task's collections
	        	// swapped in and the adapter or the empty view set up.
	        	if (result.getCode() == 1){
	        		mReceiptList = receipts;
	        		mContactList = contacts;
	        		if (mContactList.size() > 0) {
	    	        	 ListView listView = (ListView) findViewById(R.id.list_view);
	                     ReceiptAdapter receptAdapter = new ReceiptAdapter(ViewRecipientsActivity.this);
	                     listView.setAdapter(receptAdapter);
	                     findViewById(R.id.emplty_view).setVisibility(View.GONE);
	                     findViewById(R.id.btn_delete_all).setVisibility(View.VISIBLE);
	                 } else {
						((TextView) findViewById(R.id.emplty_view)).setText
								(getResources().getString(R.string.text_no_recipients));
	                	 findViewById(R.id.emplty_view).setVisibility(View.VISIBLE);
	                     findViewById(R.id.btn_delete_all).setVisibility(View.GONE);
	                     ListView listView = (ListView) findViewById(R.id.list_view);
	                     listView.setEmptyView(findViewById(R.id.emplty_view));
	                 }
	        	}
	        	// Code 0 means the load threw an exception. The old collections and adapter are
	        	// left in place, and a toast reports the error.
	        	if (result.getCode() == 0){
					Toast.makeText(ViewRecipientsActivity.this, ViewRecipientsActivity.this.getString(R.string.text_error), Toast.LENGTH_LONG).show();
	           	}	            
        	} catch(Exception e){
	        	e.printStackTrace();
	        }
       }
	}
	
}
