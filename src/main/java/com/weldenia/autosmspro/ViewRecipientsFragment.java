/*
 * Shows the SMS recipients held in the database's live-contact table and lets the user add one,
 * remove one or remove all. Each stored record is one string, "name#number#email#birthday";
 * AddRecipientTask reads them on a worker thread through fillupRecipient into its own set and
 * list, then swaps both into the fragment's fields and either sets a new ReceiptAdapter on the
 * list or shows the empty view. It runs on every onResume, on updateList and after delete-all.
 * Each change also sends a broadcast chosen by type.
 */
package com.weldenia.autosmspro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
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

public class ViewRecipientsFragment extends Fragment {
	/**
	 * Contacts shown by ReceiptAdapter, in list order. A finished load replaces the whole object
	 * rather than editing it.
	 */
	ArrayList<Contact> mContactList = null;
	/**
	 * Raw stored record strings, one per contact. This stays null until the first AddRecipientTask
	 * finishes.
	 */
	HashSet<String> mReceiptList;
	/**
	 * Kept per instance (from the arguments), as MainActivity (1) and ResheduleSMSFragmentActivity
	 * (2) may both hold one. 1 opens the contact picker with activity_type 1 and broadcasts
	 * "contact_changed". Any other value opens it with activity_type 4. Only 2 broadcasts
	 * "reshedule_contact_changed".
	 */
	int type = 1;

	/**
	 * Puts type in the arguments bundle, where onCreateView reads it back. Fragment arguments are
	 * kept by the framework when the fragment is re-created.
	 */
	public static ViewRecipientsFragment newInstance(int type) {
		ViewRecipientsFragment fragment = new ViewRecipientsFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Android re-creates fragments through this no-argument constructor, so it must stay public
	 * and empty.
	 */
	public ViewRecipientsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.view_recipient_fragment, container,
				false);
		// Precondition: the fragment was built through newInstance. Otherwise getArguments()
		// returns null here.
		type = getArguments().getInt("type");
		// Starts with an empty list so ReceiptAdapter.getCount works before the first load has
		// finished.
		mContactList = new ArrayList<Contact>();

		v.findViewById(R.id.btn_add_contact).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// activity_type tells ContactsFragmentActivity which caller it serves: 1
						// for type 1, 4 for every other type.
						if (type == 1)
							startActivity(new Intent(getActivity(),
									ContactsFragmentActivity.class).putExtra(
									"activity_type", 1));
						else
							startActivity(new Intent(getActivity(),
									ContactsFragmentActivity.class).putExtra(
									"activity_type", 4));
					}
				});

		v.findViewById(R.id.btn_delete_all).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A confirmation dialog guards delete-all. Nothing is removed unless the
						// positive action is chosen.
						Dialog.Builder builder = new SimpleDialog.Builder(
								R.style.SimpleDialogLight) {
							@Override
							protected void onBuildDone(
									Dialog dialog) {
								dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.WRAP_CONTENT);
								// The built dialog is kept in the builder's mDialog so both action
								// handlers can dismiss it.
								mDialog = dialog;
							}

							@Override
							public void onPositiveActionClicked(
									DialogFragment fragment) {
								super.onPositiveActionClicked(fragment);

								// The table is reset first, then the in-memory set and list are
								// cleared, so the broadcast below goes out after both are empty.
								AutoSMSAdapter objAdapter = new AutoSMSAdapter(
										getActivity());
								objAdapter.open();
								objAdapter.resetLiveContact();
								objAdapter.close();
								// To empty Receptlist

								mReceiptList.clear();
								// To empty Contactlist
								mContactList.clear();

								mDialog.dismiss();

								if (type == 1) {
									getActivity().sendBroadcast(
											new Intent("contact_changed"));
								} else if (type == 2) {
									getActivity().sendBroadcast(
											new Intent("reshedule_contact_changed"));
								}
								// Reloads from the now-reset table. This redraws the list and
								// shows the empty view.
								new AddRecipientTask()
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR);
							}

							@Override
							public void onNegativeActionClicked(
									DialogFragment fragment) {
								super.onNegativeActionClicked(fragment);

								mDialog.dismiss();
							}
						};
						// Positive action reads btn_done and negative reads btn_cancel. The title
						// comes from text_alert_delete_allrecipients.
						builder.positiveAction(
								getResources().getString(R.string.btn_done))
								.negativeAction(
										getResources().getString(
												R.string.btn_cancel));
						builder.title(getString(R.string.text_alert_delete_allrecipients));

						DialogFragment fragment = DialogFragment.newInstance(builder);
						fragment.show(getFragmentManager(), null);
					}
				});
		return v;

	}

	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();
		// The list is reloaded each time the fragment resumes, which picks up contacts added in
		// ContactsFragmentActivity. Tasks run on the thread pool, so two may overlap; each fills
		// its own collections, and the last one to finish sets the fields.
		new AddRecipientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void fillupRecipient(HashSet<String> mReceiptList, ArrayList<Contact> mContactList) {
		// This runs on a background thread from AddRecipientTask. It fills the task's fresh set
		// and rebuilds its list from the live-contact table, then sorts by name ignoring case.
		AutoSMSAdapter objAdapter = new AutoSMSAdapter(getActivity());
		objAdapter.open();
		Cursor c = objAdapter.getLiveContact();
		// A null or empty cursor adds nothing. The set then stays empty and the contact list ends
		// up cleared.
		if (c != null && c.moveToFirst()) {
			do {
				mReceiptList.add(c.getString(c.getColumnIndex("recptdetail")));
			} while (c.moveToNext());
		}
		objAdapter.close();
		if (mReceiptList != null) {
			Iterator<String> iterator = mReceiptList.iterator();

			// The four arrays are indexed in step with the set's iteration order. Slot i of each
			// belongs to the same record.
			String mViewReceipNameArray[] = new String[mReceiptList.size()];
			String mViewReceipNumberArray[] = new String[mReceiptList.size()];
			String mViewReceiptEmail[] = new String[mReceiptList.size()];
			String mViewReceipBday[] = new String[mReceiptList.size()];

			int index = 0;
			while (iterator.hasNext()) {
				// String.split drops trailing empty parts. "Ann#555#a@b#01-01" gives four parts,
				// but "Ann#555#a@b#" gives three and is skipped.
				String[] temp = iterator.next().split("#");
				if (temp.length == 4) {
					// A String never equals null, so all four parts of a four-part record are
					// copied.
					if (!temp[0].equals(null)) {
						mViewReceipNameArray[index] = temp[0];
					}
					if (!temp[1].equals(null)) {
						mViewReceipNumberArray[index] = temp[1];
					}
					if (!temp[2].equals(null)) {
						mViewReceiptEmail[index] = temp[2];
					}
					if (!temp[3].equals(null)) {
						mViewReceipBday[index] = temp[3];
					}
				}
				// The index advances even for skipped records. This leaves a null name slot that
				// the loop below passes over.
				index++;
			}
			// mContactList is rebuilt from what was read; an empty table (after a message is
			// scheduled) leaves it empty.
			mContactList.clear();
			// The arrays are never null here, so this holds whenever at least one record was read.
			if ((mViewReceipNameArray != null && mViewReceipNameArray.length > 0)
					|| (mViewReceipNumberArray != null && mViewReceipNumberArray.length > 0)
					|| (mViewReceiptEmail != null && mViewReceiptEmail.length > 0)
					|| (mViewReceipBday != null && mViewReceipBday.length > 0)) {
				for (int i = 0; i < mViewReceipNameArray.length; i++) {
					if (mViewReceipNameArray[i] != null) {
						// Number, email and birthday are trimmed but the name is not. The delete
						// key rebuilt in getView therefore matches the stored string only when
						// those parts had no surrounding spaces.
						mContactList.add(new Contact(mViewReceipNameArray[i],
								mViewReceipNumberArray[i].trim(),
								mViewReceiptEmail[i].trim(),
								mViewReceipBday[i].trim()));
					}
				}
			}
			Collections.sort(mContactList, new Comparator<Contact>() {
				@Override
				public int compare(Contact s1, Contact s2) {
					return s1.getName().compareToIgnoreCase(s2.getName());
				}
			});
		}
	}

	/**
	 * Public entry point for a full reload. It runs the same task as onResume.
	 */
	public void updateList(){
		new AddRecipientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Renders mContactList directly, with one row per contact and a delete button on each. After
	 * any change a new instance is set on the list rather than notifying this one.
	 */
	public class ReceiptAdapter extends BaseAdapter implements Filterable {
		private final Activity context;
		String[] sections;

		public ReceiptAdapter(Activity context) {
			this.context = context;
		}

		class ViewHolder {
			protected TextView number;
			protected TextView name;
			protected ImageButton imageButton;

		}

		@Override
		public int getCount() {
			return mContactList.size();
		}

		/**
		 * Returns the position rather than a Contact. Callers must index mContactList themselves.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View view = null;
			try {
				// Rows are reused: a recycled view keeps its ViewHolder tag, and only the listener
				// and texts are set again below.
				if (convertView == null) {
					view = context.getLayoutInflater().inflate(
							R.layout.receipt_item, null);
					final ViewHolder viewHolder = new ViewHolder();
					viewHolder.number = (TextView) view
							.findViewById(R.id.tvnumber);
					viewHolder.name = (TextView) view.findViewById(R.id.tvname);
					viewHolder.imageButton = (ImageButton) view
							.findViewById(R.id.delete_item);
					view.setTag(viewHolder);
				} else {
					view = convertView;
				}
				ViewHolder holder = (ViewHolder) view.getTag();

				// The listener is replaced on every bind, so a recycled row deletes the contact at
				// its current position, not the one it first showed.
				holder.imageButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							AutoSMSAdapter objadAdapter = new AutoSMSAdapter(
									getActivity());
							objadAdapter.open();
							// Rebuilds the "name#number#email#birthday" key from the Contact to
							// delete the same string from the table and from mReceiptList.
							objadAdapter.deleteLiveContact(mContactList
									.get(position).getName()
									+ "#"
									+ mContactList.get(position).getNumber()
									+ "#"
									+ mContactList.get(position).getEmail()
									+ "#"
									+ mContactList.get(position).getBirthDay());
							objadAdapter.close();
							mReceiptList.remove(mContactList.get(position)
									.getName()
									+ "#"
									+ mContactList.get(position).getNumber()
									+ "#"
									+ mContactList.get(position).getEmail()
									+ "#"
									+ mContactList.get(position).getBirthDay());
							// The contact is removed by index after the key was built, since the
							// key needs the entry still in the list.
							mContactList.remove(position);

							if (type == 1) {
								getActivity().sendBroadcast(
										new Intent("contact_changed"));
							} else if (type == 2) {
								getActivity().sendBroadcast(
										new Intent("reshedule_contact_changed"));
							}

							// The adapter is replaced so that positions captured by row listeners
							// match the shortened list.
							if (mContactList.size() > 0) {
								((ListView) getActivity().findViewById(
										R.id.list_view))
										.setAdapter(new ReceiptAdapter(
												getActivity()));
								getActivity().findViewById(R.id.emplty_view)
										.setVisibility(View.GONE);
								getActivity().findViewById(R.id.btn_delete_all)
										.setVisibility(View.VISIBLE);
							} else {
								getActivity().findViewById(R.id.emplty_view)
										.setVisibility(View.VISIBLE);
								((TextView) getActivity().findViewById(R.id.emplty_view)).setText(getResources().getString(R.string.text_no_recipients)); 
								getActivity().findViewById(R.id.btn_delete_all)
										.setVisibility(View.GONE);
								((ListView) getActivity().findViewById(
										R.id.list_view)).setEmptyView(getActivity().findViewById(R.id.emplty_view));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				holder.name.setText(mContactList.get(position).getName());

				// A number containing a comma shows an empty number line instead.
				if (mContactList.get(position).getNumber().contains(",")) {
					holder.number.setText("");
				} else {
					holder.number.setText(mContactList.get(position).getNumber());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}

		@Override
		public Filter getFilter() {
			// Returns no filter, so any caller of getFilter gets null.
			return null;
		}

	}


	public void onDestroy() {
		super.onDestroy();

		try {
			// mContactList is set to null on destroy. A task still running past this point fills
			// its own list and, with no activity left, leaves the views alone.
			mContactList = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// When shown and attached, the hosting activity is locked to portrait.
		if (isVisibleToUser) {
			Activity a = getActivity();
			if (a != null) {
				a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	/**
	 * Three phases run in order: onPreExecute shows a progress dialog on the UI thread,
	 * doInBackground reads the table on a worker, and onPostExecute publishes the result and
	 * updates the views.
	 */
	private class AddRecipientTask extends
			AsyncTask<Void, Void, BasicResponse> {

		private ProgressDialog dialog;
		/** Filled on the worker thread, then handed to mReceiptList and mContactList in onPostExecute. */
		private HashSet<String> receipts = new HashSet<String>();
		private ArrayList<Contact> contacts = new ArrayList<Contact>();

		/**
		 * The dialog is created only when attached, so onPostExecute must null-check it.
		 */
		protected void onPreExecute() {
			try {
				if (getActivity() != null) {
					dialog = new ProgressDialog(getActivity());
					dialog.setMessage(getString(R.string.text_pleasewait));
					dialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected BasicResponse doInBackground(Void... params) {
			BasicResponse bResp = new BasicResponse();
			try {
				// Code 1 is set only when the fragment is attached and the read completed. Any
				// exception sets 0.
				if (getActivity() != null) {
					fillupRecipient(receipts, contacts);
					bResp.setCode(1);
				}

			} catch (Exception e) {
				bResp.setCode(0);
				e.printStackTrace();
			}
			return bResp;
		}

		protected void onPostExecute(BasicResponse result) {
			try {
				if (dialog != null) {
					dialog.dismiss();
				}

				// Fields are swapped and the views updated only for a successful read while still
				// attached.
				if (result.getCode() == 1 && getActivity() != null) {
					mReceiptList = receipts;
					mContactList = contacts;

					// A non-empty list hides the empty view and shows delete-all. An empty list
					// shows text_no_recipients and hides delete-all.
					if (mContactList.size() > 0) {

						((ListView) getActivity().findViewById(R.id.list_view))
								.setAdapter(new ReceiptAdapter(getActivity()));

						getActivity().findViewById(R.id.emplty_view)
								.setVisibility(View.GONE);
						getActivity().findViewById(R.id.btn_delete_all)
								.setVisibility(View.VISIBLE);
					} else {
						((TextView) getActivity().findViewById(R.id.emplty_view)).setText(getResources().getString(R.string.text_no_recipients));
						getActivity().findViewById(R.id.emplty_view)
								.setVisibility(View.VISIBLE);
						
						getActivity().findViewById(R.id.btn_delete_all)
								.setVisibility(View.GONE);
						((ListView) getActivity().findViewById(R.id.list_view)).setEmptyView(getActivity().findViewById(R.id.emplty_view));
					}
				}
				// A failed read shows text_error as a long toast. The fields keep their previous
				// contents.
				if (result.getCode() == 0 && getActivity() != null) {
					Toast.makeText(getActivity(), getString(R.string.text_error), Toast.LENGTH_LONG).show();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
