/*
 * Lets the user build a recipient list, either by typing numbers ended with a comma or newline or
 * by picking a phone contact from an autocomplete drop-down, and saves each recipient through
 * AutoSMSAdapter into one of two lists chosen by the activity's "type" extra. Device contacts load
 * on a background task, and that task then attaches AutoContactAdapter to the text field. The
 * "manual_contact_changed" broadcast refreshes the count shown on the view-recipients button. The
 * receiver is registered in onCreateView and unregistered in onDestroy.
 */
package com.weldenia.autosmspro;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.data.Contact;
import com.example.database.AutoSMSAdapter;
import com.rey.material.widget.Button;

import java.util.concurrent.CopyOnWriteArrayList;

public class ManualRecipientFragment extends Fragment {

	/**
	 * Every phone row from the contacts provider; it is filled off the main thread and then handed
	 * to AutoContactAdapter, whose clear() and add() change this same list.
	 */
	private CopyOnWriteArrayList<Contact> mContactList;
	/**
	 * Filter matches for the current constraint; it is recreated by each AutoContactAdapter
	 * constructor and reused by every filtering pass.
	 */
	private CopyOnWriteArrayList<Contact> suggestions; 
	/**
	 * Set after a contact is picked from the drop-down, so the next focus gain clears whatever
	 * text is left in the field.
	 */
	boolean isContactAdded;
	
	AutoCompleteTextView editReceipt;
	/**
	 * Selects the recipient list: 1 uses insertLiveContact and getLiveContantCount, and any other
	 * value uses the "1"-suffixed methods. It defaults to 1 when the activity has no "type" extra.
	 */
	int type=1;
	
	public ManualRecipientFragment() {
	}
	
	public static ManualRecipientFragment newInstance() {
		return new ManualRecipientFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.manual_recipient, container, false);
		if(getActivity().getIntent().getExtras() != null){
			Bundle extras=getActivity().getIntent().getExtras();
			if(extras.containsKey("type")){
				type=extras.getInt("type");
			}
		}
		
		v.findViewById(R.id.btn_viewreceip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes type on so the list screen shows the same list this screen adds to.
				startActivity(new Intent(getActivity(), ViewRecipientsActivity.class).putExtra("type", type).putExtra("activity_type", 1));
			}
		});
		
		editReceipt=(AutoCompleteTextView) v.findViewById(R.id.edit_receipt);
		
		isContactAdded = false;
		mContactList = new CopyOnWriteArrayList<Contact>();

		editReceipt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && isContactAdded) {
					editReceipt.setText("");
					isContactAdded = false;
				}				
			}
		});

		editReceipt.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
					if(s.length() >  1) {
						// Entry ends when the last character is a comma or the text holds a
						// newline anywhere, and there must be at least two characters. Spaces
						// become dashes before validation: "555 1234," becomes "555-1234,", and
						// "555-1234" is checked.
						if(s.charAt(s.length() - 1) ==  ',' || -1 != s.toString().indexOf("\n")) {	
							String addText=s.toString().replaceAll(" ", "-");
							
							if(!PhoneNumberUtils.isGlobalPhoneNumber(addText.substring(0, addText.length() - 1))){
								editReceipt.setError(getResources().getString(R.string.invalidate_recipient));
							}
							else{
								// The final character, the separator, is dropped before storing.
								addText=addText.substring(0, addText.length() - 1);
								AutoSMSAdapter objadAdapter=new AutoSMSAdapter(getActivity());
								objadAdapter.open();
								if(type == 1){
									// A typed number has no name, so the number fills both the
									// name and number slots, with "-" for email and birthday, in
									// the same '#'-separated layout GetNumberList uses.
									objadAdapter.insertLiveContact(addText+"#"+addText+"#"+"-"+"#"+"-");
									Button btn_viewreceip=(Button) getActivity().findViewById(R.id.btn_viewreceip);
									btn_viewreceip.setText(getResources().getString(R.string.btn_view_receipt)+" ("+objadAdapter.getLiveContantCount()+")");
								}
								else{
									objadAdapter.insertLiveContact1(addText+"#"+addText+"#"+"-"+"#"+"-");
									Button btn_viewreceip=(Button) getActivity().findViewById(R.id.btn_viewreceip);
									btn_viewreceip.setText(getResources().getString(R.string.btn_view_receipt)+" ("+objadAdapter.getLiveContantCount1()+")");
								}
								EditText editReceipt=(EditText) getActivity().findViewById(R.id.edit_receipt);
								// Clearing the field fires onTextChanged again with empty text,
								// which the length check ignores.
								editReceipt.setText("");
								objadAdapter.close();
							}
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// The receiver is registered before the broadcast below, so that broadcast reaches it and
		// sets the initial count on the button.
		getActivity().registerReceiver(mReceiver, new IntentFilter("manual_contact_changed"));
		getActivity().sendBroadcast(new Intent("manual_contact_changed"));
		// THREAD_POOL_EXECUTOR lets the contact load run in parallel with other AsyncTasks rather
		// than queue behind them.
		new LoadContactTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return v;
	}
	
	private BroadcastReceiver mReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("manual_contact_changed")) {
				try {
					AutoSMSAdapter objadAdapter=new AutoSMSAdapter(getActivity());
					objadAdapter.open();
					// The count comes from the list this screen edits: getLiveContantCount for type 1,
					// getLiveContantCount1 for any other.
					int LiveContantCount=type == 1 ? objadAdapter.getLiveContantCount() : objadAdapter.getLiveContantCount1();
					objadAdapter.close();
					
					Button btnViewReceip=(Button) getActivity().findViewById(R.id.btn_viewreceip);
					btnViewReceip.setText(getResources().getString(R.string.btn_view_receipt)+" ("+LiveContantCount+")");

				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	public void onPause() {
		super.onPause();
	}
	
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Runs on LoadContactTask's worker thread. Each phone row, sorted by display name, becomes a
	 * Contact built from name, number with dashes removed, contact id and phone type. A contact
	 * with several numbers gives several entries. Exceptions are caught here, so a failed query
	 * leaves the list partly or wholly empty.
	 */
	public void FillUpList(){
		try{
			Cursor c = getActivity().getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER,
							ContactsContract.CommonDataKinds.Phone.TYPE }, null, null,
					"display_name asc");

			if (c.moveToFirst()) {
				do {
					Contact contact = new Contact(c.getString(1), c.getString(2).replace("-", ""), c.getInt(0),c.getInt(3));
					mContactList.add(contact);
				} while (c.moveToNext());
			}
			c.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds a picked contact to the current list with its email and birthday looked up by contact
	 * id, and updates the button count. When a contact has several emails or birthday rows, the
	 * loops keep the last one. Either field stays "-" when none is found.
	 */
	public void GetNumberList(Contact contact) {
		String email="-";
		 Cursor emailCur = getActivity().getContentResolver().query(
		   ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
		   null,
		   ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
		   new String[] {String.valueOf(contact.contactid)}, null);
		 while (emailCur.moveToNext()) {
		  email = emailCur.getString(
		    emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		 }
		 emailCur.close();
		
		 
		 
		 String birthday="-";
		 ContentResolver bd=getActivity().getContentResolver(); 
		 // Birthdays are rows in the Data table whose MIME type is the event item type and whose
		 // event type is birthday; START_DATE is stored as the provider gives it.
		 Cursor bdc=bd.query(ContactsContract.Data.CONTENT_URI, 
		  new String[] {ContactsContract.CommonDataKinds.Event.START_DATE}, 
		  ContactsContract.CommonDataKinds.Event.CONTACT_ID + " = " +String.valueOf(contact.contactid)+" AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = " +ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, null,
		  ContactsContract.Contacts.DISPLAY_NAME);
		 
		 if(bdc.getCount()>0){
			 while (bdc.moveToNext()) {
				 birthday = bdc.getString(0);
			 }
		 }
		 bdc.close();
		 
		AutoSMSAdapter objadAdapter=new AutoSMSAdapter(getActivity());
		objadAdapter.open();
		if(type == 1){
			objadAdapter.insertLiveContact(contact.getName()+"#"+contact.getNumber()+"#"+email+"#"+birthday);
			Button btn_viewreceip=(Button) getActivity().findViewById(R.id.btn_viewreceip);
			btn_viewreceip.setText(getResources().getString(R.string.btn_view_receipt)+" ("+objadAdapter.getLiveContantCount()+")");
		}
		else{
			objadAdapter.insertLiveContact1(contact.getName()+"#"+contact.getNumber()+"#"+email+"#"+birthday);
			Button btn_viewreceip=(Button) getActivity().findViewById(R.id.btn_viewreceip);
			btn_viewreceip.setText(getResources().getString(R.string.btn_view_receipt)+" ("+objadAdapter.getLiveContantCount1()+")");
		}
		objadAdapter.close();
		// Tells the focus listener to clear the field the next time it gains focus.
		isContactAdded = true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (mReceiver != null) {
				getActivity().unregisterReceiver(mReceiver);
			}
			// Nulling the field skips the unregister call if onDestroy runs a second time.
			mReceiver = null;
		}
		catch (Exception ce) {
			ce.printStackTrace();
		}
	}
	
	/**
	 * Drop-down adapter for the contact field; each row shows name and number with the checkbox
	 * hidden.
	 */
	public class AutoContactAdapter extends ArrayAdapter<Contact> {
		private int viewResourceId;
		private CopyOnWriteArrayList<Contact> items;
		/**
		 * clear() and add() in publishResults rewrite the list the adapter was given, so this
		 * clone keeps the full contact set for later filter passes.
		 */
		private CopyOnWriteArrayList<Contact> itemsAll;

		public AutoContactAdapter(Context context, int textViewResourceId, CopyOnWriteArrayList<Contact> objects) {			
			super(context, textViewResourceId, objects);
			items = objects;
			itemsAll = (CopyOnWriteArrayList<Contact>) objects.clone();
			suggestions = new CopyOnWriteArrayList<Contact>();
			viewResourceId = textViewResourceId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try {
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(viewResourceId, null);
				}
				Contact contact = items.get(position);
				if (contact != null) {
					TextView tvname = (TextView) v.findViewById(R.id.tvname);
					TextView tvnumber = (TextView) v.findViewById(R.id.tvnumber);
					CheckBox contact_select=(CheckBox) v.findViewById(R.id.contact_select);
					contact_select.setVisibility(View.INVISIBLE);
					tvname.setText(contact.getName());
					tvnumber.setText(contact.getNumber());
				}
			}
			catch (Exception ce) {
				ce.printStackTrace();
			}
			return v;
		}

		/**
		 * Matches on the contact name without regard to case. Prefix matches come first, then
		 * names that contain the text elsewhere, without duplicates. For "an", "Anna" comes before
		 * "Dan".
		 */
		Filter nameFilter = new Filter() {
			@Override
            public String convertResultToString(Object resultValue) {
				// Selecting a row writes the contact's name into the text field; the item click
				// handler then clears it.
				String str="";
				try{
					str = ((Contact) resultValue).getName();
				}
				catch (Exception ce) {
					ce.printStackTrace();
				}
                return str;
            }
			
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
            	// A null constraint returns empty results, so publishResults leaves the rows
            	// unchanged.
            	FilterResults results=null;
            	try{
            		if (constraint != null) {
                		results = new FilterResults();
                		suggestions.clear();
                		for (Contact customer : itemsAll) {
                			if (customer.getName().toLowerCase().startsWith(constraint.toString().toLowerCase())) {		
                				suggestions.add(customer);
                			}
                		}
                		for (Contact customer : itemsAll) {
                    		if (customer.getName().toLowerCase().contains(constraint.toString().toLowerCase()) && !suggestions.contains(customer)) {
                    			suggestions.add(customer);
                    		}
                		}
                        results.values = suggestions;
                        results.count = suggestions.size();
                	}
                	else {
                		results = new FilterResults();
                	}
                	return results;
            	}
            	catch(Exception ce){
            		ce.printStackTrace();
            	}
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
            	try{
            		@SuppressWarnings("unchecked")
					CopyOnWriteArrayList<Contact> filteredList = (CopyOnWriteArrayList<Contact>) results.values;
            		// The shown rows are replaced only when at least one contact matches.
            		if (results != null && results.count > 0) {
            			clear();
            			for (Contact c : filteredList) {
            				add(c);
            			}
            			notifyDataSetChanged();
            		}
            	}
            	catch(Exception ce){
            		ce.printStackTrace();
            	}
            }
		};

		@Override
		public Filter getFilter() {
			return nameFilter;
		}
	}
	
	/**
	 * Loads device contacts off the main thread and then attaches the drop-down adapter and its
	 * item-click handler. A result code of 1 means success and 0 shows an error toast.
	 */
	private class LoadContactTask extends AsyncTask<Void, Void, BasicResponse> {
		@Override
		protected BasicResponse doInBackground(Void... params) {

			BasicResponse bResp = new BasicResponse();
			try {
				FillUpList();
				bResp.setCode(1);
			}
			catch (Exception e) {
				// FillUpList catches its own exceptions, so this branch runs only for an exception
				// that escapes it.
				bResp.setCode(0);
			}
			return bResp;

		}
		

		@Override
		protected void onPostExecute(final BasicResponse result) {
			try {
				
				if (result.getCode() == 1) {
					try {
						// The adapter is attached only after mContactList is filled, because its
						// constructor clones the list at that moment.
						editReceipt.setAdapter(new AutoContactAdapter(getActivity(), R.layout.contact_item, mContactList));
						editReceipt.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
							@Override
							public void onItemClick(AdapterView<?> v, View itemView, int position, long id) {
								try {
									// The contact is read from the drop-down's own rows at the
									// clicked position.
									Contact contact = (Contact) v.getItemAtPosition(position);
									GetNumberList(contact);
									editReceipt.setText("");
								}
								catch (Exception ce) {
									ce.printStackTrace();
								}
							}
						});
						editReceipt.setText("");
						
					}
					catch (Exception ce) {
						ce.printStackTrace();
					}
				}
				if (result.getCode() == 0) {
					try {
						Toast.makeText(
							getActivity(),
							"Error: " +	result.getDescription(),
							Toast.LENGTH_LONG).show();
					}
					catch (Exception ce) {
						ce.printStackTrace();
					}
				}
			}
			catch (Exception ce) {
				ce.printStackTrace();
			}
		}
	}
}
