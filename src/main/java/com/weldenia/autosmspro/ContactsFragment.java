/*
 * Loads the device's phone contacts on a background task, shows them as a checkable list with a
 * side index of first letters, and saves the checked ones through AutoSMSAdapter when the add
 * button is tapped. onCreateView reads the "type" extra and starts LoadContactTask. That task's
 * FillUpList fills ContactList and the letter index, and its onPostExecute attaches a
 * ContactAdapter to the list. Tapping a letter runs the adapter's prefix filter, while "*" clears
 * it. AddContactTask runs GetNumberList over ContactList and finishes the activity when something
 * was saved. The checked state lives on the Contact objects themselves, which the ArrayList copies
 * in ContactList, fitems and the adapter share.
 */
package com.weldenia.autosmspro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.Contact;
import com.example.database.AutoSMSAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContactsFragment extends Fragment{

	ArrayAdapter <Contact> adapter;
	Handler myHandler;

	/**
	 * Rows currently on screen. The ContactAdapter constructor sets it and publishResults replaces
	 * it, and getView reads it by position.
	 */
	private ArrayList<Contact> fitems;
	/**
	 * Full list of contacts from the last load. Because it is a CopyOnWriteArrayList,
	 * GetNumberList's iterator walks a snapshot even if the list is swapped or changed meanwhile.
	 */
	private CopyOnWriteArrayList<Contact> ContactList;
	protected boolean[] _selections;
	int i = 0;
	int tabFlag = 0;
	HashSet<String> hasSet = null;
	String numberInfo = "";
	/**
	 * Set from the "type" intent extra and defaults to 1. A value of 1 makes GetNumberList call
	 * insertLiveContact; any other value makes it call insertLiveContact1.
	 */
	int type = 1;
	int searchType = 2;
	
	public static ContactsFragment newInstance() {
		  return new ContactsFragment();
	}
	
	/**
	 * mContactList is the full, unfiltered source for filtering. The outer fitems holds the rows
	 * currently shown, and getView indexes fitems by position. The adapter keeps its own copy of
	 * the rows, so filtering leaves ContactList, which GetNumberList reads, whole.
	 */
	public class ContactAdapter extends ArrayAdapter<Contact> {

		private ArrayList<Contact> mContactList;
		private final Activity context;
		private Filter filter;

		public ContactAdapter(Activity context, CopyOnWriteArrayList<Contact> objects) {
			super(context, R.layout.contact_item, new ArrayList<Contact>(objects));
			this.context = context;
			this.mContactList = new ArrayList(objects);
			fitems = new ArrayList(objects);
			filter = new ContactFilter();
		}

		class ViewHolder {
			protected TextView number;
			protected TextView name;
			protected CheckBox checkbox;
		}

		/**
		 * Inflates a row only when there is no recycled view and otherwise reuses the cached
		 * ViewHolder. The checkbox tag is pointed at the current row's Contact before setChecked
		 * runs. Without that, the listener fired by setChecked would write this row's state onto
		 * whichever contact the recycled view showed before.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			try {
				
				if (convertView == null) {
					LayoutInflater inflator = context.getLayoutInflater();
					view = inflator.inflate(R.layout.contact_item, null);
					final ViewHolder viewHolder = new ViewHolder();
					viewHolder.number = (TextView) view.findViewById(R.id.tvnumber);
					viewHolder.name = (TextView) view.findViewById(R.id.tvname);
					viewHolder.checkbox = (CheckBox) view.findViewById(R.id.contact_select);
					// The listener is attached once per inflated view and reads the Contact from
					// the tag when the event fires, so it follows the view as the view is
					// recycled.
					viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				        @Override
				        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				             Contact element= (Contact) viewHolder.checkbox.getTag();
				             element.setSelected(buttonView.isChecked());	             
				        }
				   });
					
					view.setTag(viewHolder);
					viewHolder.checkbox.setTag(fitems.get(position));
				} else {
					view = convertView;
					((ViewHolder) view.getTag()).checkbox.setTag(fitems.get(position));
				}
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.name.setText(fitems.get(position).getName());
				holder.checkbox.setChecked(fitems.get(position).isSelected());
				// These type codes follow ContactsContract.CommonDataKinds.Phone: 1 is home, 2
				// mobile, 3 work and 12 main. Any other code is labelled as other, e.g. type 7
				// shows "Other: 555".
				if(fitems.get(position).getPhoneNoType()==1){
					holder.number.setText(getResources().getString(R.string.text_home)+": "+fitems.get(position).getNumber());
				}
				else if(fitems.get(position).getPhoneNoType()==2){
					holder.number.setText(getResources().getString(R.string.text_mobile)+": "+fitems.get(position).getNumber());
				}
				else if(fitems.get(position).getPhoneNoType()==3){
					holder.number.setText(getResources().getString(R.string.text_work)+": "+fitems.get(position).getNumber());	
				}
				else if(fitems.get(position).getPhoneNoType()==12){
					holder.number.setText(getResources().getString(R.string.text_main)+": "+fitems.get(position).getNumber());	
				}
				else{
					holder.number.setText(getResources().getString(R.string.text_other)+": "+fitems.get(position).getNumber());		
				}
       		} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}

		public Filter getFilter() {
			if (filter == null) {
				filter = new ContactFilter();
			}
			return filter;
		}

		private class ContactFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
               try{
				// We implement here the filter logic
                String prefix=constraint.toString().toLowerCase();
				if (prefix == null || prefix.length() == 0) {
					// No filter implemented we return all the list
					ArrayList<Contact> list = new ArrayList(mContactList);
					results.values = list;
					results.count = list.size();
					
				} else {
					// We perform filtering operation
					ArrayList<Contact> list = new ArrayList(mContactList);
					ArrayList<Contact> nlist = new ArrayList();
					int count = list.size();

					for (int i = 0; i < count; i++) {
						Contact contact = list.get(i);
					       final String value = contact.getName().toLowerCase();					       
					         if (value.startsWith(prefix)){		
						     nlist.add(contact);
						   }
						
					results.values = nlist;
				    results.count = nlist.size();
					}	
				}
               }
               catch(Exception e){
   				e.printStackTrace();
   			  }   
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread. It swaps in the filtered rows as fitems, then clears the
			// adapter's own list and re-adds them so that getCount matches the size of fitems.
			try{
				if (results != null) {
					fitems = (ArrayList) results.values;

					notifyDataSetChanged();
					clear();
					if (fitems != null) {
						for (int i = 0, l = fitems.size(); i < l; i++) {
							add(fitems.get(i));
							notifyDataSetInvalidated();
						}
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			  }   
			}
		}
	}
	    
	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();	
	}
     

	/**
	 * Queries every phone row (contact id, name, number, type) sorted by display name descending.
	 * It builds a Contact from the cleaned name and number of each row, and the HashSet drops any
	 * rows that Contact treats as equal. Copying the set into ContactList gives it hash-set order
	 * rather than query order. Because this runs on a background thread, the side index is wired
	 * up through runOnUiThread.
	 */
	public void FillUpList() {
		try {	
			
		Cursor c = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE }, null, null, "display_name desc");
		HashSet<Contact> hashContactsList = new HashSet<Contact>();

		if (c.moveToFirst()) {
			do {
				Contact locContact = new Contact(FunctionsUtil.removeAllFromName(c
						.getString(1)), FunctionsUtil.removeAllFromNumber(c.getString(2)),
						c.getInt(0), c.getInt(3));
				hashContactsList.add(locContact);
			} while (c.moveToNext());
		}
		c.close();
		ContactList = new CopyOnWriteArrayList(hashContactsList);
		HashSet<String> lstPlacedData = new HashSet<String>();

		for (int tmpVal = 0; tmpVal < ContactList.size(); tmpVal++) {
			// Takes the first character of each name in upper case, e.g. "anna" becomes "A". An
			// empty name makes substring throw, and the outer catch then stops the method before
			// the side index is set up.
			lstPlacedData.add(ContactList.get(tmpVal).getName().toUpperCase(Locale.getDefault()).substring(0, 1));
		}

		final ArrayList<String> lstalpha = new ArrayList(lstPlacedData);
		Collections.sort(lstalpha);
		// The sorted letters get "*" at position 0, e.g. ["*", "A", "M"]. The click handler treats
		// that position as "show all".
		lstalpha.add(0, "*");
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				ArrayAdapter<String> alphabaticalListAdapter = new ArrayAdapter<String>(
						getActivity(), android.R.layout.simple_list_item_1, lstalpha);
				((ListView) getActivity().findViewById(R.id.sideIndex))
						.setAdapter(alphabaticalListAdapter);
				((ListView) getActivity().findViewById(R.id.sideIndex))
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int postion, long id) {
								// Position 0 passes "" to the filter, which restores the full
								// list. Any other position passes its letter, which
								// performFiltering matches without regard to case.
								if (postion != 0)
									((Filterable) ((ListView) getActivity().findViewById(
											R.id.contact_list)).getAdapter()).getFilter().filter(
											lstalpha.get(postion));
								else
									((Filterable) ((ListView) getActivity().findViewById(
											R.id.contact_list)).getAdapter()).getFilter().filter(
											"");
							}

						});
			}

		});

		}
		catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Runs on AddContactTask's worker thread. For each checked contact it looks up an email and a
	 * birthday by contact id, falling back to "-" for each. It stores a record such as
	 * "Ann#123#-#-" through the database adapter and returns true when at least one contact was
	 * checked.
	 */
	public boolean GetNumberList() {

		boolean isSelected = false;
		AutoSMSAdapter objadAdapter = new AutoSMSAdapter(getActivity());

		objadAdapter.open();
		Iterator<Contact> ite = ContactList.iterator();
		while (ite.hasNext()) {

			Contact objContact = ite.next();

			if (objContact.isSelected() == true) {
				isSelected = true;

				String name;
				String email = "-";
				String birthday = "-";
				name = objContact.getName();

				Cursor emailCur = getActivity().getContentResolver().query(
						ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
						new String[] { String.valueOf(objContact.contactid) }, null);

				// When a contact has several email rows, only the last one read is kept.
				while (emailCur.moveToNext()) {
					email = emailCur
							.getString(emailCur
									.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				}
				emailCur.close();

				ContentResolver bd = getActivity().getContentResolver();
				// Selects data rows of the contact-event MIME type whose event type is birthday.
				// DATA1 holds the date exactly as the contact stores it, and the last row read
				// wins.
				Cursor bdc = bd.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data.DATA1 },
						ContactsContract.Data.CONTACT_ID + " = "	+ String.valueOf(objContact.contactid)
								+ " AND " + ContactsContract.Data.MIMETYPE
								+ " = 'vnd.android.cursor.item/contact_event'" + " AND "
								+ ContactsContract.CommonDataKinds.Event.TYPE + " = " + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, null,
						ContactsContract.Data.DISPLAY_NAME);
				if (bdc.getCount() > 0) {
					while (bdc.moveToNext()) {
						birthday = bdc.getString(0);
					}
				}
				bdc.close();

				if(type == 1)
				objadAdapter.insertLiveContact(name+"#"+objContact.getNumber()+"#"+email+"#"+birthday);	
				else
				objadAdapter.insertLiveContact1(name+"#"+objContact.getNumber()+"#"+email+"#"+birthday);

			}
		}

		objadAdapter.close();
		return isSelected;
	}

	/**
	 * Maps GetNumberList's outcome to a code. Code 1 means something was saved and the activity
	 * finishes; -1 means nothing was checked and a recipient toast appears; 0 means an exception
	 * occurred and an error toast appears.
	 */
	private class AddContactTask extends AsyncTask<Void, Void, BasicResponse> {
		/**
		 * The dialog is built from getActivity() when the task is constructed, so the task must be
		 * created while the fragment is attached.
		 */
		private ProgressDialog dialog = new ProgressDialog(getActivity());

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
				 if(GetNumberList()){
					 bResp.setCode(1);
				 }
				 else{
					bResp.setCode(-1); 
				 }

			} catch (Exception e) {
				bResp.setCode(0);
				e.printStackTrace();
			}
			return bResp;
		}

		@Override
		protected void onPostExecute(BasicResponse result) {
			try {
				
				if (dialog != null) {
					dialog.dismiss();
				}
				if (result.getCode() == 1) {
					getActivity().finish();
				}
				if (result.getCode() == 0) {
					Toast.makeText(getActivity(),
							getResources().getString(R.string.text_error), Toast.LENGTH_LONG)
							.show();
				}
				if (result.getCode() == -1) {
				Toast.makeText(getActivity(), getResources().getString(R.string.text_atleastone_recipient), Toast.LENGTH_LONG).show();
			}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs FillUpList in the background. On code 1 it builds the ContactAdapter and shows the side
	 * index; on code 0 it shows an error toast.
	 */
	private class LoadContactTask extends AsyncTask<Void, Void, BasicResponse> {
		private ProgressDialog dialog = new ProgressDialog(getActivity());

		protected void onPreExecute() {
			try {	
				dialog.setMessage(getString(R.string.text_pleasewait));
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected BasicResponse doInBackground(Void... params) {

			BasicResponse bResp = new BasicResponse();
			try {
				FillUpList();
				bResp.setCode(1);
			} catch (Exception e) {
				bResp.setCode(0);
				bResp.setDescription(e.getMessage());
				e.printStackTrace();
			}
			return bResp;
		}

		@Override
		protected void onPostExecute(BasicResponse result) {
			try {
				
				if (dialog != null) {
					dialog.dismiss();
				}
				if (result.getCode() == 1) {
					try {

						// The adapter is built here, after FillUpList has replaced ContactList, so
						// it wraps the loaded contacts rather than the empty list set in
						// onCreateView.
						adapter = new ContactAdapter(getActivity(), ContactList);						
						((ListView) getActivity().findViewById(R.id.sideIndex)).setVisibility(View.VISIBLE);
						((ListView) getActivity().findViewById(R.id.contact_list)).setAdapter(adapter);
					
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				if (result.getCode() == 0) {
					Toast.makeText(getActivity(), getString(R.string.text_error),
							Toast.LENGTH_LONG).show();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		View v=  inflater.inflate(R.layout.contacts_fragment, container, false);

        if (null != getActivity().getIntent().getExtras()) {
            Bundle b = getActivity().getIntent().getExtras();
            if (b.containsKey("type")) {
			    type = b.getInt("type");
			}
        }
        
		// Starts with an empty list, so that GetNumberList has something to iterate if the add
		// button is tapped before loading finishes.
		ContactList = new CopyOnWriteArrayList<Contact>();
		v.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The pool executor lets saving run alongside a load that is still in progress,
				// instead of queuing behind it on the default serial executor.
				new AddContactTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			};
		});
		 new LoadContactTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
		
		return v;
	}
}
