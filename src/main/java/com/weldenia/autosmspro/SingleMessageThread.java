/*
 * Shows one SMS conversation as a chat list and lets the user select messages to delete, share,
 * copy or read aloud. onCreate takes the thread id, recipient text and contact id from the
 * launching Intent and starts LoadConversation, which queries the SMS provider off the UI thread,
 * fills lstDetail, and then binds ChatListAdapter and the list listeners on the UI thread. A long
 * press, or a tap while the contextual action bar is open, toggles a row through onListItemSelect,
 * which opens or closes the ActionMode whose callback acts on the adapter's selected positions.
 * The TextToSpeech engine created in onCreate reports readiness through onInit and is shut down in
 * onDestroy.
 */
package com.weldenia.autosmspro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.ClipboardManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.PreferenceSetting;
import com.weldenia.data.SMSDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SingleMessageThread extends AppCompatActivity implements
		OnItemClickListener, OnInitListener {

	ListView conversationListView;

	/**
	 * Messages of the thread, oldest first; filled by LoadConversation, handed to the adapter as
	 * its backing list, read by the scroll listener and set to null in onDestroy.
	 */
	ArrayList<SMSDetail> lstDetail;

	ChatListAdapter conversationAdapter;

	/**
	 * Starts false and is set to true once the delete action has sent a delete call to the SMS
	 * provider.
	 */
	boolean isDelete = false;

	/**
	 * First visible row, kept current by onScroll so onScrollStateChanged can show that row's date
	 * in the title.
	 */
	int fIndex = 0;

	/**
	 * Thread to load, taken from the "logidstext" extra and put straight into the query's
	 * selection.
	 */
	int thread_id = 0;

	Menu mainMenu;

	TextToSpeech tts;

	int active = 1;

	/**
	 * Taken from the "contactid" extra; a value above zero offers a view-contact menu item,
	 * otherwise an add-contact item may be offered.
	 */
	int contact_id = 0;

	/**
	 * Raw recipient text from the "receiptext" extra; a semicolon or comma in it is treated as
	 * several recipients by the menu logic.
	 */
	String recipient = "";

	String mFilename;

	// For Action Mode
	private ActionMode mActionMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reply);

		// The engine starts asynchronously with this activity as listener; isTTSSupported stays
		// false until onInit succeeds, so the read action shows the install prompt until then.
		tts = new TextToSpeech(this, this);

		// getExtras() must be non-null here; a missing int extra reads as 0, so an absent contact
		// id behaves as no contact.
		mRecipientInfo = getIntent().getExtras().getString("receipdetailtext");
		recipient = getIntent().getExtras().getString("receiptext");
		thread_id = getIntent().getExtras().getInt("logidstext");
		contact_id = getIntent().getExtras().getInt("contactid");
		conversationListView = (ListView) findViewById(R.id.list_backupfiles);
		lstDetail = new ArrayList<SMSDetail>();
		PreferenceSetting preferenceSetting = PreferenceSetting
				.getInstance(this);
		// Theme value 2 selects the dark background; any other value keeps the layout's own
		// background.
		if (preferenceSetting.getTheme() == 2) {
			findViewById(R.id.mainlayout).setBackgroundColor(
					getResources().getColor(R.color.darkbackgroundcolor));
		}

		setTitle(mRecipientInfo);
		// THREAD_POOL_EXECUTOR lets the load run alongside other AsyncTasks instead of waiting in
		// the default serial queue.
		new LoadConversation().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Speech is stopped before shutdown so no utterance continues after the activity is gone,
		// and the field is nulled so the released engine is not used again.
		try {
			if (tts != null) {
				if (tts.isSpeaking()) {
					tts.stop();
				}
				tts.shutdown();
				tts = null;
			}
			lstDetail = null;
		} catch (Exception ce) {
			ce.printStackTrace();
		}
	}

	/**
	 * Renders each SMSDetail as a bubble, left for received and right for sent, with a date header
	 * whenever the date changes, and keeps the selection state by list position; getView reads
	 * lstDetail, which is the same list passed in as objects.
	 */
	public class ChatListAdapter extends ArrayAdapter<SMSDetail> {
		Activity context;
		List<SMSDetail> messages;
		PreferenceSetting preferenceSetting;
		/**
		 * Keyed by list position; selectView deletes a key instead of storing false, so size()
		 * equals the number of selected rows.
		 */
		private android.util.SparseBooleanArray mSelectedItemsIds = new android.util.SparseBooleanArray();

		/**
		 * Caches the row's child views so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			protected TextView tvMsg;
			protected LinearLayout layDate;
			protected TextView tvDate;
		}

		public ChatListAdapter(Activity context, int resource,
				List<SMSDetail> objects) {
			super(context, resource, objects);
			this.context = context;
			this.messages = objects;
			preferenceSetting = PreferenceSetting.getInstance(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			ViewHolder holder = null;
			if (view == null) {

				LayoutInflater layoutInflator = (LayoutInflater) context
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				view = layoutInflator.inflate(R.layout.chatitem, null);

				holder = new ViewHolder();
				holder.tvMsg = (TextView) view.findViewById(R.id.tv_message);
				holder.layDate = (LinearLayout) view
						.findViewById(R.id.lay_datetime);
				holder.tvDate = (TextView) view.findViewById(R.id.tv_datetime);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// Fresh params on each call keep a recycled row from carrying the gravity of the
			// message it showed before.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 1.0f;

			// Type "1" is an inbox message, so it goes left with the receive drawable; every other
			// loaded type, which can only be "2", goes right.
			if (lstDetail.get(position).type.equals("1")) {
				params.gravity = Gravity.LEFT;
				holder.tvMsg.setBackgroundResource(R.drawable.ic_receive);
				holder.tvMsg.setLayoutParams(params);
			} else {
				params.gravity = Gravity.RIGHT;
				holder.tvMsg.setBackgroundResource(R.drawable.ic_sent);
				holder.tvMsg.setLayoutParams(params);
			}

			// A header shows on the first row and on each row whose odate differs from the
			// previous row; with dates A, A, B headers appear at positions 0 and 2 only, and
			// cDisplaydate records the last header text bound.
			if (position == 0) {
				holder.layDate.setVisibility(View.VISIBLE);
				holder.tvDate.setText(lstDetail.get(position).odate
						.toUpperCase());
				cDisplaydate = lstDetail.get(position).odate.toUpperCase();
			} else {

				if (lstDetail.get(position - 1).odate
						.equals(lstDetail.get(position).odate)) {

					holder.layDate.setVisibility(View.GONE);

				} else {

					holder.layDate.setVisibility(View.VISIBLE);
					holder.tvDate.setText(lstDetail.get(position).odate);
					cDisplaydate = lstDetail.get(position).odate.toUpperCase();
				}

			}

			holder.tvMsg.setText(lstDetail.get(position).messge + "\n\n"
					+ lstDetail.get(position).otime);

			// The text is the message, two newlines, then the time; with message length L the
			// message spans cover 0 to L and the time spans cover L+1 to the end, so for "Hi" and
			// "10:05" the text has length 9 and the time spans cover 3 to 9, the second newline
			// plus the time.
			Spannable span = Spannable.Factory.getInstance().newSpannable(
					lstDetail.get(position).messge + "\n\n"
							+ lstDetail.get(position).otime);

			span.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), 0, lstDetail
					.get(position).messge.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Received rows get a dark green time aligned to the start; sent rows get a dark blue
			// time aligned to the opposite edge.
			if (lstDetail.get(position).type.equals("1")) {
				span.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
						lstDetail.get(position).messge.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				span.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL),
						lstDetail.get(position).messge.length() + 1, span
								.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(
						new ForegroundColorSpan(getResources().getColor(
								R.color.metro_green_dark)),
						lstDetail.get(position).messge.length() + 1, span
								.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			} else {
				span.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
						lstDetail.get(position).messge.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				span.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
						lstDetail.get(position).messge.length() + 1, span
								.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(
						new ForegroundColorSpan(getResources().getColor(
								R.color.metro_blue_dark)),
						lstDetail.get(position).messge.length() + 1, span
								.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			// Shrinks the time part to 90 percent of the message size for both directions.
			span.setSpan(
					new RelativeSizeSpan(0.9f),
					lstDetail.get(position).messge.length() + 1,
					span.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			holder.tvMsg.setText(span);

			// Selected rows get a translucent blue highlight (alpha 0x99); others are set
			// transparent so a recycled row never keeps an old highlight.
			view.setBackgroundColor(mSelectedItemsIds.get(position) ? 0x9934B5E4
					: Color.TRANSPARENT);

			return view;
		}

		/**
		 * Appends to the backing list, refreshes the rows, and shows the list's text in a long
		 * toast.
		 */
		@Override
		public void add(SMSDetail object) {
			messages.add(object);
			notifyDataSetChanged();
			Toast.makeText(context, messages.toString(), Toast.LENGTH_LONG)
					.show();
		}

		/**
		 * List.remove(Object) drops the first element equal to object, then the list is redrawn.
		 */
		@Override
		public void remove(SMSDetail object) {
			messages.remove(object);
			notifyDataSetChanged();
		}

		public List<SMSDetail> getMessages() {
			return messages;
		}

		/**
		 * An absent key reads as false, so the first toggle of a position selects it and the
		 * second clears it.
		 */
		public void toggleSelection(int position) {
			selectView(position, !mSelectedItemsIds.get(position));
		}

		/**
		 * A new empty array clears every highlight at once; the redraw repaints visible rows.
		 */
		public void removeSelection() {
			try {
				mSelectedItemsIds = new android.util.SparseBooleanArray();
				notifyDataSetChanged();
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
				notifyDataSetChanged();
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}

		public int getSelectedCount() {
			try {
				if (mSelectedItemsIds != null) {
					return mSelectedItemsIds.size();
				}
			} catch (Exception ce) {
				ce.printStackTrace();
			}
			return 0;
		}

		/**
		 * Returns the live array, not a copy, so callers see later toggles.
		 */
		public android.util.SparseBooleanArray getSelectedIds() {
			android.util.SparseBooleanArray defaultArray = new android.util.SparseBooleanArray();
			try {
				if (mSelectedItemsIds != null) {
					return mSelectedItemsIds;
				}
			} catch (Exception ce) {
				ce.printStackTrace();
			}
			return defaultArray;
		}

	}

	/**
	 * Plain taps do nothing until the action bar is open; after that each tap toggles that row.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {

			if (mActionMode != null) {
				onListItemSelect(position);
			}
		} catch (Exception ce) {
			ce.printStackTrace();
		}
	}

	private class LoadConversation extends
			AsyncTask<Void, Void, BasicResponse> {

		/**
		 * Built when the task is constructed, which happens on the UI thread in onCreate.
		 */
		private ProgressDialog dialog = new ProgressDialog(
				SingleMessageThread.this);

		@Override
		protected void onPreExecute() {
			try {
				dialog.setMessage("Please wait...");
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected BasicResponse doInBackground(Void... params) {

			BasicResponse bResp = new BasicResponse();
			try {

				// Sorting by "date" ascending puts the oldest message first, so the newest ends at
				// the bottom of the list.
				Cursor c = getContentResolver().query(
						Uri.parse("content://sms/"), null,
						"thread_id=" + thread_id, null, "date"); // Inbox=1,
																	// Sent=2,
																	// Drafts=3.

				if (c.moveToFirst()) {

					do {
						// Only inbox and sent rows are kept; drafts and other types are skipped.
						if (c.getInt(c.getColumnIndex("type")) == 1
								|| c.getInt(c.getColumnIndex("type")) == 2) {

							SMSDetail objSMSDetail = new SMSDetail();
							long date = c.getLong(c.getColumnIndex("date"));
							String mMessage = c.getString(c
									.getColumnIndex("body"));
							int type = c.getInt(c.getColumnIndex("type"));
							// The type is stored as text, "1" or "2", which getView compares with
							// equals.
							objSMSDetail.type = type + "";
							objSMSDetail.messge = mMessage;
							objSMSDetail.logid = c.getInt(c
									.getColumnIndex("_id"));
							objSMSDetail.date = date;
							objSMSDetail.odate = FunctionsUtil
									.convertMillSecondsToOnlyDate(
											SingleMessageThread.this, date);
							objSMSDetail.otime = FunctionsUtil
									.convertMillSecondsToOnlyTime(
											SingleMessageThread.this, date);
							// The list is filled on the background thread; it reaches the adapter
							// only in onPostExecute, after filling ends.
							lstDetail.add(objSMSDetail);

						}

					} while (c.moveToNext());
				}

				// Code 1 marks success; any exception during the query or the loop yields code 0.
				bResp.setCode(1);
			} catch (Exception e) {
				e.printStackTrace();
				bResp.setCode(0);
			}
			return bResp;
		}

		@Override
		protected void onPostExecute(BasicResponse result) {

			try {
				if (dialog != null)
					dialog.dismiss();

				// On code 0 no adapter or listener is attached, so the screen stays empty apart
				// from the dismissed dialog.
				if (result.getCode() == 1) {
					conversationAdapter = new ChatListAdapter(
							SingleMessageThread.this, R.layout.chatitem,
							lstDetail);
					conversationListView.setAdapter(conversationAdapter);
					conversationListView
							.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

					conversationListView
							.setOnScrollListener(new OnScrollListener() {

								@Override
								public void onScrollStateChanged(
										AbsListView view, int scrollState) {
									// While touch-scrolling or flinging, the title is the
									// recipient text plus, on a second line at 80 percent size,
									// the date of the first visible row; at rest it falls back to
									// the recipient text alone.
									cDisplaydate = lstDetail.get(fIndex).odate;
									Spannable span = Spannable.Factory
											.getInstance().newSpannable(
													mRecipientInfo
															+ "\n"
															+ cDisplaydate);
									span.setSpan(
											new RelativeSizeSpan(0.8f),
											mRecipientInfo.length() + 1,
											span.length(),
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

									if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
										setTitle(span);
									}
									// when screen is at rest
									else if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
										setTitle(mRecipientInfo);
									}
									// when screen is in signle fling
									else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
										setTitle(span);
									}

								}

								@Override
								public void onScroll(AbsListView view,
										int firstVisibleItem,
										int visibleItemCount, int totalItemCount) {
									// Runs on every scroll step, so fIndex is current whenever the
									// scroll state changes.
									fIndex = firstVisibleItem;
								}
							});

					conversationListView
							.setOnItemClickListener(SingleMessageThread.this);

					// A long press always toggles selection, which opens the action bar on the
					// first pick; returning true marks the press as handled.
					conversationListView
							.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

								@Override
								public boolean onItemLongClick(
										AdapterView<?> parent, View view,
										int position, long id) {

									try {
										onListItemSelect(position);
									} catch (Exception ce) {
										ce.printStackTrace();
									}
									return true;
								}
							});

					// Jumps to the last, newest message once the list is bound.
					if (lstDetail.size() > 0)
						((ListView) findViewById(R.id.list_backupfiles))
								.setSelection(lstDetail.size() - 1);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * After toggling, the bar is started when the first row becomes selected and finished when the
	 * count drops to zero; finishing runs onDestroyActionMode, which clears the selection and
	 * nulls mActionMode, so the next selection starts a new bar.
	 */
	private void onListItemSelect(int position) {

		conversationAdapter.toggleSelection(position); // Toggle the selection

		boolean hasCheckedItems = conversationAdapter.getSelectedCount() > 0 ? true
				: false;

		if (hasCheckedItems && mActionMode == null) {
			// there are some selected items, start the actionMode
			mActionMode = startSupportActionMode(new ActionModeCallback());

		} else if (!hasCheckedItems && mActionMode != null) {
			mActionMode.finish();
		}

		if (mActionMode != null) {
			// set action mode title (ie. subject)
			mActionMode.setTitle(String.valueOf(conversationAdapter
					.getSelectedCount())
					+ " selected");
		}
	}

	/**
	 * ActionModeCallback defines the (CAB) Contextual Action Bar and its
	 * callbacks.
	 */
	private class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// inflate contextual menu
			mode.getMenuInflater().inflate(R.menu.context_menu_chat, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was left unchanged.
			return false;
		}

		@SuppressLint("NewApi")
		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

			// Keys are list positions of selected rows, kept in ascending order.
			android.util.SparseBooleanArray selected = conversationAdapter
					.getSelectedIds();

			switch (item.getItemId()) {
			case R.id.menu_delete: {
				try {
					String ids = "";
					// Going from the highest position down means removing a row never shifts a
					// position still to be read; with rows 1 and 3 selected, 3 goes first, while
					// removing 1 first would move the old row 3 to position 2.
					for (int i = (selected.size() - 1); i >= 0; i--) {
						if (selected.valueAt(i)) {
							SMSDetail selectedItem = conversationAdapter
									.getItem(selected.keyAt(i));
							conversationAdapter.remove(selectedItem);
							ids = ids + selectedItem.logid + ",";
						}
					}
					// The trailing comma is cut and the ids wrapped for the IN clause; logids 15
					// then 12 give "15,12," and then "(15,12)".
					if (ids.length() > 0) {
						ids = ids.substring(0, ids.length() - 1);
						ids = "(" + ids + ")";
						Uri deleteUri = Uri.parse("content://sms");
						getContentResolver().delete(deleteUri, "_id in " + ids,
								null);
						isDelete = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Finishing runs onDestroyActionMode, which clears the now-stale selection
				// positions.
				mode.finish(); // Close CAB
				return true;
			}

			case R.id.menu_share: {
				try {
					String share = "";
					// Because of the descending loop the shared text lists the lowest selected row
					// last, each message followed by a newline.
					for (int i = (selected.size() - 1); i >= 0; i--) {
						if (selected.valueAt(i)) {
							SMSDetail selectedItem = conversationAdapter
									.getItem(selected.keyAt(i));
							share = share + selectedItem.messge + "\n";
						}
					}
					Intent i = new Intent(android.content.Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(android.content.Intent.EXTRA_TEXT, share);
					SingleMessageThread.this.startActivity(Intent.createChooser(
							i, "Share..."));
					mode.finish(); // Close CAB
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;

			}

			case R.id.menu_copy: {
				try {
					String copy = "";
					for (int i = (selected.size() - 1); i >= 0; i--) {
						if (selected.valueAt(i)) {
							SMSDetail selectedItem = conversationAdapter
									.getItem(selected.keyAt(i));

							copy = copy + selectedItem.messge + "\n";
						}
					}
					// Below API 11 the older text clipboard is used; from API 11 the text goes in
					// as a plain ClipData.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(copy);
						Toast.makeText(SingleMessageThread.this,
								R.string.text_copied, Toast.LENGTH_LONG).show();
					} else {
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						android.content.ClipData clip = android.content.ClipData
								.newPlainText("text label", copy);
						clipboard.setPrimaryClip(clip);
						Toast.makeText(SingleMessageThread.this,
								R.string.text_copied, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				mode.finish(); // Close CAB
				return true;

			}

			case R.id.menu_read: {
				try {
					String read = "";
					for (int i = (selected.size() - 1); i >= 0; i--) {
						if (selected.valueAt(i)) {
							SMSDetail selectedItem = conversationAdapter
									.getItem(selected.keyAt(i));

							read = read + selectedItem.messge + "\n";
						}
					}

					// Without a ready engine the user is offered the system TTS data installer
					// instead of speech.
					if (!isTTSSupported) {
						AlertDialog.Builder alert = new AlertDialog.Builder(
								SingleMessageThread.this);
						alert.setMessage(getResources().getString(
								R.string.read_sms_ins));
						alert.setPositiveButton(
								getResources().getString(
										R.string.text_download),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											Intent installIntent = new Intent();
											installIntent
													.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
											startActivity(installIntent);

										} catch (Exception ce) {
											ce.printStackTrace();
										}
									}
								});
						alert.setNegativeButton(
								getResources().getString(R.string.btn_cancel),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						alert.show();
					} else {
						// QUEUE_FLUSH replaces anything still queued; the bar stays open after
						// reading, and closing it stops speech.
						if (tts.isSpeaking()) {
							tts.stop();
						}
						tts.speak(read, TextToSpeech.QUEUE_FLUSH, null);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				return true;
			}
			default:
				return false;
			}

		}

		/**
		 * Clears the highlight, stops any reading started from the bar, and nulls mActionMode so
		 * onListItemSelect can start a new bar.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			try {
				conversationAdapter.removeSelection(); // remove selection

				if (tts != null) {
					if (tts.isSpeaking()) {
						tts.stop();
					}
				}

				mActionMode = null;
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}
	}

	// true once the engine is ready for the default language
	boolean isTTSSupported = false;

	/**
	 * Support is set only when init succeeded and the default locale is neither missing data nor
	 * unsupported; other setLanguage results count as supported.
	 */
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {

			int result = tts.setLanguage(Locale.getDefault());

			if (result != TextToSpeech.LANG_MISSING_DATA
					&& result != TextToSpeech.LANG_NOT_SUPPORTED) {
				isTTSSupported = true;
			} else {
				isTTSSupported = false;
			}

		} else {
			isTTSSupported = false;
		}
	}

	/**
	 * Overflow submenu whose own item gets the "more" icon and is always shown in the action bar.
	 */
	SubMenu subMenu1;
	/**
	 * Display text for the recipient, also used as the title, as the phone number for a new
	 * contact and in the recipients dialog; onCreate replaces this initial empty value.
	 */
	String mRecipientInfo = "";

	/**
	 * With contact_id 0, a single recipient "12345" gets add-contact and reply items; "a;b" gets
	 * only the view-recipients item; contact_id above zero adds view-contact, and reply is still
	 * added for a single recipient without letters.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		mainMenu = menu;

		subMenu1 = menu.addSubMenu("");

		if (contact_id > 0) {
			subMenu1.add(getResources().getString(R.string.btn_view))
					.setIcon(android.R.drawable.ic_menu_view)
					.setOnMenuItemClickListener(
							new OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(
										MenuItem item) {
									try {
										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										// Contacts are opened by appending the numeric id to the
										// contacts content URI.
										Uri uri = Uri.withAppendedPath(
												ContactsContract.Contacts.CONTENT_URI,
												String.valueOf(contact_id));
										intent.setData(uri);
										startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
									}

									return false;
								}
							});
		} else {
			if (!recipient.contains(";") && !recipient.contains(",")) {
				subMenu1.add(
						getResources().getString(R.string.btn_add_contact))
						.setIcon(android.R.drawable.ic_menu_add)
						.setOnMenuItemClickListener(
								new OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(
											MenuItem item) {

										try {
											Intent intent = new Intent(
													Intent.ACTION_INSERT);
											intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
											intent.putExtra(
													ContactsContract.Intents.Insert.PHONE,
													mRecipientInfo);
											// The insert screen starts with the recipient text
											// prefilled as phone and request code 2.
											startActivityForResult(intent, 2);

										} catch (Exception e) {
											e.printStackTrace();
										}
										return false;
									}
								});

			}

		}
		if (recipient.contains(";") || recipient.contains(",")) {
			subMenu1.add(getResources().getString(R.string.btn_view))
					.setIcon(android.R.drawable.ic_menu_view)
					.setOnMenuItemClickListener(
							new OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(
										MenuItem item) {
									try {
										// For several recipients, "view" shows the full recipient
										// text in a dialog instead of opening a contact.
										AlertDialog.Builder alertDialog = new AlertDialog.Builder(
												SingleMessageThread.this);
										alertDialog.setMessage(mRecipientInfo);
										alertDialog.show();
									} catch (Exception e) {
										e.printStackTrace();
									}
									return false;
								}
							});
		} else {
			// Reply is offered only when FunctionsUtil.containsLetter reports no letter in the
			// recipient text.
			if (!FunctionsUtil.containsLetter(recipient)) {
				subMenu1.add(getResources().getString(R.string.btn_reply))
						.setIcon(R.drawable.ic_reschedule_white)
						.setOnMenuItemClickListener(
								new OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(
											MenuItem item) {
										try {
											// This screen closes and MainActivity opens with the
											// same recipient extras this activity received.
											finish();

											Intent i = new Intent(
													SingleMessageThread.this,
													MainActivity.class);
											i.putExtra("receiptext", recipient);
											i.putExtra("receipdetailtext",
													mRecipientInfo);
											startActivity(i);
										} catch (Exception e) {
											e.printStackTrace();
										}
										return false;
									}
								});
			}
		}
		// getItem on a SubMenu returns the menu item that opens it, which gets the icon and
		// show-always flag.
		MenuItem subMenu1Item = subMenu1.getItem();
		subMenu1Item.setIcon(android.R.drawable.ic_menu_more);
		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Date most recently written into the title or a header, set by getView and by the scroll
	 * listener.
	 */
	String cDisplaydate;

}
