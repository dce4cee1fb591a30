/*
 * Shows a list of recipients received through intent extras, lets the user delete single entries
 * or all of them, and on destroy hands the remaining recipients back to one of several screens
 * picked by the "type" extra. onCreate starts AddRecipientTask, whose background step calls
 * fillupRecipient to build and sort mContactList; onPostExecute then binds a ReceiptAdapter or
 * shows the empty view. Row deletes change mContactList in place and rebind a fresh adapter.
 * onDestroy calls setReceipt, which encodes each remaining contact as a '#'-joined string and
 * passes the set to the chosen screen's static method.
 */
package com.weldenia.autosmspro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.data.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class ViewReceipt extends Activity {

	Typeface robotoregular;
	Typeface robotobold;
	/**
	 * Null until fillupRecipient runs, then the single list shown by the adapter, changed by
	 * deletes and read by setReceipt.
	 */
	ArrayList<Contact> mContactList = null;
	/**
	 * Rebuilt from scratch on each setReceipt call, so it never carries entries from an earlier
	 * call.
	 */
	HashSet<String> hasSet = null;
	/**
	 * Read from the "type" extra. In setReceipt, values 0 to 4 each pick a target screen and any
	 * other value sends nothing. It is also forwarded to ViewContact when adding.
	 */
	int type = 0;
	AddRecipientTask objAddRecipientTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.receipt);
			robotoregular = Typeface.createFromAsset(getAssets(),
					"Roboto-Regular.ttf");
			robotobold = Typeface
					.createFromAsset(getAssets(), "Roboto-Bold.ttf");
			((Button) findViewById(R.id.btn_done)).setTypeface(robotoregular);
			((Button) findViewById(R.id.btnAdd)).setTypeface(robotoregular);
			((TextView) findViewById(R.id.emplty_view))
					.setTypeface(robotoregular);
			((Button) findViewById(R.id.btn_deleteall))
					.setTypeface(robotoregular);
			setTitle(getResources().getString(R.string.btn_view_receipt));
			findViewById(R.id.btn_done).setOnClickListener(monClickListener);
			findViewById(R.id.btnAdd).setOnClickListener(monClickListener);
			// Loading runs in an AsyncTask, so the progress dialog stays up while the extras are
			// parsed and sorted.
			objAddRecipientTask = new AddRecipientTask();
			objAddRecipientTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		((Button) findViewById(R.id.btn_deleteall))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// With nothing to delete, a toast is shown and the screen closes
							// instead of asking for confirmation.
							if (mContactList.size() == 0) {
								Toast.makeText(
										ViewReceipt.this,
										getResources()
												.getString(
														R.string.text_no_recipients_delete),
										Toast.LENGTH_LONG).show();
								finish();
							} else {
								AlertDialog.Builder mDialog = new AlertDialog.Builder(
										ViewReceipt.this);
								mDialog.setCancelable(true);
								mDialog.setIcon(android.R.drawable.alert_dark_frame);
								mDialog.setMessage(getResources().getString(
										R.string.text_alert_delete_allrecipients));
								mDialog.setPositiveButton(
										android.R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												try {
													// Swapping in an empty list before finishing means
													// onDestroy's setReceipt hands back an empty set,
													// clearing the caller's recipients.
													mContactList = null;
													mContactList = new ArrayList<Contact>();
													finish();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
								mDialog.setNegativeButton(
										android.R.string.no,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												try {
													dialog.dismiss();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
								mDialog.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	public void setReceipt() {
		try {
			// Each contact becomes name#number#email#birthday. A contact "Ann", "555", "x", "y"
			// gives "Ann#555#x#y", and two contacts with all four fields equal collapse into one
			// set entry.
			hasSet = new HashSet<String>();
			if (mContactList != null) {
				for (int i = 0; i < mContactList.size(); i++) {
					hasSet.add(mContactList.get(i).getName() + "#"
							+ mContactList.get(i).getNumber() + "#"
							+ mContactList.get(i).getEmail() + "#"
							+ mContactList.get(i).getBirthDay());
				}
			}
			// Hand the edited recipients back to the screen selected by type
			if (type == 0) {
				ComposeSingleSMS.SetReceiptFromViewReceipt(
						getApplicationContext(), hasSet);
			} else if (type == 1) {
				RescheduleSMS.SetReceiptFromViewReceipt(getApplicationContext(),
						hasSet);
			} else if (type == 2) {
				AddForwardProfile.SetIncomingReceiptFromViewReceipt(
						getApplicationContext(), hasSet);
			} else if (type == 3) {
				AddForwardProfile.SetForwardReceiptFromViewReceipt(
						getApplicationContext(), hasSet);
			} else if (type == 4) {
				AddReplyProfile.SetReceiptFromViewReceipt(getApplicationContext(),
						hasSet);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void fillupRecipient() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The four arrays are parallel: index i of each describes the same contact.
			String mNameArray[] = extras.getStringArray("viewreceiptext");
			String mNumberArray[] = extras.getStringArray("viewreceipnumber");
			String mEmailArray[] = extras.getStringArray("emailtext");
			String mBirthDateArray[] = extras.getStringArray("birthdatetext");
			type = extras.getInt("type");
			// A list is built if any array has entries. Rows with a null name are skipped, and
			// number, email and birthday are trimmed while the name is kept as given.
			if ((mNameArray != null && mNameArray.length > 0)
					|| (mNumberArray != null && mNumberArray.length > 0)
					|| (mEmailArray != null && mEmailArray.length > 0)
					|| (mBirthDateArray != null && mBirthDateArray.length > 0)) {
				mContactList = new ArrayList<Contact>();
				for (int i = 0; i < mNameArray.length; i++) {
					if (mNameArray[i] != null) {
						mContactList.add(new Contact(mNameArray[i],
								mNumberArray[i].trim(), mEmailArray[i].trim(),
								mBirthDateArray[i].trim()));
					}
				}
			} else {
				// An empty list rather than null lets later size checks report zero recipients.
				mContactList = new ArrayList<Contact>();
			}
			// Case-insensitive name order, so "bob" sorts before "Carl"; adapter positions and row
			// deletes follow this order.
			Collections.sort(mContactList, new Comparator<Contact>() {
				@Override
				public int compare(Contact s1, Contact s2) {
					return s1.getName().compareToIgnoreCase(s2.getName());
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Runs on every destroy, so Done, Add and delete-all all hand back whatever the list
			// holds at that moment.
			setReceipt();
			mContactList = null;
			hasSet = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class AddRecipientTask extends
			AsyncTask<Void, Void, BasicResponse> {
		private ProgressDialog dialog = new ProgressDialog(ViewReceipt.this);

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
		protected BasicResponse doInBackground(final Void... params) {
			// Code 1 marks a successful load and code 0 a load that threw.
			BasicResponse bResp = new BasicResponse();
			try {
				fillupRecipient();
				bResp.setCode(1);
			} catch (final Exception e) {
				bResp.setCode(0);
				e.printStackTrace();
			}
			return bResp;
		}

		@Override
		protected void onPostExecute(final BasicResponse result) {
			try {
				if (dialog != null) {
					dialog.dismiss();
				}
				// On success, a non-empty list gets an adapter; an empty one sets the empty-view
				// text and attaches it to the list.
				if (result.getCode() == 1) {
					if (mContactList.size() > 0) {
						((ListView) findViewById(R.id.list_view))
								.setAdapter(new ReceiptAdapter(
										ViewReceipt.this));
					} else {
						((TextView) findViewById(R.id.emplty_view))
								.setText(getResources().getString(
										R.string.text_no_recipients));
						((ListView) findViewById(R.id.list_view))
								.setEmptyView(findViewById(R.id.emplty_view));
					}
				}
				if (result.getCode() == 0) {
					Toast.makeText(getBaseContext(), getString(R.string.text_error), Toast.LENGTH_LONG).show();
				}
				// Dropping the reference once the task has delivered its result.
				objAddRecipientTask = null;
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	public View.OnClickListener monClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Buttons are told apart by comparing view identity with the looked-up views.
				if (v == findViewById(R.id.btn_done)) {
					finish();
				}
				if (v == findViewById(R.id.btnAdd)) {
					// Finishing first triggers onDestroy, so the current list is handed back
					// before ViewContact opens with the same type.
					finish();
					startActivity(new Intent(ViewReceipt.this, ViewContact.class).putExtra("type", type));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Reads the outer mContactList directly rather than holding its own copy, so deletes made
	 * elsewhere show on the next bind.
	 */
	public class ReceiptAdapter extends BaseAdapter implements Filterable {
		private final Activity context;
		String[] sections;

		public ReceiptAdapter(final Activity context) {
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			View view = null;
			try {
				// Rows are inflated once and their child views cached in a ViewHolder tag;
				// recycled rows reuse that holder instead of searching again.
				if (convertView == null) {
					LayoutInflater inflator = context.getLayoutInflater();
					view = inflator.inflate(R.layout.receipt_item, null);
					final ViewHolder viewHolder = new ViewHolder();
					viewHolder.number = (TextView) view
							.findViewById(R.id.tvnumber);
					viewHolder.name = (TextView) view.findViewById(R.id.tvname);
					((TextView) view.findViewById(R.id.tvnumber))
							.setTypeface(robotoregular);
					((TextView) view.findViewById(R.id.tvname))
							.setTypeface(robotobold);
					viewHolder.imageButton = (ImageButton) view
							.findViewById(R.id.delete_item);
					view.setTag(viewHolder);
				} else {
					view = convertView;
				}
				ViewHolder holder = (ViewHolder) view.getTag();
				// The listener is set on every bind because a recycled row may now show a
				// different position; the captured position is the one from this bind.
				holder.imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// After removal, later entries shift down by one, so a fresh adapter
							// is set to redraw every row with its new position.
							mContactList.remove(position);
							((ListView) findViewById(R.id.list_view))
									.setAdapter(new ReceiptAdapter(
											ViewReceipt.this));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				holder.name.setText(mContactList.get(position).getName());
				// A number holding a comma is shown blank; for example "123,456" displays as an
				// empty number line, while the name still shows.
				if (mContactList.get(position).getNumber().contains(",")) {
					holder.number.setText("");
				} else {
					holder.number.setText(mContactList.get(position)
							.getNumber());
				}
			} catch (final Exception e) {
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
			// Returns the position index itself, not the Contact at that position.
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
}
