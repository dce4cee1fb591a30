/*
 * Shows saved SMS entries of type 1 as cards in a RecyclerView and lets the user reschedule or
 * delete each one. onCreateView and updateList both start a LoadScheduledSMSTask, which shows a
 * progress dialog, runs fillUpMessages off the UI thread to read the rows from AutoSMSAdapter,
 * then swaps the finished list into mSMSDetails and attaches a fresh CardViewDataAdapter. The card
 * adapter reads rows through the outer mSMSDetails field, so what it shows is whatever the task
 * swapped in, minus any rows the delete handler removed.
 */
package com.weldenia.autosmspro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.SMSDetail;
import com.example.database.AutoSMSAdapter;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Button;

import java.util.ArrayList;

/**
 * <br>
 * Class : SchdeuledSMS <br>
 * 
 * Displays the Scheduled Messages
 */
public class SchdeuledSMS extends Fragment {

	private RecyclerView mRecyclerView;
	/**
	 * Replaced by a new CardViewDataAdapter on each successful load; the delete handler calls
	 * notifyDataSetChanged on whichever one is current.
	 */
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;

	/**
	 * The list behind every visible card; it starts empty in onCreateView and is replaced, not
	 * filled in place, when a load completes.
	 */
	ArrayList<SMSDetail> mSMSDetails;

	/**
	 * SchdeuledSMS fragment object.
	 */
	SchdeuledSMS mSchdeuledSMSFragment;

	/**
	 * Constructor.
	 */
	public SchdeuledSMS() {

	}

	/**
	 * Use this factory method to create a new instance of this fragment.
	 * 
	 * @return Fragment.
	 */
	public static SchdeuledSMS newInstance() {
		return new SchdeuledSMS();
	}

	/**
	 * Create the fragment view with all data and views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.card_list, container, false);

		getActivity().setTitle(
				AutoSMSPro.getContext().getString(R.string.home_btn_scheduledsms));
		// Stays empty until the load finishes; no adapter is attached yet, so nothing reads it
		// before then.
		mSMSDetails = new ArrayList<SMSDetail>();
		mRecyclerView = (RecyclerView) v.findViewById(R.id.cards);
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);

		// The task is constructed here on the UI thread, which also builds its ProgressDialog from
		// getActivity(), so the fragment must already be attached.
		new LoadScheduledSMSTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);

		return v;
	}

	/**
	 * When fragment is on pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * When fragment is on resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * To fill up all Scheduled Messages, into a new list that it returns.
	 */
	public ArrayList<SMSDetail> fillUpMessages() {
		// A new list, handed to mSMSDetails on the UI thread by the task's onPostExecute, so the
		// rows shown are never read while this fills them.
		ArrayList<SMSDetail> details = new ArrayList<SMSDetail>();
		try {

			AutoSMSAdapter objAdapter = new AutoSMSAdapter(getActivity());
			objAdapter.open();
			// Column order read below: 0 logid, 1 repeat, 2 date, 3 recipient detail, 4 type, 5
			// message, 6 the extra value passed to setRepeatText. An empty cursor fails
			// moveToFirst and leaves the list empty.
			Cursor c = objAdapter.getAllSMSEntryByType(1);
			if (c.moveToFirst()) {
				do {
					SMSDetail objSMSDetail = new SMSDetail();
					objSMSDetail.logid = c.getInt(0);
					// One extra lookup per row fetches the occurrence and remaining counts for
					// this logid, so 20 rows mean 20 extra queries.
					SMSDetail objData = objAdapter
							.getOccurecneRemaning(objSMSDetail.logid);
					objSMSDetail.type = c.getString(4);
					objSMSDetail.occurance = objData.occurance;
					objSMSDetail.remaining = objData.remaining;
					objSMSDetail.messge = c.getString(5);
					objSMSDetail.repeat = c.getInt(1);
					objSMSDetail.reciptDetail = c.getString(3);
					objSMSDetail.date = c.getLong(2);
					objSMSDetail.repeatText = FunctionsUtil.setRepeatText(
							objSMSDetail.repeat, c.getString(6), getActivity());

					details.add(objSMSDetail);

				} while (c.moveToNext());
			}
			c.close();
			objAdapter.close();
		} catch (Exception e) {
			// Any failure ends the read and the rows gathered so far are still returned, so the
			// caller gets a short or empty list rather than an exception.
			e.printStackTrace();
		}
		return details;
	}

	/**
	 * To update this list.
	 */
	public void updateList() {
		// Each call starts a new load on the thread pool, so two quick calls can run
		// fillUpMessages at the same time; each fills its own list.
		new LoadScheduledSMSTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Card view data adapter
	 */
	public class CardViewDataAdapter
			extends
			RecyclerView.Adapter<SchdeuledSMS.CardViewDataAdapter.ViewHolder> {
		/**
		 * Set from the constructor; the counting and binding methods below read the outer
		 * mSMSDetails, which after a load is this same list.
		 */
		public ArrayList<SMSDetail> mDataset;

		/**
		 * View holder for all View object.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder {
			protected TextView tvreceipt;
			protected TextView tvRemaining, tvOcu, tvrepeat;
			protected TextView tvMessge;
			protected Button mReTransmit;
			protected TextView tvtime;
			protected Button imageButton;

			/**
			 * Default constructor for all View.
			 * 
			 * @param view
			 *            Reference of the View.
			 */
			public ViewHolder(View view) {
				super(view);
				this.tvreceipt = (TextView) view.findViewById(R.id.tvreceipt);
				this.tvRemaining = (TextView) view
						.findViewById(R.id.tvremain);
				this.tvOcu = (TextView) view.findViewById(R.id.tvocc);
				this.tvrepeat = (TextView) view.findViewById(R.id.tvrepeat);
				this.tvMessge = (TextView) view.findViewById(R.id.tvmessage);
				this.mReTransmit = (Button) view
						.findViewById(R.id.retransmit_item);
				this.tvtime = (TextView) view.findViewById(R.id.tvtime);
				this.imageButton = (Button) view.findViewById(R.id.delete_item);
				this.imageButton.setFocusable(false);
			}
		}

		/**
		 * Constructor to initialize the data set.
		 * 
		 * @param myDataset
		 *            ArrayList of SMSDetail.
		 */
		public CardViewDataAdapter(ArrayList<SMSDetail> myDataset) {
			mDataset = myDataset;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemLayoutView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.smslistcontent, parent, false);
			return new ViewHolder(itemLayoutView);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, final int position) {
			// position is captured when the row is bound; after a deletion the full rebind from
			// notifyDataSetChanged refreshes it, so each card's listeners point at its current
			// index.
			holder.mReTransmit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							ResheduleSMSFragmentActivity.class);
					// Passes the row's logid and the same type value 1 used by the query, so the
					// rescheduling screen can find the entry.
					intent.putExtra("logidstext", mSMSDetails.get(position).logid);
					intent.putExtra("type", 1);
					startActivity(intent);
				}
			});

			holder.imageButton.setOnClickListener(new View.OnClickListener() {
				Dialog.Builder builder = null;

				@Override
				public void onClick(View v) {
					// A new dialog is built on each click; onBuildDone keeps the built dialog in
					// mDialog so the Cancel handler can dismiss it.
					builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {

						@Override
						protected void onBuildDone(Dialog dialog) {
							dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
							mDialog = dialog;
						}

						@Override
						public void onPositiveActionClicked(
								DialogFragment fragment) {
							super.onPositiveActionClicked(fragment);
							AutoSMSAdapter objAdapter = new AutoSMSAdapter(
									getActivity());
							objAdapter.open();
							// Removes the entry and its occurrence record from the database first,
							// then the same index from the list, and finally redraws all cards.
							// Example: with rows 0, 1 and 2, deleting 1 moves the old row 2 to
							// index 1, and the rebind gives its buttons position 1.
							objAdapter.deleteSMSEntry(
									mSMSDetails.get(position).logid);
							objAdapter.deleteOccuranceEntry(
									mSMSDetails.get(position).logid);
							objAdapter.close();
							mSMSDetails.remove(position);
							mAdapter.notifyDataSetChanged();
						}

						@Override
						public void onNegativeActionClicked(
								DialogFragment fragment) {
							super.onNegativeActionClicked(fragment);
							mDialog.dismiss();
						}

					};

					builder.positiveAction(
							getResources().getString(R.string.btn_done))
							.negativeAction(
									getResources()
											.getString(R.string.btn_cancel));
					builder.title(getString(R.string.text_alert_delete_scheduledsms));
					DialogFragment dialogFragment = DialogFragment
							.newInstance(builder);
					dialogFragment.show(getFragmentManager(), null);
				}
			});
			holder.tvtime.setText(FunctionsUtil
					.convertMillSecondsToDate(getActivity(),
							mSMSDetails.get(position).date));
			holder.tvMessge.setText(mSMSDetails.get(position).messge);
			holder.tvrepeat.setText(""
					+ mSMSDetails.get(position).repeatText);
			holder.tvreceipt.setText(mSMSDetails.get(position).reciptDetail);
			// Concatenating with "" turns the number into text; setText with a plain int would be
			// read as a string resource ID.
			holder.tvOcu.setText("" + mSMSDetails.get(position).occurance);
			holder.tvRemaining.setText(""
					+ mSMSDetails.get(position).remaining);
		}

		@Override
		public int getItemCount() {
			// Counts the outer list, matching what onBindViewHolder reads.
			return mSMSDetails.size();
		}
	}

	private class LoadScheduledSMSTask extends
			AsyncTask<Void, Void, BasicResponse> {

		/**
		 * Created along with the task object, which happens on the UI thread before
		 * executeOnExecutor.
		 */
		private ProgressDialog dialog = new ProgressDialog(getActivity());
		/**
		 * Written by doInBackground and read by onPostExecute; AsyncTask makes the background
		 * write visible on the UI thread.
		 */
		ArrayList<SMSDetail> details;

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
				details = fillUpMessages();
				// Because fillUpMessages catches its own exceptions, a failed read usually arrives
				// here as code 1 with a shorter list; code 0 only comes from an exception that
				// escapes that call.
				bResp.setCode(1);
			} catch (Exception e) {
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
				if (result.getCode() == 1) {

					// Swaps in the new list and a new adapter together, so the cards and
					// mSMSDetails never refer to different lists.
					mSMSDetails = details;
					mAdapter = new CardViewDataAdapter(mSMSDetails);
					mRecyclerView.setAdapter(mAdapter);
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
