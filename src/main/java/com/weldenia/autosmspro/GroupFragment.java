/*
 * Shows the device's contact groups as a tickable list and stages their members' numbers as
 * recipients. LoadGroupTask runs FillGroupList off the UI thread, which rebuilds the account table
 * and GroupList, and then attaches a GroupAdapter whose checkboxes write each tick into that
 * list's Contact objects. The type dialog writes its ticks into _selections. The add button runs
 * AddGroupTask, whose GetNumberList reads GroupList, _selections and the account table that
 * FillGroupList wrote, so loading has to finish before adding means anything. The result code then
 * either closes the host activity or shows a toast.
 */
package com.weldenia.autosmspro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.data.Contact;
import com.example.database.AutoSMSAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Groups tab of ContactsFragmentActivity. It lists the contact groups and adds the members of the
 * ticked groups, with the phone types chosen in the type dialog, to the same recipient table as
 * the contacts tab ("type" 1 insertLiveContact, any other value insertLiveContact1).
 */
public class GroupFragment extends Fragment {

	/**
	 * Replaced wholesale by FillGroupList on a background thread; the adapter is built from
	 * whatever list this field holds when loading finishes, so the ticks live in that list's
	 * Contact objects.
	 */
	private List<Contact> GroupList = new ArrayList<Contact>();
	/**
	 * Order follows _options: 0 mobile, 1 home, 2 work, 3 main, 4 other.
	 */
	protected boolean[] _selections = new boolean[5];
	/**
	 * Built in onCreateView and used as the dialog's labels; its order must match the Phone.TYPE
	 * switch in GetNumberList.
	 */
	private String[] _options;
	/**
	 * Stays 1 when the intent has no "type" extra, and decides which insert method receives the
	 * recipients.
	 */
	int type = 1;

	public static GroupFragment newInstance() {
		return new GroupFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.group_fragment, container, false);
		// The extra is read from the host activity's intent, not from fragment arguments.
		if (null != getActivity().getIntent().getExtras() && getActivity().getIntent().getExtras().containsKey("type")) {
			type = getActivity().getIntent().getExtras().getInt("type");
		}
		_options = new String[]{getString(R.string.text_mobile), getString(R.string.text_home), getString(R.string.text_work), getString(R.string.text_main), getString(R.string.text_other)};
		v.findViewById(R.id.btn_selecttype).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity()).setTitle(R.string.text_select_phonetype)
						.setMultiChoiceItems(_options, _selections, new DialogInterface.OnMultiChoiceClickListener() {
							// The dialog writes the ticks into _selections only when it has a listener.
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							}
						})
						.setPositiveButton(android.R.string.yes, null).show();
			}
		});
		v.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If this is tapped before the load task has replaced GroupList, the initial empty
				// list has no ticked group, so the result is -1.
				new AddGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		// The list is filled again each time the view is created, and it appears only after the
		// background query returns.
		new LoadGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return v;
	}

	/**
	 * One row per distinct group title; the account table keeps every group id under its title,
	 * as in ViewContact.
	 */
	public void FillGroupList() {
		Cursor groupCur = getActivity().getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
				new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE}, null, null, null);
		AutoSMSAdapter objAdapter = new AutoSMSAdapter(getActivity());
		objAdapter.open();
		// Clearing first means that each load rewrites the table, so ids of deleted groups do not
		// linger.
		objAdapter.removeAllAccountEntries();
		// The set merges groups that share a title, for example the same name in two accounts,
		// into one row; its iteration order decides the row order.
		HashSet<String> titles = new HashSet<String>();
		while (groupCur.moveToNext()) {
			titles.add(groupCur.getString(1));
			objAdapter.insertAccountEntry(groupCur.getInt(0), groupCur.getString(1));
		}
		groupCur.close();
		objAdapter.close();
		GroupList = new ArrayList<Contact>();
		for (String title : titles) {
			GroupList.add(new Contact(title, "0"));
		}
	}

	/**
	 * Returns -1 when no group is ticked, -2 when no phone type is chosen, else 1 after storing
	 * "name#number#email#birthday" for each member number of a chosen type.
	 */
	public int GetNumberList() {
		boolean isSelected = false;
		for (Contact group : GroupList) {
			// Ors every row's tick, so a single ticked group is enough to continue.
			isSelected |= group.isSelected();
		}
		if (!isSelected) {
			return -1;
		}
		// Arrays.toString gives text such as "[false, true, false, false, false]", which contains
		// "true" exactly when at least one type is ticked.
		if (!Arrays.toString(_selections).contains("true")) {
			return -2;
		}
		ContentResolver cr = getActivity().getContentResolver();
		HashSet<String> mReceipList = new HashSet<String>();
		AutoSMSAdapter objAdapter = new AutoSMSAdapter(getActivity());
		objAdapter.open();
		for (Contact group : GroupList) {
			// A comma list of the group ids stored under this title; an empty list means nothing
			// to query.
			String ids = objAdapter.getAccountIdList(group.getName());
			if (!group.isSelected() || ids.length() == 0) {
				continue;
			}
			// The mimetype is appended as the last bind argument, so ids "3,7" give args ["3",
			// "7", mimetype], a length of 3.
			String[] args = (ids + "," + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE).split(",");
			// Makes one "?," for each id: with args of length 3, two NUL chars become "?,?,", and
			// the substring below trims it to "?,?", giving "in (?,?) AND mimetype=?".
			String marks = new String(new char[args.length - 1]).replace("\0", "?,");
			Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI,
					new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME},
					ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " in (" + marks.substring(0, marks.length() - 1) + ") AND "
							+ ContactsContract.Data.MIMETYPE + "=?", args, null);
			// A contact in several chosen groups comes back more than once; identical result
			// strings collapse in the HashSet.
			while (cursor.moveToNext()) {
				String[] contactId = new String[]{cursor.getString(0)};
				String email = "-";
				String birthday = "-";
				Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						new String[]{ContactsContract.CommonDataKinds.Email.DATA},
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", contactId, null);
				// Keeps the last email row, or "-" when the contact has none; the birthday loop
				// below works the same way.
				while (emailCur.moveToNext()) {
					email = emailCur.getString(0);
				}
				emailCur.close();
				Cursor bdc = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Event.START_DATE},
						ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND "
								+ ContactsContract.CommonDataKinds.Event.TYPE + " = ?",
						new String[]{contactId[0], ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
								String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)}, null);
				while (bdc.moveToNext()) {
					birthday = bdc.getString(0);
				}
				bdc.close();
				Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						new String[]{ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER},
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", contactId, null);
				while (phones.moveToNext()) {
					int index;
					// Maps the provider's phone type to a _selections index; any other type, such
					// as a fax number, gets -1 and is never added.
					switch (phones.getInt(0)) {
						case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: index = 0; break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: index = 1; break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: index = 2; break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN: index = 3; break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER: index = 4; break;
						default: index = -1; break;
					}
					if (index >= 0 && _selections[index]) {
						// Only dashes are stripped, so "555-1234" becomes "5551234", while spaces
						// and brackets stay.
						mReceipList.add(cursor.getString(1) + "#" + phones.getString(1).replace("-", "") + "#" + email + "#" + birthday);
					}
				}
				phones.close();
			}
			cursor.close();
		}
		// Stored only after every query has run, once for each distinct string.
		for (String recipient : mReceipList) {
			if (type == 1)
				objAdapter.insertLiveContact(recipient);
			else
				objAdapter.insertLiveContact1(recipient);
		}
		objAdapter.close();
		return 1;
	}

	public class GroupAdapter extends ArrayAdapter<Contact> {
		private final Activity context;

		public GroupAdapter(Activity context, List<Contact> items) {
			super(context, R.layout.contact_item, items);
			this.context = context;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Only newly inflated rows get the hidden number and the group icon; recycled rows
			// already have them.
			if (view == null) {
				view = context.getLayoutInflater().inflate(R.layout.contact_item, null);
				view.findViewById(R.id.tvnumber).setVisibility(View.GONE);
				((ImageView) view.findViewById(R.id.img_group)).setImageResource(R.drawable.ic_group);
			}
			final CheckBox checkbox = (CheckBox) view.findViewById(R.id.contact_select);
			// The old listener is cleared first so that setChecked on a recycled row does not
			// write this row's state into the Contact it showed before.
			checkbox.setOnCheckedChangeListener(null);
			checkbox.setChecked(getItem(position).isSelected());
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					getItem(position).setSelected(isChecked);
				}
			});
			((TextView) view.findViewById(R.id.tvname)).setText(getItem(position).getName());
			return view;
		}
	}

	private class LoadGroupTask extends AsyncTask<Void, Void, BasicResponse> {
		@Override
		protected BasicResponse doInBackground(Void... params) {
			BasicResponse bResp = new BasicResponse();
			try {
				FillGroupList();
				bResp.setCode(1);
			} catch (Exception e) {
				bResp.setCode(0);
				e.printStackTrace();
			}
			return bResp;
		}

		@Override
		protected void onPostExecute(BasicResponse result) {
			// The null check covers a fragment detached before loading ends; code 0 leaves the
			// list empty without a message.
			if (result.getCode() == 1 && getActivity() != null) {
				((ListView) getView().findViewById(R.id.group_list)).setAdapter(new GroupAdapter(getActivity(), GroupList));
			}
		}
	}

	/**
	 * Result codes as ContactsFragment's AddContactTask: 1 stored and the activity finishes, -1
	 * nothing selected, -2 no phone type chosen, 0 an exception.
	 */
	private class AddGroupTask extends AsyncTask<Void, Void, BasicResponse> {
		/**
		 * Created when the task is constructed on the UI thread, so getActivity must be non-null
		 * at the time of the tap.
		 */
		private ProgressDialog dialog = new ProgressDialog(getActivity());

		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.text_pleasewait));
			dialog.show();
		}

		@Override
		protected BasicResponse doInBackground(Void... params) {
			BasicResponse bResp = new BasicResponse();
			try {
				bResp.setCode(GetNumberList());
			} catch (Exception e) {
				bResp.setCode(0);
				e.printStackTrace();
			}
			return bResp;
		}

		@Override
		protected void onPostExecute(BasicResponse result) {
			dialog.dismiss();
			if (result.getCode() == 1) {
				// Success closes the whole host activity, not just this tab.
				getActivity().finish();
			} else if (result.getCode() == -1) {
				Toast.makeText(getActivity(), R.string.text_atleastone_recipient, Toast.LENGTH_LONG).show();
			} else if (result.getCode() == -2) {
				Toast.makeText(getActivity(), R.string.text_group_alert, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getActivity(), R.string.text_error, Toast.LENGTH_LONG).show();
			}
		}
	}
}
