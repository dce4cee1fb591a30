/*
 * Shows the stored delivery log as a vertical list of cards, each with the message, recipients,
 * time, and sent and delivered status icons. onCreateView sets the title and layout, then starts
 * LoadDeliveredSMSTask. That task shows a progress dialog, reads every log row through
 * AutoSMSAdapter into mDeliveryLog on a pool thread, and attaches a CardViewDataAdapter on the
 * main thread. The adapter binds and counts from the fragment's mDeliveryLog, so removing an entry
 * from that list and calling notifyDataSetChanged updates the view. Each card's delete button asks
 * for confirmation and then removes the row from both the database and the list, while its
 * retransmit button opens the reschedule screen only when the linked message still exists.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.DeliveryLog;
import com.example.database.AutoSMSAdapter;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Button;

import java.util.ArrayList;

public class DeliveryLogFragment extends Fragment {
	public static DeliveryLogFragment newInstance() {
		return new DeliveryLogFragment();
	}

	// The RecyclerView
	private RecyclerView mRecyclerView;
	// The Adapter of the RecyclerView
	private RecyclerView.Adapter mAdapter;

	// The LayoutManager of the RecyclerView
	private RecyclerView.LayoutManager mLayoutManager;
	/**
	 * Built by fillUpMessages on a background thread and read by the adapter on the main thread;
	 * each load replaces it with a new list, and a confirmed delete shrinks it in place.
	 */
	ArrayList<DeliveryLog> mDeliveryLog;
	/**
	 * Holds the most recently built confirmation dialog, set in onBuildDone so the negative action
	 * can dismiss it.
	 */
	Dialog mDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().setTitle(
				AutoSMSPro.getContext().getString(R.string.home_btn_deliveredlog));
		View rootView = inflater.inflate(R.layout.card_list, container, false);
		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.cards);

		// Item changes never resize the RecyclerView itself, so adapter updates can skip a full
		// layout pass of the list.
		mRecyclerView.setHasFixedSize(true);

		mLayoutManager = new LinearLayoutManager(getActivity());
		((LinearLayoutManager) mLayoutManager)
				.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(mLayoutManager);

		// Uses the thread pool executor rather than the default serial one, so this load does not
		// wait behind other AsyncTasks; the list has no adapter and shows nothing until
		// onPostExecute.
		new LoadDeliveredSMSTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	public class CardViewDataAdapter extends RecyclerView.Adapter<CardViewDataAdapter.ViewHolder> {

		/**
		 * Binding and item count go through the fragment's mDeliveryLog, which is the same list
		 * onPostExecute passes in here.
		 */
		public ArrayList<DeliveryLog> mDataset;

		// Provide a suitable constructor (depends on the kind of dataset)
		public CardViewDataAdapter(ArrayList<DeliveryLog> myDataset) {
			mDataset = myDataset;
		}

		// Create new views (invoked by the layout manager)
		@Override
		public CardViewDataAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// create a new view
			View itemLayoutView = LayoutInflater.from(parent.getContext())
					.inflate(
							R.layout.smsreportcontent,
							parent, false);

			// create ViewHolder

			return new ViewHolder(itemLayoutView);
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(ViewHolder holder, final int position) {
			// - get element from your dataset at this position
			// - replace the contents of the view with that element

			holder.imageButton.setFocusable(false);
			holder.imageButton.setFocusableInTouchMode(false);

			// A new listener is attached on every bind, replacing the one left from the row this
			// holder showed before; the position it uses is the one captured at bind time.
			holder.imageButton.setOnClickListener(new View.OnClickListener() {

				Dialog.Builder builder = null;

				@Override
				public void onClick(View v) {

					// The builder is rebuilt on each click, so every dialog gets fresh callbacks
					// that refer to the captured position.
					builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {

						@Override
						protected void onBuildDone(Dialog dialog) {
							// Makes the dialog span the full width and only as tall as its
							// content.
							dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							// set dailog instance
							mDialog = dialog;
						}

						@Override
						public void onPositiveActionClicked(DialogFragment fragment) {
							super.onPositiveActionClicked(fragment);

							// Deletes the database entry by its _id first, then removes the same
							// index from the list and redraws every row.
							AutoSMSAdapter objAdapter = new AutoSMSAdapter(
									getActivity());
							objAdapter.open();
							objAdapter.deleteSMSLogEntry(mDeliveryLog
									.get(position).id);
							objAdapter.close();

							mDeliveryLog.remove(position);
							mAdapter.notifyDataSetChanged();
						}

						@Override
						public void onNegativeActionClicked(DialogFragment fragment) {
							super.onNegativeActionClicked(fragment);
							// Uses the dialog stored by onBuildDone, which is the one built for
							// this click.
							mDialog.dismiss();
						}
					};

					builder.positiveAction(
							getResources().getString(R.string.btn_done))
							.negativeAction(
									getResources().getString(R.string.btn_cancel));

					builder.title(getString(R.string.text_alert_delete_scheduledsms));
					// Wraps the builder in a DialogFragment and shows it with no tag through the
					// fragment manager.
					DialogFragment fragment = DialogFragment.newInstance(builder);
					fragment.show(getFragmentManager(), null);
				}
			});
			holder.mReTransmit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the database only for this check. The row's logid links the log entry
					// to its scheduled message. If that message exists, the reschedule screen
					// receives the logid as the "logidstext" extra; otherwise a long toast is
					// shown. The database is closed after either branch.
					AutoSMSAdapter objAdapter = new AutoSMSAdapter(
							getActivity());
					objAdapter.open();

					if (objAdapter
							.isMessageExists(mDeliveryLog.get(position).logid)) {
						startActivity(new Intent(getActivity(),
								ResheduleSMSFragmentActivity.class).putExtra(
								"logidstext", mDeliveryLog.get(position).logid));
					} else {
						Toast.makeText(getActivity(),
								getString(R.string.alert_message_cant_schedule),
								Toast.LENGTH_LONG).show();
					}

					objAdapter.close();

				}
			});

			// Status values other than 1 or 0 hide both the icon and its label. Bound views are
			// reused, so both are shown first for the row bound now.
			holder.isDelivered.setVisibility(View.VISIBLE);
			holder.tvDelievred.setVisibility(View.VISIBLE);
			// For example, a row with isDelivered 1 shows ic_online, a row with 0 shows
			// ic_offline, and a row with 2 hides both the icon and the label.
			if (mDeliveryLog.get(position).isDelivered == 1)
				holder.isDelivered.setImageResource(R.drawable.ic_online);
			else if (mDeliveryLog.get(position).isDelivered == 0) {
				holder.isDelivered.setImageResource(R.drawable.ic_offline);
			} else {
				holder.isDelivered.setVisibility(View.INVISIBLE);
				holder.tvDelievred.setVisibility(View.INVISIBLE);
			}

			holder.isSent.setVisibility(View.VISIBLE);
			holder.tvSent.setVisibility(View.VISIBLE);
			if (mDeliveryLog.get(position).isSent == 1)
				holder.isSent.setImageResource(R.drawable.ic_online);
			else if (mDeliveryLog.get(position).isSent == 0) {
				holder.isSent.setImageResource(R.drawable.ic_offline);
			} else {
				holder.isSent.setVisibility(View.INVISIBLE);
				holder.tvSent.setVisibility(View.INVISIBLE);
			}

			holder.tvMessge.setText(mDeliveryLog.get(position).messge);
			// time holds epoch milliseconds as a string and is parsed here; a non-numeric value
			// makes Long.parseLong throw NumberFormatException during binding.
			holder.tvtime.setText(FunctionsUtil.convertMillSecondsToDate(
					getActivity(), Long.parseLong(mDeliveryLog.get(position).time)));

			holder.tvreceipt.setText(mDeliveryLog.get(position).recipients);

		}

		// inner class to hold a reference to each item of RecyclerView
		public class ViewHolder extends RecyclerView.ViewHolder {

			protected TextView tvMessge;
			protected TextView tvreceipt;
			protected TextView tvtime;
			protected TextView tvDelievred;
			protected ImageView isSent;
			protected ImageView isDelivered;
			protected TextView tvSent;
			protected Button mReTransmit;
			protected Button imageButton;

			public ViewHolder(View itemLayoutView) {
				super(itemLayoutView);
				// Looks up each view once per inflated smsreportcontent layout, so binding does
				// not repeat findViewById calls.
				tvreceipt = (TextView) itemLayoutView
						.findViewById(R.id.tvreceipt);
				tvtime = (TextView) itemLayoutView.findViewById(R.id.tvtime);
				tvSent = (TextView) itemLayoutView.findViewById(R.id.tvsent);
				tvDelievred = (TextView) itemLayoutView
						.findViewById(R.id.tvdelivered);
				mReTransmit = (Button) itemLayoutView
						.findViewById(R.id.retransmit_item);
				imageButton = (Button) itemLayoutView
						.findViewById(R.id.delete_item);
				isSent = (ImageView) itemLayoutView.findViewById(R.id.sent);
				isDelivered = (ImageView) itemLayoutView
						.findViewById(R.id.delivered);
				tvMessge = (TextView) itemLayoutView.findViewById(R.id.tvmessage);
			}

		}

		// Return the size of the dataset (invoked by the layout manager)
		@Override
		public int getItemCount() {
			// Counts mDeliveryLog, so the count falls by one as soon as a delete removes its
			// entry.
			return mDeliveryLog.size();
		}
	}

	/**
	 * Creates a new list on each call and adds one DeliveryLog per row of getAllEntryDeliveryLog.
	 * Columns are found by name, so their order in the query does not matter. Exceptions are
	 * printed and swallowed here, so the caller never sees them. mDeliveryLog then holds the rows
	 * added before the failure, or its earlier value if the failure came before the new list was
	 * made.
	 */
	public void fillUpMessages() {
		try {

			AutoSMSAdapter objAdapter = new AutoSMSAdapter(getActivity());
			objAdapter.open();
			Cursor cursor = objAdapter.getAllEntryDeliveryLog();
			mDeliveryLog = new ArrayList<DeliveryLog>();
			// loop through all rows and adding into list
			if (cursor.moveToFirst()) {
				do {
					DeliveryLog objDelLog = new DeliveryLog();
					objDelLog.id = cursor.getInt(cursor
							.getColumnIndex("_id"));
					objDelLog.messge = cursor.getString(cursor
							.getColumnIndex("message"));
					objDelLog.logid = cursor.getInt(cursor
							.getColumnIndex("log_id"));
					objDelLog.time = cursor.getString(cursor
							.getColumnIndex("time"));
					objDelLog.messge = cursor.getString(cursor
							.getColumnIndex("message"));
					objDelLog.isSent = cursor.getInt(cursor
							.getColumnIndex("issent"));
					objDelLog.isDelivered = cursor.getInt(cursor
							.getColumnIndex("isdelivered"));
					// The recipients string comes from the column named "receipnist".
					objDelLog.recipients = cursor.getString(cursor
							.getColumnIndex("receipnist"));

					mDeliveryLog.add(objDelLog);
				} while (cursor.moveToNext());
			}
			cursor.close();
			objAdapter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class LoadDeliveredSMSTask extends
			AsyncTask<Void, Void, BasicResponse> {

		/**
		 * Created when the task is constructed in onCreateView on the main thread, using the
		 * fragment's current activity.
		 */
		private ProgressDialog dialog = new ProgressDialog(getActivity());

		@Override
		protected void onPreExecute() {
			// Any exception while showing the dialog is printed, and the load continues.
			try {
				dialog.setMessage(getString(R.string.text_pleasewait));
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected BasicResponse doInBackground(Void... params) {

			// Code 1 is set once fillUpMessages returns; code 0 only when an exception escapes it,
			// and fillUpMessages catches its own.
			BasicResponse bResp = new BasicResponse();
			try {
				fillUpMessages();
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
				if (dialog != null) {
					dialog.dismiss();
				}

				// The adapter is attached only after the background fill has finished, so binding
				// never reads the list while it is being built.
				if (result.getCode() == 1) {
					mAdapter = new CardViewDataAdapter(mDeliveryLog);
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

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Locks the activity to portrait only when this page becomes visible; getActivity is null
		// while the fragment is not attached, hence the check.
		if (isVisibleToUser) {
			Activity mActivity = getActivity();
			if (mActivity != null)
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

}
