/*
 * Lists message conversations from the phone's SMS content providers, loading them 50 at a time
 * into a scrolling list, and lets the user select rows and delete those conversations. onCreate
 * sets up the list and starts LoadMessage. LoadMessage picks the provider (smsListType) and counts
 * its rows into totalRow, then posts checkFirstTime, which dismisses the progress dialog and
 * starts loadMoreListItems on a worker thread. That runnable fills pageList with one page, moves
 * lastIndex on and posts returnRes, which appends the page and clears loadingMore; reaching the
 * end of the list starts the next page. Taps open SingleMessageThread, and long presses start a
 * selection action mode whose delete removes whole threads.
 */
package com.weldenia.autosmspro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.autosmspro.Utils.RoundedImageView;
import com.weldenia.data.PreferenceSetting;
import com.weldenia.data.SMSDetail;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is itself the list's item-click listener. Long clicks use a separate listener set
 * in onCreate.
 */
public class DisplayMessageThread extends SherlockActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Shown by LoadMessage.onPreExecute and dismissed either in onPostExecute or in
	 * checkFirstTime. It is set to null after dismissal, so the null checks stop it being
	 * dismissed twice.
	 */
	ProgressDialog dialog;
	Typeface robotobold, robotoregular;
	LoadMessage objLoadMessage;
	/**
	 * Backing list shared with the adapter. It is set to null in onDestroy, and the loaders check
	 * for null before appending.
	 */
	ArrayList<SMSDetail> objSMSDetailList;
	// The page a loader fills on its worker thread; returnRes appends it to objSMSDetailList on
	// the UI thread.
	ArrayList<SMSDetail> pageList;
	MessageAdapter adapter;
	/**
	 * Set to true before a loader thread starts and cleared only by returnRes, so only one page
	 * load runs at a time.
	 */
	boolean loadingMore = false;
	/**
	 * Conversation count found by LoadMessage. Paging stops once the adapter holds this many rows.
	 */
	int totalRow = 0;
	/**
	 * Offset of the next page. It is advanced by 50 only when a fill finishes without throwing, so
	 * a failed page is read again at the same offset.
	 */
	int lastIndex = 0;
	// 2 when the Samsung "content://sms/conversations/" provider is used, 1 otherwise
	int smsListType = 1;
	Cursor cs;
	boolean isDelete = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.smslist);
			objSMSDetailList = new ArrayList<SMSDetail>();
			// The adapter wraps objSMSDetailList itself, so whatever MessageAdapter.add appends to
			// that list is what the ListView shows.
			adapter = new MessageAdapter(this, objSMSDetailList);
			PreferenceSetting themesharedPreferences = PreferenceSetting
					.getInstance(getApplicationContext());
			// Theme 2 darkens the screen background. Row layouts are chosen separately in getView
			// (theme 1 or otherwise).
			if (themesharedPreferences.getTheme() == 2) {
				findViewById(R.id.mainlayout).setBackgroundColor(
						getResources().getColor(R.color.darkbackgroundcolor));
			}
			((ListView) findViewById(R.id.list_view)).setAdapter(adapter);
			// Fonts are created once here and applied to each row view when it is inflated.
			robotobold = Typeface.createFromAsset(getAssets(),
					"Roboto-Bold.ttf");
			robotoregular = Typeface.createFromAsset(getAssets(),
					"Roboto-Regular.ttf");
			((ListView) findViewById(R.id.list_view))
					.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			((ListView) findViewById(R.id.list_view))
					.setOnScrollListener(new AbsListView.OnScrollListener() {
						public void onScrollStateChanged(AbsListView view,
								int scrollState) {
						}

						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
							// For example, with the first visible row 10 and 8 rows visible out of
							// 18, lastInScreen is 18, which equals the total, so the last row is
							// on screen and the next page may load.
							int lastInScreen = firstVisibleItem
									+ visibleItemCount;
							if (lastInScreen == totalItemCount) {
								try {
									if (!loadingMore) {
										if (adapter.getCount() < totalRow) {
											// Set on the UI thread before the thread starts, so
											// the next onScroll callback cannot start a second
											// loader.
											loadingMore = true;
											Thread thread = new Thread(null,
													loadMoreListItems);
											thread.start();
										}
									}
								} catch (Exception ce) {
									ce.printStackTrace();
								}
							}
						}
					});
			((ListView) findViewById(R.id.list_view))
					.setOnItemClickListener(this);
			((ListView) findViewById(R.id.list_view))
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							try {
								// Returning true consumes the long press, so onItemClick does not
								// also fire for it.
								onListItemSelect(position);
							} catch (Exception ce) {
								ce.printStackTrace();
							}
							return true;
						}
					});
			// LoadMessage only counts rows. The first page is loaded later, by checkFirstTime.
			objLoadMessage = new LoadMessage();
			objLoadMessage.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created while the activity is built on the main thread, so runnables posted here run on the
	 * main thread.
	 */
	private Handler hander = new Handler();
	private Runnable checkFirstTime = new Runnable() {
		public void run() {
			// Already on the UI thread here, so this runs at once.
			runOnUiThread(new Runnable() {
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
				}
			});
			// This check runs on the thread that posted the Handler. It keeps the first page from
			// being loaded twice if scrolling has already started a load, and loads nothing once
			// onDestroy has dropped the list.
			if (objSMSDetailList != null && objSMSDetailList.size() == 0 && !loadingMore) {
				loadingMore = true;
				Thread thread = new Thread(null, loadMoreListItems);
				thread.start();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// If the activity is destroyed during the 2-second delay, this stops the first page
			// load from starting afterwards.
			hander.removeCallbacks(checkFirstTime);
			// Running loaders and checkFirstTime see null and skip appending.
			objSMSDetailList = null;
			objLoadMessage = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class LoadMessage extends AsyncTask<Void, Void, BasicResponse> {
		BasicResponse bResp;

		/**
		 * Runs on the UI thread before doInBackground, so the dialog is visible while counting.
		 */
		protected void onPreExecute() {
			dialog = new ProgressDialog(DisplayMessageThread.this);
			bResp = new BasicResponse();
			dialog.setMessage(getString(R.string.text_pleasewait));
			dialog.show();
		}

		@Override
		protected BasicResponse doInBackground(Void... params) {
			try {
				/* query the Telephony DataBase */
				Cursor c = getContentResolver().query(
						Uri.parse("content://mms-sms/conversations/"), new String[] {
								"thread_id", "address", "body", "date" },
						null, null, "date desc");
				// A null or failing query ends in the catch below, which selects the type-2
				// provider.
				int count = c.getCount();
				if (count == 0) {
					if (Build.BRAND.toLowerCase().contains("samsung")) {
						smsListType = 2;
					} else {
						totalRow = count;
						smsListType = 1;
					}
				} else {
					totalRow = count;
					smsListType = 1;
				}
			} catch (Exception e) {
				// the mms-sms provider is unavailable, fall back to the sms one
				smsListType = 2;
			}
			try {
				// For type 2, totalRow is replaced by the conversation count from the SMS-only
				// provider.
				if (smsListType == 2) {
					/* query the Telephony DataBase */
					Cursor cSamsung = getContentResolver().query(
							Uri.parse("content://sms/conversations/"),
							new String[] { "snippet", "thread_id",
									"msg_count" }, null, null,
							"date desc");
					totalRow = cSamsung.getCount();
				}
				// Code 1 means counting succeeded. Code 0 makes onPostExecute show an error toast.
				bResp.setCode(1);
			} catch (Exception e) {
				bResp.setCode(0);
				e.printStackTrace();
			}
			return bResp;
		}

		protected void onPostExecute(final BasicResponse result) {
			try {
				if (result.getCode() == 1) {
					// When totalRow is 0, checkFirstTime is never posted, so the progress dialog
					// is dismissed here.
					if (totalRow > 0) {
						// The first page starts 2000 ms after counting, through checkFirstTime.
						hander.postDelayed(checkFirstTime, 2000);
					} else if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
				} else {
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
					Toast.makeText(DisplayMessageThread.this,
							DisplayMessageThread.this.getString(R.string.text_error),
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Paging loader, run on a worker thread. Each pass reads one page of up to 50 conversations
	 * starting at lastIndex into a new pageList, then posts returnRes to the UI thread to append
	 * them to objSMSDetailList and refresh the list.
	 */
	private Runnable loadMoreListItems = new Runnable() {
		public void run() {
			// Already set on the UI thread by whoever started this loader, so onScroll does not
			// start a second one while it is running. Only returnRes clears it.
			loadingMore = true;
			pageList = new ArrayList<SMSDetail>();
			// Every page after the first waits 1800 ms. The first page, loaded while the list is
			// empty, starts at once.
			if (objSMSDetailList != null && objSMSDetailList.size() > 0)
				try {
					Thread.sleep(1800);
				} catch (InterruptedException ie) {
				}
			try {
				// Type 2 builds rows from per-thread address queries. Type 1 reads the combined
				// provider's rows directly.
				if (smsListType == 2) {
					fillUpMessage();
				} else {
					fillUpMessageForNonSamsung();
				}
				// For example, after the first pass the offset goes from 0 to 50, so the next
				// query reads rows 50 to 99.
				lastIndex = lastIndex + 50;
			} catch (Exception ce) {
				ce.printStackTrace();
			}
			// Posted even when the fill threw, so loadingMore is still cleared and a later scroll
			// can retry.
			runOnUiThread(returnRes);
		}
	};

	private Runnable returnRes = new Runnable() {
		public void run() {
			try {
				// The loaded page is appended here, on the UI thread. objSMSDetailList backs the
				// adapter, and adapter.add appends to that list.
				if (objSMSDetailList != null && pageList.size() > 0) {
					// Each adapter.add also posts its own notifyDataSetChanged.
					for (int i = 0; i < pageList.size(); i++)
						adapter.add(pageList.get(i));
					adapter.notifyDataSetChanged();
				}
				// Cleared outside the size check, so an empty page still allows further loads.
				loadingMore = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Reads one page of conversations and, for each one, queries that thread's messages whose body
	 * equals the snippet, newest first. tempAds lives for the whole call, so a row is added only
	 * when the address differs from the last address added, in this thread or an earlier one.
	 */
	public void fillUpMessage() {
		SMSDetail objSMS = new SMSDetail();
		String tempAds = "-";
		String[] columns = new String[] { "snippet", "thread_id", "msg_count" };
		// The paging clause is appended to the sort-order argument, which gives 50 rows starting
		// at lastIndex.
		Cursor c = getContentResolver()
				.query(Uri.parse("content://sms/conversations/"),
						columns, null, null, "date desc limit 50 offset "
								+ lastIndex);
		if (c.moveToFirst())
			do {
				objSMS = new SMSDetail();
				String[] adsColumns = new String[] { "address", "date" };
				// The snippet is matched as a quoted literal with its single quotes doubled. For
				// example, a body of It's becomes 'It''s'.
				Cursor cAddress = getContentResolver()
						.query(Uri.parse("content://sms/conversations/"
								+ c.getInt(1)), adsColumns,
								"body='"
										+ (c.getString(0))
												.replace("'", "''") + "'",
								null, "date desc");
				if (cAddress.moveToFirst())
					do {
						String ads = cAddress.getString(0);
						String rec = "";
						String contact = ads;
						// Null addresses are skipped, as are addresses equal to the one last
						// added.
						if (ads != null && !tempAds.equals(ads)) {
							tempAds = ads;
							objSMS = new SMSDetail();
							objSMS.occurance = c.getInt(2);
							boolean groupFlag = false;
							String[] temp = null;
							// The ',' split runs second, so it wins when both separators occur.
							// For example, "a;b,c" becomes ["a;b", "c"].
							if (ads.contains(";")) {
								temp = ads.split(";");
								groupFlag = true;
							}
							if (ads.contains(",")) {
								temp = ads.split(",");
								groupFlag = true;
							}
							if (!groupFlag) {
								temp = new String[] { ads };
							}
							String contactNames = "";
							// With one recipient, the first pass overwrites rec and contactNames
							// without a trailing comma and also sets contactId. Groups collect
							// each number and name followed by a comma.
							for (int i = 0; i < temp.length; i++) {
								rec += temp[i] + ",";
								contactNames += FunctionsUtil
										.getContactDisplayNameByNumber(temp[i],
												DisplayMessageThread.this) + ",";
								if (temp.length == 1) {
									rec = temp[0];
									contactNames = FunctionsUtil
											.getContactDisplayNameByNumber(temp[0],
													DisplayMessageThread.this);
									objSMS.contactId = FunctionsUtil
											.getContactId(DisplayMessageThread.this,
													temp[0]);
								}
							}
							objSMS.logid = c.getInt(1);
							// For example, numbers 111 and 222 give rec "111,222," and then
							// "111,222" after the last character is trimmed.
							if (contactNames.length() > 0) {
								if (contactNames.contains(",")) {
									contactNames = contactNames.substring(0,
											contactNames.length() - 1);
									rec = rec.substring(0, rec.length() - 1);
								}
								objSMS.reciptDetail = contactNames;
								// active is 1 for a single named recipient, 2 for a group and 0
								// for a single recipient with an empty name. In the last case the
								// raw address is shown.
								if (temp.length == 1) {
									objSMS.active = 1;
								} else {
									objSMS.active = 2;
								}
							} else {
								objSMS.reciptDetail = contact;
								if (temp.length == 1) {
									objSMS.active = 0;
								} else {
									objSMS.active = 2;
								}
							}
							objSMS.recieptnist = rec;
							// Concatenating with "" gives a String even when the column is null,
							// in which case the text is "null".
							objSMS.messge = c.getString(0) + "";
							// The date comes from the newest matching message, because that query
							// is sorted by date desc.
							objSMS.date = cAddress.getLong(1);
							pageList.add(objSMS);
						}
					} while (cAddress.moveToNext());
				cAddress.close();
			} while (c.moveToNext());
	}

	/**
	 * Reads one page from the combined provider. For each row it looks up the thread's msg_count
	 * in the SMS-only provider by snippet and thread id, then resolves the recipient names.
	 */
	public void fillUpMessageForNonSamsung() {
		SMSDetail objSMS;
		String[] columns = new String[] { "snippet", "thread_id", "msg_count" };
		Cursor c = getContentResolver().query(
				Uri.parse("content://mms-sms/conversations/"),
				new String[] { "thread_id", "address", "body", "date" }, null,
				null, "date desc limit 50 offset " + (lastIndex));
		if (c.moveToFirst()) {
			do {
				objSMS = new SMSDetail();
				objSMS.logid = c.getInt(0);
				objSMS.messge = c.getString(2) + "";
				Cursor cd = getContentResolver().query(
						Uri.parse("content://sms/conversations/"),
						columns, "snippet=? and thread_id=?",
						new String[] { objSMS.messge, objSMS.logid + "" }, null);
				// When no conversation matches, occurance keeps its initial value.
				if (cd.moveToNext()) {
					objSMS.occurance = cd.getInt(2);
				}
				cd.close();
				objSMS.recieptnist = c.getString(1);
				objSMS.date = c.getLong(3);
				String[] temp;
				// Here ';' takes precedence over ',', because an else-if is used, unlike in
				// fillUpMessage.
				if (objSMS.recieptnist.contains(";"))
					temp = objSMS.recieptnist.split(";");
				else if (objSMS.recieptnist.contains(","))
					temp = objSMS.recieptnist.split(",");
				else
					temp = new String[] { objSMS.recieptnist };
				String contactNames = "";
				// A single recipient is active 0 when getContactId returns 0 and 1 otherwise.
				// Groups are always 2.
				if (temp.length == 1) {
					contactNames = FunctionsUtil
							.getContactDisplayNameByNumber(temp[0],
									DisplayMessageThread.this);
					objSMS.contactId = FunctionsUtil.getContactId(
							DisplayMessageThread.this, temp[0]);
					if (objSMS.contactId == 0) {
						objSMS.active = 0;
					} else {
						objSMS.active = 1;
					}
				} else {
					objSMS.active = 2;
					for (int i = 0; i < temp.length; i++) {
						contactNames += FunctionsUtil
								.getContactDisplayNameByNumber(temp[i],
										DisplayMessageThread.this)
								+ ",";
					}
				}

				// Rows whose resolved names are empty are not added to the page.
				if (contactNames.length() > 0) {
					if (contactNames.contains(","))
						contactNames = contactNames.substring(0,
								contactNames.length() - 1);
					objSMS.reciptDetail = contactNames;
					pageList.add(objSMS);
				}
			} while (c.moveToNext());
			c.close();
		}
	}

	/**
	 * An ArrayAdapter over the same list the activity fills. It reads the list directly for the
	 * count and row data and keeps its own per-position selection.
	 */
	public class MessageAdapter extends ArrayAdapter<SMSDetail> {
		Activity mContext;
		Bitmap bmContact;

		public MessageAdapter(Activity context,
				ArrayList<SMSDetail> messageList) {
			super(context, R.layout.allmessageitem, messageList);
			mContext = context;
		}

		@Override
		public int getCount() {
			return objSMSDetailList.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			try {
				// Views are recycled through ViewHolder, so the theme is checked only when a new
				// row is inflated.
				if (convertView == null) {
					LayoutInflater mLayoutInflater = mContext
							.getLayoutInflater();
					PreferenceSetting themesharedPreferences = PreferenceSetting
							.getInstance(getApplicationContext());
					if (themesharedPreferences.getTheme() == 1) {
						convertView = mLayoutInflater.inflate(
								R.layout.allmessageitem, null);
					} else {
						convertView = mLayoutInflater.inflate(
								R.layout.darkallmessageitem, null);
					}
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.mMessage = (TextView) convertView
							.findViewById(R.id.tvmessage);
					viewHolder.imgContact = (ImageView) convertView
							.findViewById(R.id.img_contact);
					viewHolder.mCount = (TextView) convertView
							.findViewById(R.id.tv_count);
					viewHolder.mMessage.setTypeface(robotoregular);
					viewHolder.mReceipient = (TextView) convertView
							.findViewById(R.id.tvreceipient);
					viewHolder.mReceipient.setTypeface(robotoregular);
					viewHolder.mTime = (TextView) convertView
							.findViewById(R.id.tvtime);
					viewHolder.mTime.setTypeface(robotoregular);
					convertView.setTag(viewHolder);
				}
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.mMessage.setText(objSMSDetailList.get(position).messge);
				holder.mTime.setText(FunctionsUtil.convertMillSecondsToDate(
						DisplayMessageThread.this, objSMSDetailList.get(position).date));
				holder.mReceipient
						.setText(objSMSDetailList.get(position).reciptDetail);
				holder.mCount.setText(" (" + objSMSDetailList.get(position).occurance + ")");
				// A photo is looked up only for single-address rows. Group rows always show the
				// default icon.
				if (!objSMSDetailList.get(position).recieptnist.contains(";")
						&& !objSMSDetailList.get(position).recieptnist
								.contains(",")) {
					// Each bind runs a contacts lookup and decodes the photo when there is one.
					bmContact = getPhoto(objSMSDetailList.get(position).recieptnist);
					if (bmContact != null) {
						holder.imgContact.setImageBitmap(getRoundPhoto(bmContact));
					} else {
						holder.imgContact.setImageDrawable(getResources()
								.getDrawable(R.drawable.ic_contactperson));
					}
				} else {
					holder.imgContact.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_contactperson));
				}
				// Selected positions get a translucent highlight. Selection is keyed by list
				// position.
				convertView
						.setBackgroundColor(mSelectedItemsIds.get(position) ? 0x9934B5E4
								: Color.TRANSPARENT);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return (convertView);
		}

		/**
		 * Appends straight to the shared list and posts a refresh. returnRes calls this on the UI
		 * thread once per loaded row.
		 */
		public void add(final SMSDetail objChat) {
			try {
				objSMSDetailList.add(objChat);
				runOnUiThread(new Runnable() {
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}

		/**
		 * Used by the delete action to drop selected rows from the shared list.
		 */
		public void remove(final SMSDetail object) {
			try {
				objSMSDetailList.remove(object);
				runOnUiThread(new Runnable() {
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}

		public List<SMSDetail> getMessages() {
			return objSMSDetailList;
		}

		class ViewHolder {
			TextView mMessage;
			TextView mReceipient;
			TextView mTime;
			ImageView imgContact;
			TextView mCount;
		}

		/**
		 * Holds only true entries, because selectView deletes the key when a position is
		 * unselected.
		 */
		private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

		public void toggleSelection(int position) {
			selectView(position, !mSelectedItemsIds.get(position));
		}

		/**
		 * Replaces the array rather than clearing it, so an array already obtained from
		 * getSelectedIds keeps its entries.
		 */
		public void removeSelection() {
			try {
				mSelectedItemsIds = new SparseBooleanArray();
				runOnUiThread(new Runnable() {
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}

		public void selectView(int position, boolean value) {
			try {
				if (value) {
					mSelectedItemsIds.put(position, value);
				} else {
					mSelectedItemsIds.delete(position);
				}
				runOnUiThread(new Runnable() {
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}

		/**
		 * Equals the number of selected positions, because only true entries are stored.
		 */
		public int getSelectedCount() {
			return mSelectedItemsIds.size();
		}

		public SparseBooleanArray getSelectedIds() {
			return mSelectedItemsIds;
		}

	}

	/**
	 * Non-null while selection mode is active. onItemClick uses it to choose between opening a
	 * thread and toggling a row.
	 */
	private ActionMode mActionMode;

	private class ActionModeCallback implements ActionMode.Callback {
		SparseBooleanArray selected;
		String ids = "";

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu never changes after creation.
			return false;
		}

		@SuppressLint("NewApi")
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Taken before the dialog shows. The Yes handler reads this array after the mode has
			// already finished.
			selected = adapter.getSelectedIds();
			switch (item.getItemId()) {
			case R.id.menu_delete:
				try {
					AlertDialog.Builder mDialog = new AlertDialog.Builder(
							DisplayMessageThread.this);
					mDialog.setCancelable(true);
					mDialog.setTitle(getString(R.string.app_name));
					mDialog.setMessage(getString(R.string.text_alert_delete_scheduledsms));
					mDialog.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// SparseBooleanArray keys are in ascending order, so walking
									// from the end removes higher positions first and the lower
									// positions still point at the same items.
									for (int i = (selected.size() - 1); i >= 0; i--) {
										if (selected.valueAt(i)) {
											SMSDetail selectedItem = adapter
													.getItem(selected.keyAt(i));
											adapter.remove(selectedItem);
											// For example, threads 12 and 7 give "12,7,", which is
											// trimmed and wrapped to "(12,7)".
											ids += selectedItem.logid + ",";
										}
									}
									if (ids.length() > 0) {
										ids = ids.substring(0, ids.length() - 1);
										ids ="("+ids+")";
										Uri deleteUri = Uri
												.parse("content://sms");
										// Deletes every message in the selected threads from the
										// SMS provider.
										getContentResolver().delete(deleteUri,
												"thread_id in " + ids, null);
										isDelete = true;
									}
								}
							});
					mDialog.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										dialog.dismiss();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
					mDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs as soon as the dialog is shown, before the user answers.
				// onDestroyActionMode then swaps in a new selection array, while selected still
				// holds the old one.
				mode.finish();
				break;
			default:
				return false;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			try {
				adapter.removeSelection();
				mActionMode = null;
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		try {
			// Outside selection mode, a tap opens the conversation. Inside it, a tap toggles the
			// row.
			if (mActionMode == null) {
				
				startActivity(new Intent(DisplayMessageThread.this,
						SingleMessageThread.class).
						putExtra("logidstext",
								objSMSDetailList.get(position).logid).putExtra(
						"receiptext",
						objSMSDetailList.get(position).recieptnist)
						.putExtra("type", objSMSDetailList.get(position).active).
						putExtra("contactid", objSMSDetailList.get(position).contactId)
						.putExtra("receipdetailtext", objSMSDetailList.get(position).reciptDetail));
			} else {
				onListItemSelect(position);
			}
		} catch (Exception ce) {
			ce.printStackTrace();
		}
	}

	/**
	 * Toggles the row, starts the action mode on the first selection, ends it when none remain,
	 * and keeps the title in step with the count.
	 */
	private void onListItemSelect(int position) {
		adapter.toggleSelection(position);
		boolean hasCheckedItems = adapter.getSelectedCount() > 0;
		if (hasCheckedItems && mActionMode == null) {
			// there are some selected items, start the actionMode
			mActionMode = startActionMode(new ActionModeCallback());
		} else if (!hasCheckedItems && mActionMode != null) {
			// there no selected items, finish the actionMode
			mActionMode.finish();
		}
		if (mActionMode != null) {
			mActionMode.setTitle(String.valueOf(adapter.getSelectedCount())
					+ " selected");
		}
	}

	/**
	 * Looks up a contact by phone number, then opens that contact's photo stream. Returns null
	 * when there is no matching contact or no photo.
	 */
	public Bitmap getPhoto(String phoneNumber) {
		ContentResolver cr = getContentResolver();
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		Bitmap bitmap = null;
		Cursor contact = cr.query(uri, new String[] { ContactsContract.PhoneLookup._ID }, null,
				null, null);
		if (contact.moveToFirst()) {
			long userId = contact.getLong(0);
			Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
					userId);
			if (photoUri != null) {
				InputStream input = ContactsContract.Contacts
						.openContactPhotoInputStream(cr, photoUri);
				if (input != null) {
					bitmap = BitmapFactory.decodeStream(input);
					try {
						input.close();
					} catch (IOException ie) {
					}
				}
			}
		}
		contact.close();
		return bitmap;
	}

	/**
	 * Renders a RoundedImageView off screen at the size of the ic_online drawable and copies its
	 * drawing cache. The copy is taken before the cache is turned off.
	 */
	public Bitmap getRoundPhoto(Bitmap selectedBitmap) {

		RoundedImageView cartoon = new RoundedImageView(this);
		cartoon.setImageBitmap(selectedBitmap);
		cartoon.setDrawingCacheEnabled(true);
		cartoon.measure(BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_online).getWidth(), BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_online).getHeight());
		cartoon.layout(0, 0, BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_online).getWidth(), BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_online).getHeight());
		cartoon.buildDrawingCache(true);
		Bitmap b = Bitmap.createBitmap(cartoon.getDrawingCache());
		cartoon.setDrawingCacheEnabled(false);
		return b;
	}
}
