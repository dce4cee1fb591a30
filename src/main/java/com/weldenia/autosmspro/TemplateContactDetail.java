/*
 * Shows one contact's stored details as a checkable list and hands the checked entries back, as
 * text, to the screen that opened it. onCreate reads the contact id and the caller's type from the
 * intent extras, wires the add button and the select-all box, then starts GetPhoneInfoTask. That
 * task queries the contacts provider for phones, emails, postal addresses, organization, websites
 * and birthday, collecting them in the sorted set lstContact. After a successful load, each string
 * becomes a Contact in lstContactInfo, and ContactAdapter shows one checkbox row per entry. Rows
 * and the select-all box set the selected flag on those same Contact objects, which the add button
 * then joins with the display name into the text it passes on.
 */
package com.weldenia.autosmspro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.data.Contact;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class TemplateContactDetail extends Activity {
	/**
	 * Filled on the background thread. As a TreeSet it keeps entries in natural string order and
	 * drops exact duplicates, so two identical "Mobile: 555" rows appear once, and the list is
	 * grouped by label text rather than by query order.
	 */
	TreeSet<String> lstContact;
	GetPhoneInfoTask mGetPhoneInfoTask;
	/**
	 * Holds the rows the user can select. It is replaced wholesale in onPostExecute, and its
	 * Contact objects are the ones whose selected flags getAppendText reads.
	 */
	CopyOnWriteArrayList<Contact> lstContactInfo = new CopyOnWriteArrayList<Contact>();
	/**
	 * Used by every background query as the bound contact id argument; it stays "-99" when the
	 * intent carries no extras.
	 */
	String contactId = "-99";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.templatecontactdetail);
			lstContact = new TreeSet<String>();
			// runOnUiThread called from the UI thread runs the action at once, so contactId is
			// already set before the task started below begins reading it.
			runOnUiThread(new Runnable() {
				public void run() {
					Bundle exBundle = TemplateContactDetail.this.getIntent().getExtras();
					setContentView(R.layout.templatecontactdetail);
					if(exBundle != null){
						contactId = exBundle.getString("contactid");
						findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								try {
									if (getAppendText().length() > 0) {
										// ViewTemplate passes the screen it was opened from: 0
										// ComposeSingleSMS, 1 RescheduleSMS; the template screen
										// passes none
										if (exBundle.getInt("type", -1) == 0)
											ComposeSingleSMS.GetTextFromOtherScreen(getAppendText());
										else if (exBundle.getInt("type", -1) == 1)
											RescheduleSMS.GetTextFromotherScreen(getAppendText());
										else
											TemplateScreen.setTemplate(getIntent(), getAppendText());
										// Reached only after one of the three hand-off calls
										// returns without throwing; an exception skips finish and
										// the screen stays open.
										finish();
									} else {
										Toast.makeText(TemplateContactDetail.this, getResources().getString(R.string.text_dropboxoption_alert), Toast.LENGTH_LONG).show();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						((CheckBox)findViewById(R.id.all_checked)).setOnCheckedChangeListener( new OnCheckedChangeListener() {
				            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// Both branches set every row's flag, then install a fresh adapter
								// so the visible rows redraw with the new checkbox states; they
								// differ only in the flag value.
								if(isChecked){
									for (int i = 0; i < lstContactInfo.size(); i++) {
										lstContactInfo.get(i).setSelected(true);
									}
									((ListView) findViewById(R.id.list_contact_info)).setAdapter(new ContactAdapter(TemplateContactDetail.this, lstContactInfo));
								}else{
									for (int i = 0; i < lstContactInfo.size(); i++) {
										lstContactInfo.get(i).setSelected(false);
									}
									((ListView) findViewById(R.id.list_contact_info)).setAdapter(new ContactAdapter(TemplateContactDetail.this, lstContactInfo));
								}
				            }
						});
					}
				}
			});
			mGetPhoneInfoTask = new GetPhoneInfoTask();
			mGetPhoneInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the hand-off text from the displayname extra and a newline, then each selected
	 * entry's name with its own newline, in list order. For example, displayname Ann with only
	 * "Mobile: 555" checked gives "Ann\nMobile: 555\n".
	 */
	private String getAppendText() {
		String apendText = getIntent().getExtras().getString("displayname") + "\n";
		for (int i = 0; i < lstContactInfo.size(); i++) {
			if(lstContactInfo.get(i).isSelected()){
				apendText += lstContactInfo.get(i).getName() + "\n";
			}
		}
		return apendText;
	}

	/**
	 * True only for VISIBLE; INVISIBLE and GONE both count as not visible.
	 */
	public boolean isVisible(View v) {
		return v.getVisibility() == View.VISIBLE;
	}
	
    @Override
    public void onDestroy() {
		super.onDestroy();
		try {
			mGetPhoneInfoTask = null;
			lstContact = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
		// Reopens TemplateScreen after the default back handling, forwarding the reschedule flag
		// from this activity's intent, or false if it is absent.
		startActivity(new Intent(this, TemplateScreen.class).putExtra("reschedule", getIntent().getBooleanExtra("reschedule", false)));
	}

	/**
	 * Loads all detail rows off the UI thread. The result code is 1 when every query completed and
	 * 0 when any step threw; in the second case, rows added before the failure stay in lstContact
	 * but are never shown.
	 */
	private class GetPhoneInfoTask extends AsyncTask<Void, Void, BasicResponse> {
		/**
		 * Created with the activity as context when the task is built in onCreate, shown in
		 * onPreExecute and dismissed in onPostExecute on either outcome.
		 */
		private ProgressDialog dialog = new ProgressDialog(TemplateContactDetail.this);

		protected void onPreExecute() {
			try {
				dialog.setMessage(getResources().getString(R.string.text_pleasewait));
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected BasicResponse doInBackground(final Void... params) {
			BasicResponse bResp = new BasicResponse();
			try {
				ContentResolver cr = getContentResolver();
				// Each phone row is labelled by its type: home, mobile, work and main get their
				// own label strings, and every other type falls back to the other label, giving
				// entries such as "<mobile label>: 555".
				Cursor phones = cr.query(CommonDataKinds.Phone.CONTENT_URI, null, CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
				if (phones.moveToFirst()) {
					do {
						if (phones.getInt(phones.getColumnIndex(CommonDataKinds.Phone.TYPE)) == CommonDataKinds.Phone.TYPE_HOME) {
							lstContact.add(getResources().getString(R.string.text_home) + ": " + phones.getString(phones.getColumnIndex(CommonDataKinds.Phone.NUMBER)));
						} else if (phones.getInt(phones.getColumnIndex(CommonDataKinds.Phone.TYPE)) == CommonDataKinds.Phone.TYPE_MOBILE) {
							lstContact.add(getResources().getString(R.string.text_mobile) + ": " + phones.getString(phones.getColumnIndex(CommonDataKinds.Phone.NUMBER)));
						} else if (phones.getInt(phones.getColumnIndex(CommonDataKinds.Phone.TYPE)) == CommonDataKinds.Phone.TYPE_WORK) {
							lstContact.add(getResources().getString(R.string.text_work) + ": " + phones.getString(phones.getColumnIndex(CommonDataKinds.Phone.NUMBER)));
						} else if (phones.getInt(phones.getColumnIndex(CommonDataKinds.Phone.TYPE)) == CommonDataKinds.Phone.TYPE_MAIN) {
							lstContact.add(getResources().getString(R.string.text_main) + ": " + phones.getString(phones.getColumnIndex(CommonDataKinds.Phone.NUMBER)));
						} else {
							lstContact.add(getResources().getString(R.string.text_other) + ": " + phones.getString(phones.getColumnIndex(CommonDataKinds.Phone.NUMBER)));
						}
					} while (phones.moveToNext());
				}
				phones.close();
				Cursor emailCur = cr.query(CommonDataKinds.Email.CONTENT_URI, null, CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { contactId }, null);
				if (emailCur.moveToFirst()) {
					do {
						// Email rows with a null address are skipped, and the label here is the
						// literal "Email" rather than a resource string.
						if(emailCur.getString(emailCur.getColumnIndex(CommonDataKinds.Email.DATA)) != null){
							lstContact.add("Email: " + emailCur.getString(emailCur.getColumnIndex(CommonDataKinds.Email.DATA)));
						}
					} while (emailCur.moveToNext());
				}
				emailCur.close();
				
				// Postal rows live in the generic Data table, so the mimetype filter keeps only
				// structured postal items for this contact.
				String addrWhere = CommonDataKinds.StructuredPostal.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
				String[] addrWhereParams = new String[]{ contactId, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
				Cursor addrCur = cr.query(ContactsContract.Data.CONTENT_URI, null, addrWhere, addrWhereParams, null);
				String apendAds = getResources().getString(R.string.text_address) + ": ";
				if (addrCur.moveToFirst()) {
					do {
						// Each address becomes one multi-line entry. It starts with the address
						// label prefix and the type line, then adds one labelled line for each
						// non-null field among PO box, street, city, region, postcode and country;
						// null fields add nothing.
						String ads = "";
						if (addrCur.getInt(addrCur.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE)) ==CommonDataKinds.StructuredPostal.TYPE_HOME) {
							ads += ": " + getResources().getString(R.string.text_home) + "\n";
						} else if (addrCur.getInt(addrCur.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE)) == CommonDataKinds.StructuredPostal.TYPE_WORK) {
							ads += ": " + getResources().getString(R.string.text_work) + "\n";
						} else {
							ads += ": " + getResources().getString(R.string.text_other) + "\n";
						}
						if(addrCur.getString(addrCur.getColumnIndex(CommonDataKinds.StructuredPostal.POBOX)) != null){
							ads += getResources().getString(R.string.text_pobox) + ": " + addrCur.getString(addrCur.getColumnIndex(CommonDataKinds.StructuredPostal.POBOX)) + "\n";
						}
						if(addrCur.getString(addrCur.getColumnIndex(CommonDataKinds.StructuredPostal.STREET)) != null){
							ads += getResources().getString(R.string.text_street) + ": " +  addrCur.getString(addrCur.getColumnIndex(CommonDataKinds.StructuredPostal.STREET)) + "\n";
						}
						if(addrCur.getString(addrCur.getColumnIndex(CommonDataKinds.StructuredPostal.CITY)) != null){
							ads += getResources().getString(R.string.text_city) + ": " + addrCur.getString(addrCur.getColumnIndex(CommonDataKinds.StructuredPostal.CITY)) + "\n";
						}
						if(addrCur.getString(addrCur.getColumnIndex(CommonDataKinds.StructuredPostal.REGION)) != null){
							ads += getResources().getString(R.string.text_region) + ": " + addrCur.getString(addrCur.getColumnIndex(CommonDataKinds.StructuredPostal.REGION)) + "\n";
						}
						if(addrCur.getString(addrCur.getColumnIndex(CommonDataKinds.StructuredPostal.POSTCODE)) != null){
							ads += "Post Code: " + addrCur.getString(addrCur.getColumnIndex(CommonDataKinds.StructuredPostal.POSTCODE)) + "\n";
						}
						if(addrCur.getString(addrCur.getColumnIndex(CommonDataKinds.StructuredPostal.COUNTRY)) != null){
							ads += getResources().getString(R.string.text_country) + ": " + addrCur.getString(addrCur.getColumnIndex(CommonDataKinds.StructuredPostal.COUNTRY)) + "\n";
						}
						lstContact.add(apendAds + ads);
					} while (addrCur.moveToNext());
				}
				
				String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
				String[] orgWhereParams = new String[]{ contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
				Cursor orgCur = cr.query(ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams, null);
				// Only the first organization row is used, shown as the title, a colon, then the
				// company name.
				if (orgCur.moveToFirst()) {
					String orgName = orgCur.getString(orgCur.getColumnIndex(CommonDataKinds.Organization.DATA));
					String title = orgCur.getString(orgCur.getColumnIndex(CommonDataKinds.Organization.TITLE));
					lstContact.add(title + ": " + orgName);
				}
				orgCur.close();

				String[] cols = new String[] { "data1" };
				String filter = "contact_id = ? " + " and mimetype = 'vnd.android.cursor.item/website'";
				String[] webParams = new String[] { String.valueOf(contactId) };
				// managedQuery ties this cursor to the activity's lifecycle. The projection holds
				// only data1, and each non-null website value is added without a label.
				Cursor website = managedQuery(ContactsContract.Data.CONTENT_URI, cols, filter, webParams, null);
				while (website.moveToNext()) {
					final String val = website.getString(website.getColumnIndex("data1"));
					if(val != null){
						lstContact.add(val);
					}
				}
				addrCur.close();
				ContentResolver bd = getContentResolver();
				// Only birthday events are selected: the constants are concatenated into the
				// selection and the contact id is bound as the one argument. Because the
				// projection holds only START_DATE, column 0 is the date string as stored.
				Cursor bdc = bd.query(ContactsContract.Data.CONTENT_URI, new String[]{ ContactsContract.CommonDataKinds.Event.START_DATE }, ContactsContract.Data.CONTACT_ID + " = ? AND " + "mimetype" + " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = " + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, new String[] { contactId }, ContactsContract.Contacts.DISPLAY_NAME);
				if(bdc.getCount() > 0){
					while(bdc.moveToNext()){
						String birthday = bdc.getString(0);
						lstContact.add("Birthdate: " + birthday);
					}
				}
				bdc.close();
				// Reached only if no query threw; onPostExecute uses this code to choose between
				// showing the list and showing an error toast.
				bResp.setCode(1);
			} catch (Exception e) {
				bResp.setCode(0);
				e.printStackTrace();
			}
			return bResp;
		}

		protected void onPostExecute(final BasicResponse result) {
			try {
				if (dialog != null)
					dialog.dismiss();
				if (result.getCode() == 0) {
					Toast.makeText(getBaseContext(), getResources().getString(R.string.text_error), Toast.LENGTH_LONG).show();
				} else if (result.getCode() == 1) {
					// The list is only built here after a successful load. Until then
					// lstContactInfo stays empty, so the select-all checkbox and the add button
					// find no entries if used before the load completes or after it failed.
					lstContactInfo = new CopyOnWriteArrayList<Contact>();
					// Each string becomes a Contact named by it, with an empty string as the
					// second argument, so a row's name is the full labelled entry that
					// getAppendText later copies.
					for (Iterator<String> iterator = lstContact.iterator(); iterator.hasNext();) {
						lstContactInfo.add(new Contact(iterator.next(), ""));
					}
					((ListView) findViewById(R.id.list_contact_info)).setAdapter(new ContactAdapter(TemplateContactDetail.this, lstContactInfo));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Binds each Contact to a row holding a checkbox and its name text; the secondary number view
	 * is hidden in every row.
	 */
	public class ContactAdapter extends ArrayAdapter<Contact> {
		private final Activity context;
		private ArrayList<Contact> fitems;

		public ContactAdapter(final Activity context, final CopyOnWriteArrayList<Contact> contactList) {
			super(context, R.layout.contact_item, contactList);
			this.context = context;
			// fitems is a separate list of the same Contact objects. getView indexes this copy,
			// while checkbox changes still land on the Contacts held in lstContactInfo.
			this.fitems = new ArrayList<Contact>(contactList);
		}

		@SuppressLint("InflateParams")
		public View getView(final int position, View view, final ViewGroup parent) {
			try {
				if (view == null) {
					LayoutInflater inflater = context.getLayoutInflater();
					view = inflater.inflate(R.layout.contact_item, null);
					final ViewHolder viewHolder = new ViewHolder();
					viewHolder.number = (TextView) view.findViewById(R.id.tvnumber);
					viewHolder.name = (TextView) view.findViewById(R.id.tvname);
					viewHolder.checkbox = (CheckBox) view.findViewById(R.id.contact_select);
					// The listener reads the Contact from the checkbox tag at event time, not from
					// position, so a recycled row updates whichever item it currently shows.
					viewHolder.checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
							Contact element = (Contact) viewHolder.checkbox.getTag();
							element.setSelected(buttonView.isChecked());
						}
					});
					viewHolder.number.setVisibility(View.GONE);
					view.setTag(viewHolder);
					viewHolder.checkbox.setTag(fitems.get(position));
				} else {
					((ViewHolder) view.getTag()).checkbox.setTag(fitems.get(position));
				}
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.name.setText(fitems.get(position).getName());
				// This runs after the tag was updated above because setChecked fires the listener,
				// which writes the state to the tagged Contact. In the reverse order, a recycled
				// row would copy this item's state onto the item it showed before.
				holder.checkbox.setChecked(fitems.get(position).isSelected());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}

		/**
		 * Caches a row's child views in the row's tag, so recycled rows skip the findViewById
		 * lookups.
		 */
		class ViewHolder {
			protected CheckBox checkbox;
			protected TextView name;
			protected TextView number;
		}
	}
}
