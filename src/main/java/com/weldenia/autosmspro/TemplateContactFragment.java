/*
 * Shows the device's contacts in a searchable list with an alphabetical side index, and opens a
 * template detail screen for a chosen contact. onCreateView inflates the layout and starts
 * LoadContactsTask, which shows a progress dialog and runs fillupContact on a pool thread to read
 * contact IDs and names sorted by name. When the task finishes, it sets a ContactAdapter over that
 * list on the UI thread. fillupContact also builds the side index of distinct first letters,
 * headed by "All". Both the search box and the side index drive the adapter's filter, and the
 * shared searchType field tells the filter whether to match anywhere in a name (1) or only at its
 * start (2).
 */
package com.weldenia.autosmspro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.data.Contact;
import com.rey.material.widget.Button;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

public class TemplateContactFragment extends Fragment {
	public static TemplateContactFragment newInstance() {
		return new TemplateContactFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.templates_contact, container,
				false);
		// The list is created anew on each view inflation, before the loader task fills it.
		lstContactLogText = new ArrayList<Contact>();
		EditText editSearch = (EditText) v.findViewById(R.id.edit_search);
		editSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
					// Typed text is a substring search; the mode is set before filter() because
					// the filter reads searchType when it runs.
					searchType = 1;
					((Filterable) ((ListView) v.findViewById(R.id.contact_list))
							.getAdapter()).getFilter().filter(s);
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
		// The shared thread pool is used instead of the default serial executor, so loading does
		// not wait behind other AsyncTasks.
		new LoadContactsTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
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
	 * 1 means match anywhere in the name (search box), 2 means match at the start (side-index
	 * letter); read by ContactFilter.
	 */
	int searchType = 1;
	/**
	 * Contacts with a non-null name, filled by fillupContact; the adapter is built from it and the
	 * send button reads from it by row position.
	 */
	ArrayList<Contact> lstContactLogText;
	ArrayList<Contact> lstFilterLogText;
	HashSet<String> hasSet = null;

	/**
	 * Queries the contacts provider, so it is called from the loader's worker thread after
	 * lstContactLogText exists; view setup is posted back to the UI thread because views can't be
	 * touched from the worker.
	 */
	public void fillupContact() {
		try {
			Contact objContact;
			Cursor c = getActivity()
					.getContentResolver()
					.query(ContactsContract.Contacts.CONTENT_URI,
							new String[] { ContactsContract.Contacts._ID,
									ContactsContract.Contacts.DISPLAY_NAME, },
							null,
							null,
							ContactsContract.Contacts.DISPLAY_NAME
									+ " asc");
			if (c.moveToNext()) {
				do {
					String name = c
							.getString(c
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					// Contacts without a display name are skipped, so neither the list nor the
					// index sees null names.
					if (name != null) {
						objContact = new Contact(
								c.getInt(c
										.getColumnIndex(ContactsContract.Contacts._ID)),
								name);
						lstContactLogText.add(objContact);
					}

				} while (c.moveToNext());

			}
			c.close();
			// Example: names Bob, alice and Ann give first letters B, A, A, which the set reduces
			// to A and B; after sorting and prepending, the index reads All, A, B.
			HashSet<String> lstPlacedData = new HashSet<String>();
			for (int i = 0; i < lstContactLogText.size(); i++) {
				lstPlacedData.add(lstContactLogText.get(i).getName()
						.toUpperCase(Locale.getDefault()).substring(0, 1));
			}
			final ArrayList<String> lstalpha = new ArrayList<String>(
					lstPlacedData);
			Collections.sort(lstalpha);
			lstalpha.add(0, "All");
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ArrayAdapter<String> alphabaticalListAdapter = new ArrayAdapter<String>(
							getActivity(),
							android.R.layout.simple_list_item_1, lstalpha);
					((ListView) getActivity().findViewById(R.id.sideIndex))
							.setAdapter(alphabaticalListAdapter);
					((ListView) getActivity().findViewById(R.id.sideIndex))
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(
										AdapterView<?> parent,
										View clickedView, int postion, long id) {
									// Position 0 is the "All" entry, which clears the filter; any
									// other row filters to names starting with that letter, in
									// either case.
									if (postion != 0) {
										searchType = 2;
										((Filterable) ((ListView) getActivity()
												.findViewById(R.id.contact_list))
												.getAdapter()).getFilter()
												.filter(lstalpha.get(postion));
									} else {
										searchType = 1;
										((Filterable) ((ListView) getActivity()
												.findViewById(R.id.contact_list))
												.getAdapter()).getFilter()
												.filter("");
									}

								}
							});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rows currently shown, replaced by each published filter result; getView reads names from it
	 * by position.
	 */
	private ArrayList<Contact> fitems;

	/**
	 * Keeps ContactList as an unfiltered copy of the loaded contacts, so each filter runs against
	 * the full set rather than the last result.
	 */
	public class ContactAdapter extends ArrayAdapter<Contact> {
		String[] sections;
		private final Activity context;
		private ArrayList<Contact> ContactList;

		private Filter filter;

		public ContactAdapter(Activity context, ArrayList<Contact> items) {
			super(context, R.layout.templatecontact_item, items);
			this.context = context;
			// The base ArrayAdapter works on the passed list itself and publishResults changes it
			// through clear() and add(), so these copies keep the full set.
			ContactList = new ArrayList<Contact>(items);
			TemplateContactFragment.this.fitems = new ArrayList<Contact>(items);
			this.filter = new ContactFilter();

		}

		class ViewHolder {

			protected TextView name;
			Button mSendNow;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;
			try {

				// Row views are reused; only a newly inflated one gets a ViewHolder, so the
				// findViewById lookups run once per row view.
				if (convertView == null) {
					LayoutInflater inflater = context.getLayoutInflater();
					view = inflater.inflate(R.layout.templatecontact_item,
							null);
					final ViewHolder viewHolder = new ViewHolder();
					viewHolder.name = (TextView) view.findViewById(R.id.tvname);
					viewHolder.mSendNow = (Button)view.findViewById(R.id.btn_send_now);
					view.setTag(viewHolder);
				} else {
					view = convertView;
				}
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.name.setText(fitems.get(position).getName());
				// The listener is set on every bind so a recycled row's button does not keep the
				// position it was first bound with.
				holder.mSendNow.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try{
							
						// Finishes this screen before starting the detail one, and passes along
						// the "reschedule" flag from this activity's own intent.
						getActivity().finish();
						startActivity(new Intent(getActivity(),TemplateContactDetail.class).putExtra("contactid", lstContactLogText.get(position).contactid+"").putExtra("displayname", lstContactLogText.get(position).getName()).putExtra("reschedule", getActivity().getIntent().getBooleanExtra("reschedule", false)));
						}catch(Exception ce){
							ce.printStackTrace();
						}						
					}
				});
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
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				try {
					// Both the constraint and each name are lowercased, so matching ignores case.
					String prefix = constraint.toString().toLowerCase();
					if (prefix == null || prefix.length() == 0) {
						ArrayList<Contact> list = new ArrayList<Contact>(
								ContactList);
						results.values = list;
						results.count = list.size();
					} else {
						{
							ArrayList<Contact> nlist = new ArrayList<Contact>();
							ArrayList<Contact> list = new ArrayList<Contact>(
									ContactList);
							int count = list.size();
							for (int i = 0; i < count; i++) {
								Contact contact = list.get(i);
								String value = contact.getName()
										.toLowerCase();
								// Example: constraint "an" with searchType 1 keeps "Joan" and
								// "Ann"; with searchType 2 only "Ann".
								if (searchType == 1) {
									if (value.contains(prefix)) {
										nlist.add(contact);
									}
								} else {
									if (value.startsWith(prefix)) {
										nlist.add(contact);

									}

								}

								results.values = nlist;
								results.count = nlist.size();
							}
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				try {
					if (results != null) {
						// Runs on the UI thread; the rows are rebuilt from the result through
						// clear() and add().
						fitems = (ArrayList<Contact>) results.values;
						notifyDataSetChanged();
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
	}

	private class LoadContactsTask extends
			AsyncTask<Void, Void, BasicResponse> {
		/**
		 * Created when the task is constructed, so the fragment must be attached then, since
		 * getActivity() supplies the dialog's context.
		 */
		private ProgressDialog dialog = new ProgressDialog(getActivity());

		@Override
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
				fillupContact();
				bResp.setCode(1);
			} catch (Exception e) {
				bResp.setCode(0);
				e.printStackTrace();
			}
			return bResp;
		}

		@Override
		protected void onPostExecute(BasicResponse result) {
			try {
				if (dialog != null)
					dialog.dismiss();
				// Code 1 sets the adapter over the loaded contacts; code 0 shows an error toast
				// instead.
				if (result.getCode() == 1) {
					((ListView) getActivity().findViewById(R.id.contact_list))
							.setAdapter(new ContactAdapter(getActivity(),
									lstContactLogText));
				}
				if (result.getCode() == 0) {
					Toast.makeText(getActivity(),
							getString(R.string.text_error), Toast.LENGTH_LONG)
							.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
