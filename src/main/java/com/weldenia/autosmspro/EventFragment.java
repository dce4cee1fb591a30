/*
 * Lists calendar events from the device's calendar provider as cards, latest start time first, and
 * lets the user pick one as message text. onCreateView creates an empty lstEventLogText and starts
 * LoadEventsTask. On a pool thread, that task queries and formats every event into the list, then
 * attaches a CardViewDataAdapter on the main thread. Each card's send button joins the event's
 * five text fields with newlines, passes them to TemplateScreen.setTemplate with the activity's
 * intent, and finishes the activity. The adapter, like the task, reads the fragment's
 * lstEventLogText, so the list must be filled before the adapter is attached.
 */
package com.weldenia.autosmspro;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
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
import com.weldenia.data.EventDetailLog;
import com.rey.material.widget.Button;

import java.util.ArrayList;

public class EventFragment extends Fragment {
	public static EventFragment newInstance() {
		return new EventFragment();
	}

	// The RecyclerView
	private RecyclerView mRecyclerView;
	// The Adapter of the RecyclerView
	private RecyclerView.Adapter mAdapter;

	// The LayoutManager of the RecyclerView
	private RecyclerView.LayoutManager mLayoutManager;

	/**
	 * Created empty in onCreateView before each load starts; fillupEvents appends to it on the
	 * background thread.
	 */
	ArrayList<EventDetailLog> lstEventLogText;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.card_list, container, false);

		lstEventLogText = new ArrayList<EventDetailLog>();
		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.cards);

		// Item changes never resize the RecyclerView itself, so updates can skip a full layout
		// pass.
		mRecyclerView.setHasFixedSize(true);

		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);

		// Runs on the thread pool executor so this load does not wait behind other AsyncTasks; the
		// list stays blank until onPostExecute.
		new LoadEventsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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

	/**
	 * Queries six columns of the events table, sorted by start time descending; the index comments
	 * in the projection give the positions read below. Every field except the title gets a label
	 * prefix, and any null column becomes "-". Errors, including a query the calendar permission
	 * refuses, are printed and swallowed, which leaves the list with the events added so far.
	 */
	public void fillupEvents() {
		try {
			ContentResolver cr = getActivity().getContentResolver();
			Uri uri = Uri.parse("content://com.android.calendar/events");
			Cursor cursor = cr.query(
					uri,
					new String[] { CalendarContract.Events.CALENDAR_ID, // 0
							CalendarContract.Events.TITLE, // 1
							CalendarContract.Events.DESCRIPTION, // 2
							CalendarContract.Events.DTSTART, // 3
							CalendarContract.Events.DTEND, // 4
							CalendarContract.Events.EVENT_LOCATION // 5
					}, null, null, CalendarContract.Events.DTSTART + " desc");

			// The finally block closes the cursor even if formatting one row throws.
			try {
			while (cursor.moveToNext()) {

				String title = "";
				String desc = "Desc: ";
				String sTime = "Start: ";
				String eTime = "Stop: ";
				String location = "Loation: ";

				// For example, a null title gives "-", and a description "Lunch" gives "Desc:
				// Lunch".
				if (cursor.getString(1) != null)
					title += cursor.getString(1);
				else
					title += "-";

				if (cursor.getString(2) != null)
					desc += cursor.getString(2);
				else
					desc += "-";

				// DTSTART is epoch milliseconds read as a string, then parsed and formatted as a
				// date.
				if (cursor.getString(3) != null)
					sTime += FunctionsUtil.convertMillSecondsToDate(
							getActivity(), Long.parseLong(cursor.getString(3)));
				else
					sTime += "-";

				// A present end is formatted like the start. A null end yields "Stop: All Day",
				// because sTime always carries its "Start: " prefix.
				if (cursor.getString(4) != null)
					eTime += FunctionsUtil.convertMillSecondsToDate(
							getActivity(), Long.parseLong(cursor.getString(4)));
				else if (!sTime.equals("-"))
					eTime += "All Day";
				else
					eTime += "-";

				if (cursor.getString(5) != null)
					location += cursor.getString(5);
				else
					location += "-";

				EventDetailLog objEvent = new EventDetailLog(title, desc, sTime,
						eTime, location);

				// Appends to the shared list, which each onCreateView recreates, so one view's
				// load does not see rows from an earlier one.
				lstEventLogText.add(objEvent);
			}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class CardViewDataAdapter extends
			RecyclerView.Adapter<CardViewDataAdapter.ViewHolder> {

		public ArrayList<EventDetailLog> mDataset;

		// Provide a suitable constructor (depends on the kind of dataset)
		public CardViewDataAdapter(ArrayList<EventDetailLog> myDataset) {
			mDataset = myDataset;
		}

		// Create new views (invoked by the layout manager)
		@Override
		public CardViewDataAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// create a new view
			View itemLayoutView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.eventcontent, parent, false);

			// create ViewHolder

			return new ViewHolder(itemLayoutView);
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(ViewHolder holder, final int position) {
			// - get element from your dataset at this position
			// - replace the contents of the view with that element
			holder.tvSDate.setText(lstEventLogText.get(position).sTime);
			// The other fields are bound the same way, straight from the preformatted strings
			// built in fillupEvents.
			holder.tvEDate.setText(lstEventLogText.get(position).eTime);
			holder.tvTitle.setText(lstEventLogText.get(position).title);
			holder.tvDesc.setText(lstEventLogText.get(position).desc);
			holder.tvLocation.setText(lstEventLogText.get(position).location);
			
			// A new listener is attached on each bind, replacing the one from the row this holder
			// showed before; the position it uses is the one captured at bind time.
			holder.mSendNow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// Each field starts with a newline, for example "\nMeeting\nDesc:
						// -\nStart: ..." followed by the end and location lines.
						String text = "\n"+lstEventLogText.get(position).title+"\n"+
								lstEventLogText.get(position).desc+"\n"+
								lstEventLogText.get(position).sTime+"\n"+
								lstEventLogText.get(position).eTime+"\n"+
								lstEventLogText.get(position).location;
						
						// Passes the text together with the intent that started this activity.
						// Finishing the activity then returns the user to the previous screen; the
						// exception handler prints any failure, and the activity stays open.
						TemplateScreen.setTemplate(getActivity().getIntent(), text);
						
						getActivity().finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			});

		}

		// inner class to hold a reference to each item of RecyclerView
		public class ViewHolder extends RecyclerView.ViewHolder {

			protected TextView tvTitle;
			protected TextView tvDesc;
			protected TextView tvSDate;
			protected TextView tvEDate;
			protected TextView tvLocation;
			Button mSendNow;
			
			/**
			 * Looks up each view once per inflated eventcontent layout, so binding reuses the
			 * references.
			 */
			public ViewHolder(View itemLayoutView) {
				super(itemLayoutView);
				tvTitle = (TextView) itemLayoutView.findViewById(R.id.tvtitle);
				tvDesc = (TextView) itemLayoutView.findViewById(R.id.tvdesc);
				tvSDate = (TextView) itemLayoutView.findViewById(R.id.tvsdate);
				tvEDate = (TextView) itemLayoutView.findViewById(R.id.tvedate);
				tvLocation = (TextView) itemLayoutView.findViewById(R.id.tvloc);
				mSendNow = (Button) itemLayoutView.findViewById(R.id.btn_send_now);

			}

		}

		// Return the size of the dataset (invoked by the layout manager)
		@Override
		public int getItemCount() {
			// Counts the fragment's list rather than mDataset; both refer to the list
			// onPostExecute passes in.
			return lstEventLogText.size();
		}
	}

	private class LoadEventsTask extends
			AsyncTask<Void, Void, BasicResponse> {

		/**
		 * Created when the task is constructed in onCreateView on the main thread, using the
		 * fragment's current activity.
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
			// Code 1 is set once fillupEvents returns; code 0 only when an exception escapes it,
			// and fillupEvents catches its own.
			try {
				fillupEvents();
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

				// The adapter is attached only after the list is filled, so binding never reads it
				// while the background query is still adding rows.
				if (result.getCode() == 1) {
					mAdapter = new CardViewDataAdapter(lstEventLogText);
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
