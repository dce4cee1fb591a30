/*
 * Screen listing logged messages with their sent and delivery status. onCreate themes the layout,
 * loads fonts, wires the delete-all button and starts LoadLogTask. The task reads every log row
 * into a list on a worker thread, then hands it to mDeliveryLog on the UI thread before binding
 * MessageLog. Each row can be deleted (which reloads the list), sent to RescheduleSMS, or opened
 * in SMSLogDetail. The task, adapter and click listeners share mDeliveryLog, the objAdapter set by
 * the last load and the two typefaces, so fonts must exist before the task runs.
 */
package com.weldenia.autosmspro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.PreferenceSetting;
import com.example.database.AutoSMSAdapter;

import java.util.ArrayList;

/**
 * This class shows the log of sent messages with their sent and delivery
 * status
 */

public class DeliveryLog extends BaseActivity {

	/**
	 * Set by fillUpMessages on each load and reused by the row delete and retransmit listeners,
	 * which reopen and close it.
	 */
	AutoSMSAdapter objAdapter;
	/**
	 * Null until the first load finishes; each reload replaces the whole list rather than editing
	 * it in place.
	 */
	ArrayList<com.weldenia.data.DeliveryLog> mDeliveryLog;
	Typeface robotobold, robotoregular;
	LoadLogTask mLoadLogTask;
	int type = 0;

	/**
	 * Called when the activity is starting
	 * 
	 * @param savedInstanceState
	 *            if the activity is being re-initialized after previously being
	 *            shut down then this Bundle contains the data it most recently
	 *            supplied in onSaveInstanceState(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Replaces the layout set by BaseActivity.onCreate; the delete-all bar is shown here
			// and hidden later if the log is empty.
			setContentView(R.layout.smslist);
			(findViewById(R.id.deleteall)).setVisibility(View.VISIBLE);

			PreferenceSetting themesharedPreferences = PreferenceSetting
					.getInstance(getApplicationContext());
			// Theme 2 switches the background and empty-text colours to the dark set; other values
			// keep the layout's colours.
			if (themesharedPreferences.getTheme() == 2) {
				findViewById(R.id.mainlayout).setBackgroundColor(
						getResources().getColor(R.color.darkbackgroundcolor));
				((TextView) findViewById(R.id.emplty_view)).setBackgroundColor(
						getResources().getColor(R.color.darkbackgroundcolor));
				((TextView) findViewById(R.id.emplty_view))
						.setTextColor(getResources().getColor(
								R.color.theme_white));
			}

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// When launched with type 1, the screen resets the "total" count in default
				// preferences to 0.
				if (extras.getInt("type") == 1) {
					SharedPreferences mSharedPreferences = PreferenceManager
							.getDefaultSharedPreferences(this);
					SharedPreferences.Editor edit = mSharedPreferences.edit();
					edit.putInt("total", 0);
					edit.commit();
				}
			}

			// Both typefaces are made before the task starts because getView applies them to every
			// new row.
			robotobold = Typeface.createFromAsset(getAssets(),
					"Roboto-Bold.ttf");
			((Button) findViewById(R.id.btn_deleteall))
					.setTypeface(robotobold);
			robotoregular = Typeface.createFromAsset(getAssets(),
					"Roboto-Regular.ttf");

			((Button) findViewById(R.id.btn_deleteall))
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								// Empty log: tell the user there is nothing to delete and close
								// the screen.
								if (mDeliveryLog.size() == 0) {
									Toast.makeText(
											DeliveryLog.this,
											getResources().getString(
													R.string.text_no_recipients_delete),
											Toast.LENGTH_LONG).show();
									finish();
								} else {
									AlertDialog.Builder mDialog = new AlertDialog.Builder(
											DeliveryLog.this);
									mDialog.setCancelable(true);
									mDialog.setTitle(getString(R.string.text_alert));
									mDialog.setMessage(getResources().getString(
											R.string.text_alert_delete_allsms));
									mDialog.setPositiveButton(
											android.R.string.yes,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													// A local adapter shadows the field. Both the log
													// table and the SMS history are cleared, then the
													// list is emptied and the screen closed.
													AutoSMSAdapter objAdapter = new AutoSMSAdapter(
															DeliveryLog.this);
													objAdapter.open();
													objAdapter
															.removeAllLogEntries();
													objAdapter
															.removeAllSMSHistoryEntries();
													objAdapter.close();
													mDeliveryLog = null;
													mDeliveryLog = new ArrayList<com.weldenia.data.DeliveryLog>();
													((ListView) findViewById(R.id.list_view))
															.setEmptyView(findViewById(R.id.emplty_view));
													(findViewById(R.id.deleteall))
															.setVisibility(View.GONE);
													finish();
												}
											});

									mDialog.setNegativeButton(
											android.R.string.no,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}

											});
									mDialog.show();
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});

			// Started last so every view and font it touches in onPostExecute is already set up.
			mLoadLogTask = new LoadLogTask();
			mLoadLogTask.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Loads the log in background */
	private class LoadLogTask extends AsyncTask<Void, Void, BasicResponse> {

		/**
		 * Created with this activity as context, so the wait dialog shows over this screen.
		 */
		private ProgressDialog dialog = new ProgressDialog(DeliveryLog.this);
		/** Filled on the worker thread, then handed to mDeliveryLog in onPostExecute. */
		private ArrayList<com.weldenia.data.DeliveryLog> loaded = new ArrayList<com.weldenia.data.DeliveryLog>();

		/**
		 * Runs on the UI thread before doInBackground, so the wait dialog is up while the database
		 * is read.
		 */
		protected void onPreExecute() {
			try {
				dialog.setMessage(getString(R.string.text_pleasewait));
				dialog.show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Code 1 marks success; code 0 marks failure and carries the exception message as
		 * description. onPostExecute branches on these two values.
		 */
		protected BasicResponse doInBackground(final Void... args) {
			BasicResponse bResp = new BasicResponse();
			try {
				fillUpMessages(loaded);
				bResp.setCode(1);

			} catch (Exception ex) {
				bResp.setCode(0);
				bResp.setDescription(ex.getMessage());
				ex.printStackTrace();
			}

			return bResp;
		}

		protected void onPostExecute(final BasicResponse result) {
			try {
				if (dialog != null)
					dialog.dismiss();

				if (result.getCode() == 1) {
					// Swapping in the filled list on the UI thread means the adapter never reads a
					// list that is still being written.
					mDeliveryLog = loaded;
					// A non-empty log binds a new MessageLog; an empty one shows the no-message
					// text and hides the delete-all bar.
					if (mDeliveryLog.size() > 0) {
						((ListView) findViewById(R.id.list_view))
								.setAdapter(new MessageLog(DeliveryLog.this));
					} else {
						((TextView) findViewById(R.id.emplty_view))
								.setText(getResources().getString(
										R.string.no_message_found));
						((ListView) findViewById(R.id.list_view))
								.setEmptyView(findViewById(R.id.emplty_view));
						(findViewById(R.id.deleteall))
								.setVisibility(View.GONE);
					}
				}
				if (result.getCode() == 0) {
					Toast.makeText(getBaseContext(),
							getString(R.string.text_error), Toast.LENGTH_LONG)
							.show();
				}
				// Dropped so a later load makes a fresh task, since an AsyncTask instance can run
				// only once.
				mLoadLogTask =null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/** Fetch all messages from database into the given list, off the UI thread */
	public void fillUpMessages(ArrayList<com.weldenia.data.DeliveryLog> mDeliveryLog) {

		// Reads every row of the delivery log query into the given list. moveToFirst is false on
		// an empty cursor, which leaves the list empty. An exception is printed and stops the
		// read, keeping the rows read so far.
		try {
			objAdapter = new AutoSMSAdapter(DeliveryLog.this);
			objAdapter.open();
			Cursor c = objAdapter.getAllEntryDeliveryLog();
			if (c.moveToFirst()) {
				do {
					com.weldenia.data.DeliveryLog objDelLog = new com.weldenia.data.DeliveryLog();
					objDelLog.id = c.getInt(c.getColumnIndex("_id"));
					objDelLog.messge = c.getString(c.getColumnIndex("message"));
					objDelLog.logid = c.getInt(c.getColumnIndex("log_id"));
					objDelLog.time = c.getString(c.getColumnIndex("time"));
					objDelLog.messge = c.getString(c.getColumnIndex("message"));
					objDelLog.isSent = c.getInt(c.getColumnIndex("issent"));
					objDelLog.isDelivered = c.getInt(c
							.getColumnIndex("isdelivered"));
					objDelLog.recipients = c.getString(c
							.getColumnIndex("receipnist"));
					mDeliveryLog.add(objDelLog);
				} while (c.moveToNext());
			}
			c.close();
			objAdapter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// References are cleared after the superclass teardown; the task itself is not cancelled
		// here.
		super.onDestroy();
		try {
			mDeliveryLog = null;
			objAdapter = null;
			mLoadLogTask=null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Adapter to fill the list view */
	public class MessageLog extends BaseAdapter {
		/**
		 * Activity whose layout inflater builds new rows.
		 */
		private final Activity context;
		String[] sections;

		public MessageLog(Activity context) {
			this.context = context;
		}

		/** Provides the view for an adapter view based on its position */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;
			// New rows are inflated by theme (1 gives the light layout, anything else the dark
			// one), and their child views are cached in a ViewHolder set as the tag. Recycled rows
			// reuse that holder.
			if (convertView == null) {
				try {
					final LayoutInflater inflator = context.getLayoutInflater();
					PreferenceSetting themesharedPreferences = PreferenceSetting
							.getInstance(getApplicationContext());
					if (themesharedPreferences.getTheme() == 1) {
						view = inflator
								.inflate(R.layout.smsreportcontent, null);
					} else {
						view = inflator.inflate(R.layout.darksmsreportcontent,
								null);
					}
					final ViewHolder viewHolder = new ViewHolder();
					viewHolder.tvreceipt = (TextView) view
							.findViewById(R.id.tvreceipt);
					viewHolder.tvtime = (TextView) view
							.findViewById(R.id.tvtime);
					viewHolder.tvSent = (TextView) view
							.findViewById(R.id.tvsent);
					viewHolder.tvDelievred = (TextView) view
							.findViewById(R.id.tvdelivered);
					viewHolder.reTransmit = (Button) view
							.findViewById(R.id.retransmit_item);
					viewHolder.imageButton = (Button) view
							.findViewById(R.id.delete_item);
					viewHolder.isSent = (ImageView) view.findViewById(R.id.sent);
					viewHolder.isDelivered = (ImageView) view
							.findViewById(R.id.delivered);
					viewHolder.tvMessage = (TextView) view
							.findViewById(R.id.tvmessage);
					// Message and recipient use the regular font, time the bold one.
					viewHolder.tvMessage.setTypeface(robotoregular);
					viewHolder.tvreceipt.setTypeface(robotoregular);
					viewHolder.tvtime.setTypeface(robotobold);
					((TextView) view.findViewById(R.id.tvsent))
							.setTypeface(robotoregular);
					((TextView) view.findViewById(R.id.tvdelivered))
							.setTypeface(robotoregular);
					view.setTag(viewHolder);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				view = convertView;
			}

			try {
				// Listeners are set again on each call because a recycled view may now stand for a
				// different position.
				final ViewHolder holder = (ViewHolder) view.getTag();
				// Keeps the delete button from taking focus, so the row itself still receives
				// clicks.
				holder.imageButton.setFocusable(false);
				holder.imageButton.setFocusableInTouchMode(false);
				holder.imageButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// This deletes the row by its _id, then reloads the whole
						// list with a new task.
						objAdapter.open();
						objAdapter
								.deleteSMSLogEntry(mDeliveryLog.get(position).id);
						objAdapter.close();
						mLoadLogTask =null;
						mLoadLogTask = new LoadLogTask();
						mLoadLogTask.execute();
					}
				});

				// Retransmit works only when the log's message still exists. E.g. a row with logid
				// 7 whose message is found finishes this screen and opens RescheduleSMS with
				// logidstext 7; otherwise a toast says it can't be scheduled.
				holder.reTransmit.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						objAdapter.open();
						if (objAdapter.isMessageExists(mDeliveryLog.get(
								position).logid)) {
							finish();
							startActivity(new Intent(DeliveryLog.this,
									RescheduleSMS.class)
									.putExtra("logidstext",
											mDeliveryLog.get(position).logid));
						} else {
							Toast.makeText(DeliveryLog.this,
									getString(R.string.alert_message_cant_schedule),
									Toast.LENGTH_LONG).show();
						}
						objAdapter.close();
					}
				});

				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Passes the row's recipients, text, time and both status flags to the
						// detail screen.
						Intent intent = new Intent(DeliveryLog.this,
								SMSLogDetail.class);
						intent.putExtra("receiptext",
								mDeliveryLog.get(position).recipients);
						intent.putExtra("messagetext",
								mDeliveryLog.get(position).messge);
						intent.putExtra("scheduletime",
								mDeliveryLog.get(position).time);
						intent.putExtra("singlereceiptsent",
								mDeliveryLog.get(position).isSent);
						intent.putExtra("singlereceiptdelivered",
								mDeliveryLog.get(position).isDelivered);
						startActivity(intent);
					}
				});

				// Status 1 shows the online icon and 0 the offline icon. Any other value hides the
				// icon and its label; both are shown first, as a reused view may have hidden them.
				holder.isDelivered.setVisibility(View.VISIBLE);
				holder.tvDelievred.setVisibility(View.VISIBLE);
				if (mDeliveryLog.get(position).isDelivered == 1) {
					holder.isDelivered
							.setImageResource(R.drawable.ic_online);
				} else if (mDeliveryLog.get(position).isDelivered == 0) {
					holder.isDelivered
							.setImageResource(R.drawable.ic_offline);
				} else {
					holder.isDelivered.setVisibility(View.INVISIBLE);
					holder.tvDelievred.setVisibility(View.INVISIBLE);
				}
				holder.isSent.setVisibility(View.VISIBLE);
				holder.tvSent.setVisibility(View.VISIBLE);
				if (mDeliveryLog.get(position).isSent == 1) {
					holder.isSent.setImageResource(R.drawable.ic_online);
				} else if (mDeliveryLog.get(position).isSent == 0) {
					holder.isSent.setImageResource(R.drawable.ic_offline);
				} else {
					holder.isSent.setVisibility(View.INVISIBLE);
					holder.tvSent.setVisibility(View.INVISIBLE);
				}
				holder.tvMessage.setText(mDeliveryLog.get(position).messge);
				// The time value is stored as text and parsed to a long before FunctionsUtil
				// formats it; text that isn't a number throws and is caught below.
				holder.tvtime.setText(FunctionsUtil.convertMillSecondsToDate(
						DeliveryLog.this,
						Long.parseLong(mDeliveryLog.get(position).time)));
				holder.tvreceipt.setText(mDeliveryLog.get(position).recipients);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return view;
		}

		/**
		 * Holds a row's child views so recycled rows skip the findViewById lookups.
		 */
		class ViewHolder {
			protected TextView tvreceipt, tvtime, tvSent, tvDelievred,
					tvMessage;
			protected Button imageButton, reTransmit;
			protected ImageView isSent, isDelivered;
		}

		/**
		 * get number of items in the data set represented by this Adapter.
		 * 
		 * @return count of Items
		 */
		public int getCount() {

			// The count follows mDeliveryLog, which onPostExecute fills before binding this
			// adapter.
			return mDeliveryLog.size();
		}

		/**
		 * get the data item associated with the specified position in the data
		 * set.
		 * 
		 * @param position
		 *            position of the items whose data we want within the
		 *            adapter data set
		 * @return the position itself
		 */
		public Object getItem(int position) {

			// Returns the position rather than the log entry; getView reads entries from
			// mDeliveryLog directly.
			return position;
		}

		/**
		 * get the row id associated with the specified position in the list.
		 * 
		 * @param position
		 *            position of specified items in the adapter
		 * @return id of the item
		 */
		public long getItemId(int position) {

			// The row id is the position, not the database _id; the delete listener reads the _id
			// from mDeliveryLog instead.
			return position;
		}

	}
}
