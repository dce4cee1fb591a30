/*
 * Shows SMS messages from an XML backup file in the AutoSMS folder as a chat-style list and lets
 * each one be written back into the device's SMS store. onCreate reads the "filename" extra and
 * starts LoadMessageBackup on the thread pool; its background step calls fillUpMessages, which
 * fills the shared objSMSDetailList. On success onPostExecute attaches a MessageAdapter that reads
 * that list directly, and on failure it shows an error toast. Each row's restore button asks
 * FunctionsUtil.checkisRestoreMessageExists and, only when it returns 1, inserts the message into
 * the inbox or sent provider according to its type.
 */
package com.weldenia.autosmspro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.PreferenceSetting;
import com.weldenia.data.SMSDetail;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ViewMessageBackup extends Activity {
	private List<SMSDetail> objSMSDetailList;
	LoadMessageBackup objLoadBackup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_with_toolbar);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String mFileName = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mFileName = extras.getString("filename");

		}
		objLoadBackup = new LoadMessageBackup();
		objLoadBackup.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mFileName);

	}

	/**
	 * Runs on the background thread and builds one SMSDetail per "message" element; eleven
	 * attributes are required, so any missing one throws NullPointerException and a non-numeric
	 * id, date, locked or read throws NumberFormatException, both rethrown wrapped in
	 * RuntimeException.
	 */
	public void fillUpMessages(String filename) {
		try {
			objSMSDetailList = null;
			objSMSDetailList = new ArrayList<SMSDetail>();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new File(Environment.getExternalStorageDirectory() + "/AutoSMS/" + filename));
			NodeList nodeList = doc.getElementsByTagName("message");
			int size = nodeList.getLength();
			for (int x = 0; x < size; x++) {
				SMSDetail objSMSDetail = new SMSDetail();
				objSMSDetail.id = Integer.parseInt(nodeList.item(x).getAttributes().getNamedItem("_id")
						.getNodeValue());
				objSMSDetail.type = nodeList.item(x).getAttributes().getNamedItem("type").getNodeValue();
				objSMSDetail.readTime = nodeList.item(x).getAttributes().getNamedItem("readabletime").getNodeValue();
				objSMSDetail.recieptnist = nodeList.item(x).getAttributes().getNamedItem("address").getNodeValue();
				objSMSDetail.reciptDetail = nodeList.item(x).getAttributes().getNamedItem("number").getNodeValue();
				// The body is stored URL-encoded; decoding turns "See+you%3F" into "See you?".
				objSMSDetail.messge = URLDecoder.decode(nodeList.item(x).getAttributes().getNamedItem("body")
						.getNodeValue(), "UTF-8");
				// Epoch milliseconds, used both for the displayed time and as the restored "date"
				// column.
				objSMSDetail.date = Long.parseLong(nodeList.item(x).getAttributes().getNamedItem("date").getNodeValue());
				objSMSDetail.locked = Integer.parseInt(nodeList.item(x).getAttributes().getNamedItem("locked")
						.getNodeValue());
				objSMSDetail.service_center = nodeList.item(x).getAttributes().getNamedItem("service_center")
						.getNodeValue();
				objSMSDetail.subject = nodeList.item(x).getAttributes().getNamedItem("subject").getNodeValue();
				objSMSDetail.read = Integer.parseInt(nodeList.item(x).getAttributes().getNamedItem("read").getNodeValue());
				objSMSDetailList.add(objSMSDetail);

			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	private class LoadMessageBackup extends AsyncTask<String, Void, BasicResponse> {

		private ProgressDialog dialog = new ProgressDialog(ViewMessageBackup.this);
		/**
		 * onPreExecute replaces this with a new instance before the background step sets its code.
		 */
		BasicResponse bResp = new BasicResponse();

		@Override
		public void onPreExecute() {
			try {
				bResp = new BasicResponse();

				dialog.setMessage("Please wait...");

				dialog.show();

			} catch (Exception e) {

				e.printStackTrace();

			}
		}

		@Override
		protected BasicResponse doInBackground(String... filename) {
			try {

				fillUpMessages(filename[0]);
				bResp.setCode(1);

			} catch (Exception ce) {
				ce.printStackTrace();
				// Unlike the code-1 path, no description is recorded; the toast shown later is
				// generic.
				bResp.setCode(0);
			}
			return bResp;
		}

		@Override
		public void onPostExecute(BasicResponse result) {
			try {

				if (dialog != null) {
					dialog.dismiss();
					// Clearing the reference makes the null check skip dismissal on any later
					// call.
					dialog = null;
				}
				if (result.getCode() == 0) {
					Toast.makeText(getApplicationContext(), "Error:", Toast.LENGTH_LONG).show();
				}

				if (result.getCode() == 1) {
					// The adapter is created only after a full parse, so getCount never sees a
					// list still being filled.
					ListView listView = (ListView) findViewById(R.id.list_view);

					listView.setAdapter(new MessageAdapter(ViewMessageBackup.this));

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class MessageAdapter extends BaseAdapter {

		Activity mContext;

		public MessageAdapter(Activity context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return objSMSDetailList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the SMSDetail; row data is always taken from
			// objSMSDetailList by index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView mRecipient;
			TextView mMessage;
			ImageButton mRestoreButton;
			TextView mTime;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			try {
				if (convertView == null) {
					// A row is inflated only when no recycled view is offered; the holder is
					// stored as the tag so recycled rows skip the findViewById lookups.
					view = mContext.getLayoutInflater().inflate(R.layout.backupchatitem, null);
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.mRecipient = (TextView) view.findViewById(R.id.tvrecipient);
					viewHolder.mMessage = (TextView) view.findViewById(R.id.tvmessage);
					viewHolder.mRestoreButton = (ImageButton) view.findViewById(R.id.btn_restore);
					viewHolder.mTime = (TextView) view.findViewById(R.id.tvtime);

					view.setTag(viewHolder);
				} else {
					view = convertView;
				}

				ViewHolder holder = (ViewHolder) view.getTag();

				holder.mMessage.setText(objSMSDetailList.get(position).messge);
				// Type "2" gets the ic_sent bubble aligned right and type "1" the ic_receive
				// bubble aligned left; any other number matches neither branch and the row keeps
				// the styling of whatever it showed before. A non-numeric type throws here, and
				// the catch below logs it and returns the partly filled row.
				if (Integer.parseInt(objSMSDetailList.get(position).type) == 2) {
					PreferenceSetting sharedPreferences = PreferenceSetting.getInstance(getApplicationContext());
					if (sharedPreferences.getTheme() == 1) {
						holder.mMessage.setBackgroundResource(R.drawable.ic_sent);
						holder.mMessage.setTextColor(getResources().getColor(R.color.theme_black));
					} else {
						holder.mMessage.setBackgroundResource(R.drawable.ic_sent);
						holder.mMessage.setTextColor(getResources().getColor(R.color.theme_black));
					}
					holder.mMessage.setGravity(Gravity.RIGHT);
				}
				if (Integer.parseInt(objSMSDetailList.get(position).type) == 1) {
					PreferenceSetting sharedPreferences = PreferenceSetting.getInstance(getApplicationContext());
					if (sharedPreferences.getTheme() == 1) {
						holder.mMessage.setBackgroundResource(R.drawable.ic_receive);
						holder.mMessage.setTextColor(getResources().getColor(R.color.theme_black));
					} else {
						holder.mMessage.setBackgroundResource(R.drawable.ic_receive);
						holder.mMessage.setTextColor(getResources().getColor(R.color.theme_black));
					}
					holder.mMessage.setGravity(Gravity.LEFT);
				}
				holder.mTime.setText(FunctionsUtil.convertMillSecondsToDate(ViewMessageBackup.this,
						objSMSDetailList.get(position).date));
				// The "number" attribute is shown unless it is the literal "Unknown", in which
				// case the raw "address" is shown instead.
				if (!objSMSDetailList.get(position).reciptDetail.equals("Unknown")) {
					holder.mRecipient.setText(objSMSDetailList.get(position).reciptDetail);
				} else {
					holder.mRecipient.setText(objSMSDetailList.get(position).recieptnist);
				}
				// A new listener is set on every bind so a recycled row restores the message at
				// its current position, not the one it was first built for.
				holder.mRestoreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Restores only when the helper returns 1; any other result shows the
						// cannot-restore toast and writes nothing.
						if (FunctionsUtil.checkisRestoreMessageExists(objSMSDetailList.get(position),
								ViewMessageBackup.this) == 1) {
							ContentValues values = new ContentValues();
							// Comma-separated recipients are split and passed to
							// FunctionsUtil.join with ";" as the separator before storing.
							values.put("address", FunctionsUtil.join(objSMSDetailList.get(position).recieptnist
									.split(","), ";"));
							values.put("service_center", objSMSDetailList.get(position).service_center);
							values.put("subject", objSMSDetailList.get(position).subject);
							values.put("body", objSMSDetailList.get(position).messge);
							values.put("locked", objSMSDetailList.get(position).locked);
							values.put("read", objSMSDetailList.get(position).read);
							values.put("date", objSMSDetailList.get(position).date);
							// Type "1" goes to the inbox URI; every other type, including "2",
							// goes to the sent URI.
							if (objSMSDetailList.get(position).type.equals("1")) {
								getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
							} else {
								getContentResolver().insert(Uri.parse("content://sms/sent"), values);
							}
							Toast.makeText(ViewMessageBackup.this, getString(R.string.alert_message_restored),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(ViewMessageBackup.this, getString(R.string.alert_message_cant_restore),
									Toast.LENGTH_LONG).show();
						}
					}
				});
			} catch (Exception e) {
				// Errors are only logged; if inflation itself failed, view is still null and null
				// is returned.
				e.printStackTrace();
			}
			return view;
		}
	}
}
