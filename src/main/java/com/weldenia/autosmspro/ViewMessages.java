/*
 * Lists stored SMS entries of one type, chosen by an intent extra, and lets the user delete them
 * or open one for rescheduling. LoadMessageTask shows a progress dialog, then rebuilds the shared
 * mSMSDetails list off the UI thread through fillUpMessages. Back on the UI thread it either
 * attaches a fresh MessageAdapter or shows the empty view. MessageAdapter reads mSMSDetails by
 * position. Its per-row delete changes both the database and that list, and then re-attaches an
 * adapter. Delete-all clears the tables and starts a new LoadMessageTask.
 */
package com.weldenia.autosmspro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.PreferenceSetting;
import com.weldenia.data.SMSDetail;
import com.example.database.AutoSMSAdapter;

import java.util.ArrayList;

/**
 * List of scheduled messages, or of sent and missed ones, loaded off the UI thread, with per-row
 * delete and a tap that opens rescheduling.
 */
public class ViewMessages extends BaseActivity {

	// Variables declear *************************************
	AutoSMSAdapter objAdapter;
	/**
	 * The fonts are created in onCreate before any load starts, because MessageAdapter applies
	 * them to each row it inflates.
	 */
	Typeface robotoregular;
	Typeface robotobold;
	/**
	 * This list is shared: the background load replaces it, the adapter reads it by position, and
	 * a row delete removes from it in place. Its order must match the rows on screen.
	 */
	ArrayList<SMSDetail> mSMSDetails;
	LoadMessageTask mLoadMessageTask;
	// 1 lists the scheduled messages, 0 the sent and missed ones; callers without the extra came
	// from the scheduled list
	int type;

	// *********************************************************
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.smslist);
			// The default is 1 when the extra is absent.
			type = getIntent().getIntExtra("type", 1);
			robotoregular = Typeface.createFromAsset(getAssets(),
					"Roboto-Regular.ttf");
			robotobold = Typeface.createFromAsset(getAssets(),
					"Roboto-Bold.ttf");
			// The database adapter is opened and closed around each use, never held open between
			// uses.
			objAdapter = new AutoSMSAdapter(this);
			mSMSDetails = new ArrayList<SMSDetail>();

			robotoregular = Typeface.createFromAsset(getAssets(),
					"Roboto-Regular.ttf");
			findViewById(R.id.btn_deleteall).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View pV) {

							AlertDialog.Builder mDialog = new AlertDialog.Builder(
									ViewMessages.this);
							mDialog.setCancelable(true);
							mDialog.setTitle(getString(R.string.text_alert));
							mDialog.setMessage(getResources().getString(
									R.string.text_alert_delete_allsms));
							mDialog.setPositiveButton(android.R.string.yes,
									new AlertDialog.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Clears every listed entry and then reloads, so
											// the list and the delete-all control update from the
											// now empty table.
											objAdapter.open();
											// Type 0 shows both history and missed entries, so
											// both tables are cleared.
											if (type == 1)
												objAdapter.removeAllScheduledSMS();
											else {
												objAdapter.removeAllSMSHistoryEntries();
												objAdapter.removeAllMissedSMS();
											}
											objAdapter.close();

											mLoadMessageTask = null;
											// A new task is created because an AsyncTask instance
											// can be executed only once.
											mLoadMessageTask = new LoadMessageTask();
											mLoadMessageTask.execute();

										}
									});
							mDialog.setNegativeButton(android.R.string.no,
									new AlertDialog.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							mDialog.show();
						}

					});

			setTitle("View Message");

			PreferenceSetting sharedPreferences = PreferenceSetting
					.getInstance(getApplicationContext());

			if (sharedPreferences.getTheme() == 2) {
				
				findViewById(R.id.mainlayout)
				.setBackgroundColor(
						getResources().getColor(
								R.color.darkbackgroundcolor));
				findViewById(R.id.emplty_view)
						.setBackgroundColor(
								getResources().getColor(
										R.color.darkbackgroundcolor));

				((TextView) findViewById(R.id.emplty_view))
						.setTextColor(getResources().getColor(
								R.color.theme_white));

			}

			// The first load starts after the layout and theme are set, because onPostExecute
			// looks up views in this layout.
			mLoadMessageTask = new LoadMessageTask();
			mLoadMessageTask.execute();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds mSMSDetails from the database entries of the listed type. Runs on the background
	 * thread, and a fresh list replaces the old one, so an empty table gives an empty list rather
	 * than stale rows.
	 */
	public void fillUpMessages() {

		try {
			objAdapter.open();

			// Columns are read by index: 0 log id, 1 repeat, 2 date in milliseconds, 3 recipient
			// text, 4 type, 5 message, and 6 an extra value passed to setRepeatText. This order
			// must match the query behind getAllSMSEntryByType.
			Cursor c = objAdapter.getAllSMSEntryByType(type);

			mSMSDetails = null;
			mSMSDetails = new ArrayList<SMSDetail>();
			if (c.moveToFirst() == true) {
				do {
					SMSDetail objSMSDetail = new SMSDetail();
					objSMSDetail.logid = c.getInt(0);

					// Each row makes a second lookup by log id for its occurrence and remaining
					// counts, so n rows cost n+1 queries.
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
							objSMSDetail.repeat, c.getString(6),
							getApplicationContext());

					mSMSDetails.add(objSMSDetail);

				} while (c.moveToNext() == true);
			}
			c.close();
			objAdapter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*************************************************************************
	 * Adapter View Holder
	 *************************************************************************/
	class ViewHolder {
		/**
		 * Holds the row's child views, found once per inflated row and kept as the row's tag, so
		 * recycled rows skip the findViewById calls.
		 */
		protected TextView tvreceipt;
		protected TextView tvtime;
		protected TextView tvMessge;
		protected TextView tvOcu;
		protected TextView tvrepeat;
		protected TextView tvRemaining;
		protected Button imageButton;
		protected Button mReTransmit;
	}

	/*************************************************************************
	 * Adapter class
	 *************************************************************************/
	public class MessageAdapter extends BaseAdapter implements Filterable {
		String[] sections;

		private final Activity context;

		public MessageAdapter(Activity context) {
			this.context = context;

		}

		/**
		 * A recycled view may have shown another row before. So only inflation and holder setup
		 * happen when view is null, while the listeners and texts are bound again for the given
		 * position on every call.
		 */
		public View getView(final int position, View view, final ViewGroup pParent) {

			try {

				if (view == null) {
					LayoutInflater inflator = context.getLayoutInflater();

					PreferenceSetting sharedPreferences = PreferenceSetting
							.getInstance(getApplicationContext());

					// Theme 2 inflates the dark row layout. Both layouts must contain the same
					// child ids.
					if (sharedPreferences.getTheme() == 2) {
						view = inflator.inflate(R.layout.darksmslistcontent,
								null);

					} else {
						view = inflator.inflate(R.layout.smslistcontent, null);
					}

					final ViewHolder viewHolder = new ViewHolder();
					viewHolder.tvreceipt = (TextView) view
							.findViewById(R.id.tvreceipt);
					viewHolder.tvRemaining = (TextView) view
							.findViewById(R.id.tvremain);
					viewHolder.tvOcu = (TextView) view.findViewById(R.id.tvocc);
					viewHolder.tvrepeat = (TextView) view
							.findViewById(R.id.tvrepeat);
					viewHolder.tvMessge = (TextView) view
							.findViewById(R.id.tvmessage);
					viewHolder.mReTransmit = (Button) view
							.findViewById(R.id.retransmit_item);
					viewHolder.tvtime = (TextView) view
							.findViewById(R.id.tvtime);
					viewHolder.imageButton = (Button) view
							.findViewById(R.id.delete_item);

					// A focusable button inside a list row stops the row from receiving taps, so
					// the row stays tappable.
					viewHolder.imageButton.setFocusable(false);

					viewHolder.tvrepeat.setTypeface(robotoregular);
					viewHolder.tvMessge.setTypeface(robotoregular);
					viewHolder.tvreceipt.setTypeface(robotoregular);
					viewHolder.tvOcu.setTypeface(robotobold);
					viewHolder.tvRemaining.setTypeface(robotobold);
					viewHolder.tvtime.setTypeface(robotobold);

					view.setTag(viewHolder);

				}
				ViewHolder holder = (ViewHolder) view.getTag();

				((Button) view.findViewById(R.id.delete_item))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View pV) {
								AlertDialog.Builder mDialog = new AlertDialog.Builder(
										ViewMessages.this);
								mDialog.setCancelable(true);
								mDialog.setTitle(getString(R.string.app_name));
								mDialog.setMessage(getString(R.string.text_alert_delete_scheduledsms));
								mDialog.setPositiveButton(
										android.R.string.yes,
										new AlertDialog.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

												// The entry and its occurrence records are deleted
												// by the log id at the captured position, and then
												// the same index is removed from the list.
												objAdapter.open();
												objAdapter
														.deleteSMSEntry(mSMSDetails
																.get(position).logid);
												objAdapter
														.deleteOccuranceEntry(mSMSDetails
																.get(position).logid);
												objAdapter.close();
												mSMSDetails.remove(position);
																									
												// After the removal, the other listeners still hold
												// their old positions. Attaching a new adapter binds
												// every row again with the current indexes. When the
												// list is empty, the empty view is set instead.
												if(mSMSDetails.size()==0)
												{
												((ListView) findViewById(R.id.list_view))
														.setEmptyView(findViewById(R.id.emplty_view));
												}
												else
												{
													
												((ListView) findViewById(R.id.list_view)).setAdapter(new MessageAdapter(
														ViewMessages.this));
												}

											}
										});
								mDialog.setNegativeButton(
										android.R.string.no,
										new AlertDialog.OnClickListener() {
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
						});

				// The retransmit button and a tap on the row do the same thing: close this list
				// and open RescheduleSMS with the row's log id and type 1.
				holder.mReTransmit.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View pV) {
						ViewMessages.this.finish();
						Intent intent = new Intent(
								ViewMessages.this, RescheduleSMS.class);
						intent.putExtra("logidstext", mSMSDetails.get(position).logid);
						intent.putExtra("type", 1);
						startActivity(intent);
					}
				});

				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View pV) {
						ViewMessages.this.finish();
						Intent intent = new Intent(
								ViewMessages.this, RescheduleSMS.class);
						intent.putExtra("logidstext", mSMSDetails.get(position).logid);
						intent.putExtra("type", 1);
						startActivity(intent);
					}
				});

				// For example, row 2 shows the date, message, repeat text, recipient and counts of
				// mSMSDetails.get(2). The three count lines get a localized label followed by ":
				// ".
				holder.tvtime.setText(FunctionsUtil.convertMillSecondsToDate(
						ViewMessages.this, mSMSDetails.get(position).date));
				holder.tvMessge.setText(mSMSDetails.get(position).messge);
				holder.tvrepeat.setText(getString(R.string.text_repeat) + ": "
						+ mSMSDetails.get(position).repeatText);
				holder.tvreceipt.setText(mSMSDetails.get(position).reciptDetail);
				holder.tvOcu.setText(getString(R.string.text_occurance) + ": "
						+ mSMSDetails.get(position).occurance);
				holder.tvRemaining.setText(getString(R.string.text_remaining)
						+ ": " + mSMSDetails.get(position).remaining);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}

		public int getCount() {
			// The count comes from the shared list, so that list must not be null while an adapter
			// is attached.
			return mSMSDetails.size();
		}

		public Object getItem(int position) {
			// This returns the position itself, not the entry. Code that needs the entry reads
			// mSMSDetails directly.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public Filter getFilter() {
			return null;
		}

	}

	private class LoadMessageTask extends AsyncTask<Void, Void, BasicResponse> {

		private ProgressDialog dialog;

		public LoadMessageTask() {
			// The dialog is created in the constructor, which runs on the UI thread because tasks
			// are started from onCreate or a dialog click.
			dialog = new ProgressDialog(ViewMessages.this);
		}

		@Override
		protected void onPreExecute() {

			try {

				this.dialog
						.setMessage(getString(R.string.text_pleasewait));
				this.dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected BasicResponse doInBackground(Void... pArg) {

			// Code 1 means the list was rebuilt. Code 0 carries the exception message in the
			// description.
			BasicResponse bResp = new BasicResponse();
			try {

				fillUpMessages();
				bResp.setCode(1);
			} catch (Exception e) {

				bResp.setCode(0);
				bResp.setDescription(e.getMessage());
				e.printStackTrace();
			}
			return bResp;
		}

		@Override
		protected void onPostExecute(final BasicResponse pResult) {

			try {

				if (dialog != null)
					this.dialog.dismiss();
				if (pResult.getCode() == 1) {
					// With no rows, the list shows the empty view and the delete-all control is
					// hidden. Otherwise a new adapter and an item click listener are attached and
					// delete-all is shown.
					if (mSMSDetails.size() == 0) {
						((ListView) findViewById(R.id.list_view))
								.setEmptyView(findViewById(R.id.emplty_view));
						findViewById(R.id.deleteall).setVisibility(View.GONE);
					} else {

						((ListView) findViewById(R.id.list_view))
								.setAdapter(new MessageAdapter( ViewMessages.this));
						((ListView) findViewById(R.id.list_view))
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> pParent, View pV,
											int pPosition, long pId) {

										ViewMessages.this.finish();
										Intent intent = new Intent(
												ViewMessages.this,
												RescheduleSMS.class);
										intent.putExtra("logidstext",
												mSMSDetails.get(pPosition).logid);
										intent.putExtra("type", 1);
										startActivity(intent);
									}
								});

						findViewById(R.id.deleteall).setVisibility(View.VISIBLE);
					}

				}
				// A failed load keeps whatever the list showed before and only shows an error
				// toast.
				if (pResult.getCode() == 0) {
					Toast.makeText(getBaseContext(),
							getString(R.string.text_error), Toast.LENGTH_LONG)
							.show();
				}
				// Clearing the reference marks that no load is running any more.
				mLoadMessageTask = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*************************************************************************/

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// The list, the database adapter and the task reference are released when the screen
			// is destroyed.
			mSMSDetails = null;
			objAdapter = null;
			mLoadMessageTask = null;
			if (objAdapter != null)
				objAdapter = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
