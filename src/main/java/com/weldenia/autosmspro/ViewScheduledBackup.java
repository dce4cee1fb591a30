/*
 * Lists the scheduled messages stored in a backup XML file and lets the user restore any of them
 * into the live schedule. onCreate reads the file name from the launching intent and starts
 * LoadMessageTask, whose background step calls fillUpMessages to parse the file into the shared
 * list mSMSDetails. onPostExecute then attaches a CardViewDataAdapter that binds rows straight
 * from that list. A row's restore button inserts the entry through AutoSMSAdapter and calls
 * ScheduleNewMessage to re-arm the alarm for the earliest pending send. The list is written on the
 * worker thread and read on the UI thread only after the task ends.
 */
package com.weldenia.autosmspro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.autosmspro.Utils.Const;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.SMSDetail;
import com.example.database.AutoSMSAdapter;
import com.rey.material.widget.Button;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NodeList;

public class ViewScheduledBackup extends Activity {

	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	ArrayList<SMSDetail> mSMSDetails;
	LoadMessageTask mLoadMessageTask;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_list_with_toolbar);

		Toolbar mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});

		mRecyclerView = (RecyclerView) findViewById(R.id.cards);
		mRecyclerView.setHasFixedSize(true);

		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		// The name defaults to empty when no extras arrive. A name that does not resolve to a
		// readable file ends in code 0 and the error toast rather than a crash.
		String mFileName = "";
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mFileName = extras.getString(Const.INTENT_EXTRA_FILENAME);
		}
		mLoadMessageTask = new LoadMessageTask();
		// Runs on the shared thread pool instead of the default serial executor, so this load does
		// not wait behind other AsyncTasks in the app.
		mLoadMessageTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, mFileName);
	}

	/**
	 * Parses the backup XML into mSMSDetails. Every failure (missing file, missing attribute, bad
	 * number) is printed and thrown on, so the caller reports the error instead of a partial list.
	 */
	public void fillUpMessages(final String filename) {
		try {

			// The list is replaced at the start of each parse, so a rerun never appends to rows
			// from an earlier file.
			mSMSDetails = null;
			mSMSDetails = new ArrayList<SMSDetail>();

			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations so the backup file cannot pull in external entities
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (final ParserConfigurationException pce) { pce.printStackTrace(); }
			final DocumentBuilder db = dbf.newDocumentBuilder();
			final org.w3c.dom.Document doc = db.parse(new File(Environment.getExternalStorageDirectory() + "/AutoSMS/" + filename));
			final NodeList nodeList = doc.getElementsByTagName("message");

			final int size = nodeList.getLength();
			// Every message element must carry all 17 attributes read below. getNamedItem returns
			// null for an absent one, so the following getNodeValue throws and the whole load
			// fails.
			for (int x = 0; x < size; x++) {
				final SMSDetail objSMSDetail = new SMSDetail();
				objSMSDetail.repeatDays = nodeList.item(x).getAttributes().getNamedItem("repeatdays").getNodeValue();
				objSMSDetail.readTime = nodeList.item(x).getAttributes().getNamedItem("readabletime").getNodeValue();
				objSMSDetail.date = Long.parseLong(nodeList.item(x).getAttributes().getNamedItem("scheduletime").getNodeValue());
				objSMSDetail.logid = Integer.parseInt(nodeList.item(x).getAttributes().getNamedItem("log_id").getNodeValue());
				// The message body is stored URL-encoded. Decoding as UTF-8 turns "Hi%20there" or
				// "Hi+there" into "Hi there".
				objSMSDetail.messge = URLDecoder.decode(nodeList.item(x).getAttributes().getNamedItem("sms").getNodeValue(), "UTF-8");
				objSMSDetail.recieptnist = nodeList.item(x).getAttributes().getNamedItem("receipnist").getNodeValue();
				objSMSDetail.reciptDetail = nodeList.item(x).getAttributes().getNamedItem("recptdetail").getNodeValue();
				objSMSDetail.repeat = Integer.parseInt(nodeList.item(x).getAttributes().getNamedItem("repeatno").getNodeValue());
				objSMSDetail.editbday = nodeList.item(x).getAttributes().getNamedItem("editreceiptbday").getNodeValue();
				objSMSDetail.editemail = nodeList.item(x).getAttributes().getNamedItem("editreceiptemail").getNodeValue();
				objSMSDetail.editname = nodeList.item(x).getAttributes().getNamedItem("editreceiptname").getNodeValue();
				objSMSDetail.type = nodeList.item(x).getAttributes().getNamedItem("type").getNodeValue();
				objSMSDetail.editnumber = nodeList.item(x).getAttributes().getNamedItem("editreceiptnumber").getNodeValue();
				objSMSDetail.email = nodeList.item(x).getAttributes().getNamedItem("email").getNodeValue();
				objSMSDetail.bday = nodeList.item(x).getAttributes().getNamedItem("bday").getNodeValue();
				objSMSDetail.composeTime = nodeList.item(x).getAttributes().getNamedItem("comosetime").getNodeValue();
				objSMSDetail.repeatText = nodeList.item(x).getAttributes().getNamedItem("repeattext").getNodeValue();

				mSMSDetails.add(objSMSDetail);
			}
		} catch (final Exception ce) { ce.printStackTrace(); throw new RuntimeException(ce); }
	}

	public class CardViewDataAdapter extends RecyclerView.Adapter<CardViewDataAdapter.ViewHolder> {
		public ArrayList<SMSDetail> mDataset;

		public class ViewHolder extends RecyclerView.ViewHolder {
			protected TextView tvreceipt;
			protected TextView tvRemaining;
			protected TextView tvOcu;
			protected TextView tvrepeat;
			protected TextView tvMessge;
			protected Button mReTransmit;
			LinearLayout mLinearLayout;
			protected Button mDeleteBtn;
			protected TextView tvtime;

			public ViewHolder(final View view) {
				super(view);
				tvreceipt = (TextView) view.findViewById(R.id.tvreceipt);
				tvRemaining = (TextView) view.findViewById(R.id.tvremain);
				tvOcu = (TextView) view.findViewById(R.id.tvocc);
				tvrepeat = (TextView) view.findViewById(R.id.tvrepeat);
				tvMessge = (TextView) view.findViewById(R.id.tvmessage);
				mReTransmit = (Button) view.findViewById(R.id.retransmit_item);
				mLinearLayout = (LinearLayout) view.findViewById(R.id.lay_occurance);
				mDeleteBtn = (Button) view.findViewById(R.id.delete_item);
				tvtime = (TextView) view.findViewById(R.id.tvtime);
				// The occurrence row and the delete button are hidden for every backup row, so a
				// backup card offers restore but not delete.
				mLinearLayout.setVisibility(View.GONE);
				mDeleteBtn.setVisibility(View.GONE);
			}
		}

		public CardViewDataAdapter(final ArrayList<SMSDetail> myDataset) {	mDataset = myDataset; }

		@Override
		public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			final View itemLayoutView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.smslistcontent, parent, false);
			return new ViewHolder(itemLayoutView);
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, final int position) {
			// The listener captures position at bind time. It is rebuilt on every bind, so a
			// recycled holder always points at its current row.
			holder.mReTransmit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final AutoSMSAdapter objAdapter = new AutoSMSAdapter(ViewScheduledBackup.this);
					objAdapter.open();
					// Restores only when checkIsScheduledRestore returns exactly 1. Any other
					// value shows the cannot-restore toast and writes nothing.
					if (objAdapter.checkIsScheduledRestore(mSMSDetails.get(position)) == 1) {

						// The entry gets a fresh id from getSingleSMSMaxId and is marked active
						// before it is inserted. The occurrence row is keyed by that same id, so
						// these assignments must come first.
						mSMSDetails.get(position).logid = objAdapter.getSingleSMSMaxId();
						mSMSDetails.get(position).active = 1;

						// One-off messages (repeat 0) get an occurrence entry of 1, 1; repeating
						// ones get 20, 20. Occurrence rows are added only when insertEntry reports
						// a positive result.
						if (mSMSDetails.get(position).repeat == 0) {

							if (objAdapter.insertEntry(mSMSDetails.get(position)) > 0) {

								objAdapter.insertOccurenceEntry(mSMSDetails.get(position).logid, 1, 1);
							}
						} else {

							if (objAdapter.insertEntry(mSMSDetails.get(position)) > 0) {

								objAdapter.insertOccurenceEntry(mSMSDetails.get(position).logid, 20, 20);
							}
						}

						// Called after the insert so that the new entry is already counted when
						// the earliest schedule time is looked up.
						ScheduleNewMessage();

						Toast.makeText(ViewScheduledBackup.this, getString(R.string.alert_message_restored), Toast.LENGTH_LONG).show();
					} else {

						Toast.makeText(ViewScheduledBackup.this, getString(R.string.alert_message_cant_restore), Toast.LENGTH_LONG).show();
					}
					objAdapter.close();
				}
			});

			// Rows bind from the activity's mSMSDetails rather than mDataset. Both refer to the
			// same list because onPostExecute passes mSMSDetails in.
			holder.tvtime.setText(FunctionsUtil.convertMillSecondsToDate(ViewScheduledBackup.this, mSMSDetails.get(position).date));
			holder.tvMessge.setText(mSMSDetails.get(position).messge);
			holder.tvrepeat.setText("" + mSMSDetails.get(position).repeatText);
			holder.tvreceipt.setText(mSMSDetails.get(position).reciptDetail);
		}

		@Override
		public int getItemCount() { return mSMSDetails.size(); }
	}


	private class LoadMessageTask extends AsyncTask<String, Void, BasicResponse> {

		private ProgressDialog dialog;

		/**
		 * The dialog is built in the constructor, so the task must be created on the UI thread
		 * while this activity is alive, as onCreate does.
		 */
		public LoadMessageTask() { dialog = new ProgressDialog(ViewScheduledBackup.this); }

		@Override
		protected void onPreExecute() {
			try {
				dialog.setMessage(getString(R.string.text_pleasewait));
				dialog.show();
			} catch (final Exception e) { e.printStackTrace(); }

		}

		@Override
		protected BasicResponse doInBackground(final String... filename) {
			final BasicResponse bResp = new BasicResponse();
			try {

				// fillUpMessages throws on any failure to read the file, which sets code 0.
				fillUpMessages(filename[0]);
				// Code 1 means the file parsed. Code 0 carries the exception message as the
				// description. onPostExecute checks exactly these two values.
				bResp.setCode(1);
			} catch (final Exception e) {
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
				{
					dialog.dismiss();
				}
				// Only code 1 attaches an adapter and only code 0 shows the error toast. The task
				// field is cleared either way once the dialog is gone.
				if (result.getCode() == 1) {
					mAdapter = new CardViewDataAdapter(mSMSDetails);
					mRecyclerView.setAdapter(mAdapter);

				}
				if (result.getCode() == 0) {
					Toast.makeText(getBaseContext(), getString(R.string.text_error), Toast.LENGTH_LONG).show();
				}
				mLoadMessageTask = null;

			} catch (final Exception e) { e.printStackTrace(); }
		}
	}

	public void ScheduleNewMessage() {
		try {

			final AutoSMSAdapter objAutoSMSAdapter = new AutoSMSAdapter(this);
			objAutoSMSAdapter.open();
			// Earliest stored schedule time. The alarm is armed only if getALLEntryByTime finds
			// entries at that time; otherwise nothing is set.
			final long minTime = objAutoSMSAdapter.getMinScheduleTime();
			final Cursor cursor = objAutoSMSAdapter.getALLEntryByTime(minTime);
			if (cursor.getCount() > 0) {
				final AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				final Intent intent = new Intent("com.weldenia.reciever.SMSReciever.ACTION_ALARM");
				// Request code 0 and flags 0 yield the same PendingIntent on every call, so set
				// replaces any earlier alarm armed with it instead of adding another.
				final PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
				alarm.set(AlarmManager.RTC_WAKEUP, minTime, pi);
			}
			cursor.close();
			objAutoSMSAdapter.close();
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}
}
