/*
 * Shows delivery-log records from an XML backup file in the AutoSMS folder of external storage as
 * a card list with no per-row actions. onCreate reads the "filename" intent extra, sets up a
 * vertical RecyclerView and starts LoadLogTask on the thread pool. The task's background step
 * calls fillUpMessages, which refills the shared mDeliveryLog list from each "message" element. On
 * success onPostExecute wraps that list in CardViewDataAdapter and attaches it; on failure it
 * shows an error toast. The adapter reads mDeliveryLog directly, so the list must be filled before
 * the adapter is set.
 */
package com.weldenia.autosmspro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.DeliveryLog;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ViewDeliveryBackup extends Activity {

	ArrayList<DeliveryLog> mDeliveryLog;
	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	LoadLogTask mLoadLogTask;

	public ViewDeliveryBackup() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_list_with_toolbar);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String mFileName = "";
		// The empty default only survives when the intent carries no extras; extras without a
		// "filename" key give null instead.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mFileName = extras.getString("filename");

		}

		mRecyclerView = (RecyclerView) findViewById(R.id.cards);
		// Tells the RecyclerView that item changes never alter its own size, so it can skip
		// relayout of itself.
		mRecyclerView.setHasFixedSize(true);

		mLayoutManager = new LinearLayoutManager(this);
		((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(mLayoutManager);
		mLoadLogTask = new LoadLogTask();
		// Running on THREAD_POOL_EXECUTOR lets the load start at once instead of waiting behind
		// other AsyncTasks on the default serial executor.
		mLoadLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mFileName);
	}

	/**
	 * Runs on the background thread; it swaps in a fresh list and adds one DeliveryLog per
	 * "message" element in document order. A missing attribute makes getNamedItem return null and
	 * throws NullPointerException, a non-numeric id or flag throws NumberFormatException; either
	 * is wrapped in RuntimeException so the caller sees the failure, with the records parsed so
	 * far left in mDeliveryLog.
	 */
	public void fillUpMessages(String filename) {
		try {

			mDeliveryLog = null;
			mDeliveryLog = new ArrayList<DeliveryLog>();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Entity references stay as reference nodes in the tree instead of being replaced by
			// their text.
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new File(Environment.getExternalStorageDirectory() + "/AutoSMS/" + filename));
			NodeList nodeList = doc.getElementsByTagName("message");
			int size = nodeList.getLength();
			for (int x = 0; x < size; x++) {
				DeliveryLog objDelLog = new DeliveryLog();
				objDelLog.isDelivered = Integer.parseInt(nodeList.item(x).getAttributes().getNamedItem("isdelivered")
						.getNodeValue());
				objDelLog.isSent = Integer.parseInt(nodeList.item(x).getAttributes().getNamedItem("issent")
						.getNodeValue());
				// The "sms" attribute is stored URL-encoded, so decoding turns "Hi+there%21" into
				// "Hi there!".
				objDelLog.messge = URLDecoder.decode(nodeList.item(x).getAttributes().getNamedItem("sms")
						.getNodeValue(), "UTF-8");
				objDelLog.readTime = nodeList.item(x).getAttributes().getNamedItem("readabletime").getNodeValue();
				objDelLog.logid = Integer.parseInt(nodeList.item(x).getAttributes().getNamedItem("log_id")
						.getNodeValue());
				objDelLog.id = Integer.parseInt(nodeList.item(x).getAttributes().getNamedItem("_id").getNodeValue());
				objDelLog.time = nodeList.item(x).getAttributes().getNamedItem("time").getNodeValue();
				objDelLog.recipients = nodeList.item(x).getAttributes().getNamedItem("receipnist").getNodeValue();

				mDeliveryLog.add(objDelLog);

			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Holds the list in mDataset, but binding and counting read the outer mDeliveryLog; both are
	 * the same list because onPostExecute passes mDeliveryLog in.
	 */
	public class CardViewDataAdapter extends RecyclerView.Adapter<CardViewDataAdapter.ViewHolder> {
		public ArrayList<DeliveryLog> mDataset;

		public CardViewDataAdapter(ArrayList<DeliveryLog> myDataset) {
			mDataset = myDataset;
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			protected TextView tvreceipt;
			protected TextView tvtime;
			protected TextView tvMessge;
			protected TextView tvSent;
			protected TextView tvDelievred;
			protected Button mReTransmit;
			protected Button imageButton;

			protected ImageView isSent;
			protected ImageView isDelivered;

			public ViewHolder(View view) {
				super(view);

				tvreceipt = (TextView) view.findViewById(R.id.tvreceipt);
				tvtime = (TextView) view.findViewById(R.id.tvtime);

				tvSent = (TextView) view.findViewById(R.id.tvsent);

				tvDelievred = (TextView) view.findViewById(R.id.tvdelivered);
				mReTransmit = (Button) view.findViewById(R.id.retransmit_item);
				imageButton = (Button) view.findViewById(R.id.delete_item);
				isSent = (ImageView) view.findViewById(R.id.sent);
				isDelivered = (ImageView) view.findViewById(R.id.delivered);
				tvMessge = (TextView) view.findViewById(R.id.tvmessage);
				// The shared row layout's retransmit and delete buttons are hidden on every row.
				mReTransmit.setVisibility(View.GONE);
				imageButton.setVisibility(View.GONE);

			}

		}

		@Override
		public CardViewDataAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.smsreportcontent, parent,
					false);

			return new ViewHolder(itemLayoutView);
		}

		@Override
		public void onBindViewHolder(CardViewDataAdapter.ViewHolder holder, final int position) {

			// Visibility is reset first because a recycled holder may still be INVISIBLE from an
			// earlier row; flag 1 shows ic_online, 0 shows ic_offline, any other value such as -1
			// hides both icon and label.
			holder.isDelivered.setVisibility(View.VISIBLE);
			holder.tvDelievred.setVisibility(View.VISIBLE);
			if (mDeliveryLog.get(position).isDelivered == 1) {
				// online.
				holder.isDelivered.setImageResource(R.drawable.ic_online);
			} else if (mDeliveryLog.get(position).isDelivered == 0) {
				// offline

				holder.isDelivered.setImageResource(R.drawable.ic_offline);
			} else {
				holder.isDelivered.setVisibility(View.INVISIBLE);
				holder.tvDelievred.setVisibility(View.INVISIBLE);
			}

			holder.isSent.setVisibility(View.VISIBLE);
			holder.tvSent.setVisibility(View.VISIBLE);
			if (mDeliveryLog.get(position).isSent == 1) {
				// online.
				holder.isSent.setImageResource(R.drawable.ic_online);
			} else if (mDeliveryLog.get(position).isSent == 0) {
				// offline

				holder.isSent.setImageResource(R.drawable.ic_offline);
			} else {
				holder.isSent.setVisibility(View.INVISIBLE);
				holder.tvSent.setVisibility(View.INVISIBLE);
			}
			holder.tvMessge.setText(mDeliveryLog.get(position).messge);
			// The "time" attribute must hold epoch milliseconds as digits; a non-numeric value
			// makes Long.parseLong throw during binding, where nothing catches it.
			holder.tvtime.setText(FunctionsUtil.convertMillSecondsToDate(ViewDeliveryBackup.this,
					Long.parseLong(mDeliveryLog.get(position).time)));
			holder.tvreceipt.setText(mDeliveryLog.get(position).recipients);

		}

		@Override
		public int getItemCount() {
			return mDeliveryLog.size();
		}
	}

	private class LoadLogTask extends AsyncTask<String, Void, BasicResponse> {

		/**
		 * Built when the task is constructed in onCreate, on the UI thread, with the activity as
		 * its context.
		 */
		private ProgressDialog dialog = new ProgressDialog(ViewDeliveryBackup.this);

		@Override
		protected void onPreExecute() {
			try {
				// A failure to show the dialog is only logged, so loading still proceeds.
				dialog.setMessage(getString(R.string.text_pleasewait));
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected BasicResponse doInBackground(String... filename) {
			// Code 1 marks a full parse; code 0 carries the exception message as the description.
			BasicResponse bResp = new BasicResponse();
			try {
				fillUpMessages(filename[0]);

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

				// Only codes 1 and 0 are ever set, so exactly one of these two branches runs.
				if (result.getCode() == 1) {
					mAdapter = new CardViewDataAdapter(mDeliveryLog);
					mRecyclerView.setAdapter(mAdapter);
				}
				if (result.getCode() == 0) {
					Toast.makeText(ViewDeliveryBackup.this, getString(R.string.text_error), Toast.LENGTH_LONG).show();
				}
				// Drops the finished task so the activity holds no reference to it.
				mLoadLogTask = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
