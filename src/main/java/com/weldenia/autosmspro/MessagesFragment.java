/*
 * Shows the device's SMS conversations as rows with the last text, recipients, message count, time
 * and a contact photo, and lets the user open a thread or delete several at once. On the first
 * view creation, LoadMessage reads the conversation count from one of two providers, chosen by the
 * device brand, and stores it in totalRow. Two seconds later checkFirstTime starts the first page
 * load. Pages of 50 rows are built on a plain worker thread by fillUpMessage or
 * fillUpMessageForNonSamsung, appended to objSMSDetailList and refreshed on the UI thread by
 * returnRes. Scrolling to the last row loads the next page. Long presses toggle row selection and
 * drive an action mode whose delete item removes whole threads from the SMS provider.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.autosmspro.Utils.RoundedImageView;
import com.weldenia.data.SMSDetail;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MessagesFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Wraps objSMSDetailList itself, and its getCount reads that list's size, so appending to the
	 * list is what makes new rows appear.
	 */
	MessageAdapter adapter;
	/**
	 * Shown while the conversation count is read. It is dismissed by checkFirstTime, on a count of
	 * zero or on a failed count and then set to null, so it is dismissed only once.
	 */
	ProgressDialog dialog;
	ArrayList<SMSDetail> objSMSDetailList;
	/**
	 * The page a loader fills on its worker thread; returnRes appends it to objSMSDetailList on
	 * the UI thread.
	 */
	ArrayList<SMSDetail> pageList;
	/**
	 * Set on the UI thread when a page load is started and cleared by returnRes there. The scroll
	 * listener starts no new load while it is true.
	 */
	boolean loadingMore = false;
	/**
	 * Conversation count reported by the provider in LoadMessage. Scrolling stops asking for pages
	 * once the adapter holds this many rows.
	 */
	int totalRow = 0;
	/**
	 * Offset for the next page query, advanced by 50 after each page: 0, 50, 100 and so on.
	 */
	int lastIndex = 0;
	// 2 = Samsung conversation provider, 1 = mms-sms conversation provider
	int smsListType=1;
	boolean isDelete=false;
	/**
	 * Set once the count succeeds. When true, onCreateView skips building the list and starting a
	 * new load.
	 */
	boolean isLoaded=false;
	
	public static MessagesFragment newInstance()
	{
		return new MessagesFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_view, container, false);
		getActivity().setTitle(AutoSMSPro.getContext().getString(
						R.string.home_btn_messages));
		// The list, adapter and count task are made only on the first load; each new view gets the
		// adapter and listeners.
		if(!isLoaded)
		{
			objSMSDetailList = new ArrayList<>();
			adapter = new MessageAdapter(getActivity(), objSMSDetailList);
		}
		
		((ListView) v.findViewById(R.id.list_view)).setAdapter(adapter);
		((ListView) v.findViewById(R.id.list_view)).setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	
		((ListView) v.findViewById(R.id.list_view)).setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The last row is on screen when first plus visible equals total. For example,
				// first 0, 10 visible and 10 total gives 10 == 10, which triggers a load.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if (lastInScreen == totalItemCount) {
					try {
						// Guards against overlapping page loads and stops once every
						// conversation reported by the count is shown.
						if (!loadingMore && adapter.getCount() < totalRow) {
							loadingMore = true;
							Thread thread = new Thread(null, loadMoreListItems);
							thread.start();
						}
					} catch (Exception ce) {
						ce.printStackTrace();
					}
				}
			}
		});
		
		((ListView) v.findViewById(R.id.list_view)).setOnItemClickListener(this);
		((ListView) v.findViewById(R.id.list_view)).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					onListItemSelect(position);
				} catch (Exception ce) {
					ce.printStackTrace();
				}
				// Returning true consumes the long press, so the normal item click does not
				// also fire.
				return true;
			}
		});
		
		if(!isLoaded)
		{
			LoadMessage loadMessage = new LoadMessage();
			// Uses the thread pool executor, so the count runs in parallel with other AsyncTasks
			// rather than waiting on the serial default executor.
			loadMessage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
			
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    public void fillUpMessage() {
        String[] columns = new String[]{"snippet", "thread_id", "msg_count"};
        // The page size and offset ride on the sort clause as "limit 50 offset N", so each call
        // returns at most 50 conversations starting at lastIndex.
        Cursor c = getActivity().getContentResolver().query(Uri.parse("content://sms/conversations/"), columns, null, null, "date desc limit 50 offset " + lastIndex);
        // Holds the last address that produced a row, across the whole page. A row is added only
        // when its address differs from that one.
        String tempAds = "-";
        if (c.moveToFirst()) {
            do {
                String[] adsColumns = {"address", "date"};
                // Matches the snippet text exactly. Single quotes are doubled for the SQL literal,
                // so it's becomes it''s.
                Cursor cAddress = getActivity().getContentResolver().query(Uri.parse("content://sms/conversations/" + c.getInt(1)), adsColumns, "body='" + (c.getString(0).replace("'", "''")) + "'", null, "date desc");
                if (cAddress.moveToFirst()) {
                    do {
                        String ads = cAddress.getString(0);
                        String recipientNumbers = "";
                        String contact = ads;
                        if (ads != null && !tempAds.equals(ads)) {
                            tempAds = ads;
                            SMSDetail objSMS = new SMSDetail();
                            objSMS.occurance = c.getInt(2);
                            int type = 0;
                            String temp[] = null;
                            // An address with ';' or ',' is a group. If both are present, the
                            // comma split wins because it runs second; type 0 means a single
                            // number.
                            if (ads.contains(";")) {
                                temp = ads.split(";");
                                type = 1;
                            }
                            if (ads.contains(",")) {
                                temp = ads.split(",");
                                type = 1;
                            }
                            if (type == 0) {
                                temp = new String[]{ads};
                            }
                            String contactNames = "";
                            // Builds comma-terminated lists, so 123;456 gives 123,456, and the
                            // names A,B,. For one recipient the single pass overwrites these with
                            // the bare number, its name and its contact id.
                            for (int i = 0; i < temp.length; i++) {
                                recipientNumbers = recipientNumbers + temp[i] + ",";
                                contactNames = contactNames + FunctionsUtil.getContactDisplayNameByNumber(temp[i], getActivity()) + ",";
                                if (temp.length == 1) {
                                    recipientNumbers = temp[0];
                                    contactNames = FunctionsUtil.getContactDisplayNameByNumber(temp[0], getActivity());
                                    objSMS.contactId = FunctionsUtil.getContactId(getActivity(), temp[0]);
                                }
                            }
                            objSMS.logid = c.getInt(1);
                            // The trailing comma is stripped only when the names contain a comma,
                            // which is the group case.
                            if (contactNames.length() > 0) {
                                if (contactNames.contains(",")) {
                                    contactNames = contactNames.substring(0, contactNames.length() - 1);
                                    recipientNumbers = recipientNumbers.substring(0, recipientNumbers.length() - 1);
                                }
                                objSMS.reciptDetail = contactNames;
                                // active is 1 for a single recipient with a name, 2 for a group
                                // and 0 for a single recipient whose name is empty. It is later
                                // sent as the "type" extra.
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
                            objSMS.recieptnist = recipientNumbers;
                            // Concatenating with "" turns a null snippet into the text "null"
                            // instead of leaving null.
                            objSMS.messge = "" + c.getString(0);
                            objSMS.date = cAddress.getLong(1);
                            pageList.add(objSMS);
                        }
                    } while (cAddress.moveToNext());
                }
                cAddress.close();
            } while (c.moveToNext());
        }
        c.close();
    }

    public void fillUpMessageForNonSamsung() {
        SMSDetail objSMS;

        // These columns are used only for the count lookup below.
        String[] columns = new String[]{"snippet", "thread_id", "msg_count"};
        Cursor c = getActivity().getContentResolver().query(Uri.parse("content://mms-sms/conversations/"), new String[]{"thread_id", "address", "body", "date"}, null, null, "date desc limit 50 offset " + lastIndex);
        if (c.moveToFirst()) {
            do {
                objSMS=new SMSDetail();
                objSMS.logid = c.getInt(0);
                objSMS.messge ="" + c.getString(2);
                // Looks up the message count by matching both the snippet and the thread id. If no
                // row matches, occurance is left unchanged.
                Cursor cd = getActivity().getContentResolver().query(Uri.parse("content://sms/conversations/"), columns, "snippet=? and thread_id=?", new String[]{objSMS.messge, ""+objSMS.logid}, null);
                if (cd.moveToNext()) {
                    objSMS.occurance = cd.getInt(2);
                }
                cd.close();
                objSMS.recieptnist = c.getString(1);
                objSMS.date = c.getLong(3);
                String[] temp;
                // ';' is checked first, so an address containing both separators is split on ';'.
                if (objSMS.recieptnist.contains(";")){
                    temp=objSMS.recieptnist.split(";");
                }
                else{
                    if (objSMS.recieptnist.contains(",")){
                        temp=objSMS.recieptnist.split(",");
                    }
                    else{
                        temp=new String[]{objSMS.recieptnist};
                    }
                }
                String contactNames="";
                if (temp.length==1){
                    contactNames= FunctionsUtil.getContactDisplayNameByNumber(temp[0], getActivity());
                    objSMS.contactId=FunctionsUtil.getContactId(getActivity(), temp[0]);
                    // A contact id of 0 means the number matched no contact, and the row is marked
                    // active 0 instead of 1.
                    if(objSMS.contactId == 0)
                        objSMS.active = 0;
                    else
                        objSMS.active = 1;
                }else {
                    // Groups are always active 2, and their names are joined with a trailing comma
                    // that is trimmed below.
                    objSMS.active =2;
                    for (int i = 0; i < temp.length; i++) {
                        contactNames = contactNames + FunctionsUtil.getContactDisplayNameByNumber(temp[i], getActivity()) + ",";
                    }
                }
                // A row is added only when some display text was produced for it.
                if (contactNames.length() > 0) {
                    if (contactNames.contains(","))
                        contactNames = contactNames.substring(0, contactNames.length() - 1);
                    objSMS.reciptDetail=contactNames;
                    pageList.add(objSMS);
                }
            } while (c.moveToNext());
            c.close();
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			hander.removeCallbacks(checkFirstTime);
			// Drops the list reference when the fragment is destroyed.
			objSMSDetailList = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Non-null while the selection action mode is showing. onItemClick uses it to decide between
	 * opening a thread and toggling its selection.
	 */
	private android.support.v7.view.ActionMode mActionMode;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			if(mActionMode == null) {
				// Passes the thread id, raw numbers, active value, contact id and display text of
				// the tapped row to SingleMessageThread.
				startActivity(new Intent(getActivity(),SingleMessageThread.class)
					.putExtra("logidstext", objSMSDetailList.get(position).logid)
					.putExtra("receiptext", objSMSDetailList.get(position).recieptnist)
					.putExtra("type", objSMSDetailList.get(position).active)
					.putExtra("contactid", objSMSDetailList.get(position).contactId)
					.putExtra("receipdetailtext", objSMSDetailList.get(position).reciptDetail));
			}
			else 
				onListItemSelect(position);
			
		} catch (Exception ce) {
			ce.printStackTrace();
		}
	}
	
	/**
	 * Toggles a row, starts the action mode on the first selection and finishes it when the last
	 * row is deselected. The title then shows the current count, for example "2 selected".
	 */
	private void onListItemSelect(int position) {
		adapter.toggleSelection(position);
		boolean hasCheckedItems = adapter.getSelectedCount() > 0;
		 
		if (hasCheckedItems && mActionMode == null) 
			mActionMode=((AppCompatActivity)getActivity()).startSupportActionMode(new ActionModeCallback());
				
		else if (!hasCheckedItems && mActionMode != null) 
			mActionMode.finish();
		
		if (mActionMode != null) 
			mActionMode.setTitle(String.valueOf(adapter.getSelectedCount()) + " selected");
	}
	/**
	 * Shows the delete menu for the selection. Confirming removes the rows from the list and
	 * deletes every message of those threads.
	 */
	private class ActionModeCallback implements ActionMode.Callback {
        SparseBooleanArray selected;
        String ids = "";
        
        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            return false;
        }

        @SuppressLint("NewApi")
		@Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            // Keeps a reference to the current selection array. mode.finish below runs
            // onDestroyActionMode, which gives the adapter a new array, so this old array still
            // holds the choices when the dialog is confirmed.
            selected = adapter.getSelectedIds();

            switch (item.getItemId()) {
            case R.id.menu_delete:
            	try {
            		AlertDialog.Builder mDialog = new AlertDialog.Builder(getActivity());
        			mDialog.setCancelable(true);
        			mDialog.setTitle(getString(R.string.app_name));
        			mDialog.setMessage(getString(R.string.text_alert_delete_scheduledsms));
        			mDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// SparseBooleanArray keys are ascending, so walking from the end
							// removes the highest positions first. Removing a row therefore never
							// shifts a position still waiting to be removed; for positions 2 and
							// 5, 5 goes first.
							for (int i = (selected.size() - 1); i >= 0; i--) {
		                		if (selected.valueAt(i)) {
		                			SMSDetail selectedItem = adapter.getItem(selected.keyAt(i));
		                			adapter.remove(selectedItem);
		                			ids += selectedItem.logid + ",";
		                		}
		                	}
		                	if(ids.length() > 0) {
		                		// Turns 12,34, into (12,34) for the SQL IN clause.
		                		ids = ids.substring(0, ids.length() - 1);
		                		ids = "(" + ids + ")";
		                   
		                		Uri deleteUri = Uri.parse("content://sms");
		                        getActivity().getContentResolver().delete(deleteUri, "thread_id in " + ids, null);
		                        isDelete = true;
		                	}
						}
					});
        			mDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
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
                	
                // The mode closes right after the dialog is shown. The selection is cleared then,
                // but the saved reference keeps the chosen positions.
                mode.finish();
                break;
            default:
                return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            try {
        	// A new empty array clears every highlight. mActionMode is reset so the next long
        	// press starts a fresh mode.
        	adapter.removeSelection();
        	mActionMode=null;
            } catch (Exception ce) {
                ce.printStackTrace();
            }
        }
    }

	/**
	 * Adapter that reads the fragment's objSMSDetailList directly instead of its own copy, and
	 * keeps the set of selected positions.
	 */
	@SuppressWarnings("deprecation")
	public class MessageAdapter extends ArrayAdapter<SMSDetail> {
		Activity mContext;
		Bitmap bmContact;
		/**
		 * Holds selected positions mapped to true. Deselected positions are deleted rather than
		 * stored false, so size() is the selected count.
		 */
		private SparseBooleanArray mSelectedItemsIds;
		
		public MessageAdapter(Activity context,ArrayList<SMSDetail> messageList) {
			super(context,R.layout.allmessageitem, messageList);
			mSelectedItemsIds = new SparseBooleanArray();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			View view=convertView;
					 
			try {
				if (view == null) {
					view = mContext.getLayoutInflater().inflate(
							R.layout.allmessageitem, null);
					viewHolder = new ViewHolder();
					viewHolder.mMessage = ((TextView) view
							.findViewById(R.id.tvmessage));
					viewHolder.imgContact=((ImageView)view.findViewById(R.id.img_contact));
					viewHolder.mCount=((TextView)view.findViewById(R.id.tv_count));
					viewHolder.mReceipient=((TextView)view.findViewById(R.id.tvreceipient));
					viewHolder.mTime=((TextView)view.findViewById(R.id.tvtime));
					view.setTag(viewHolder);
				}
				else
					viewHolder=(ViewHolder)view.getTag();
				
				viewHolder.mMessage
						.setText(objSMSDetailList.get(position).messge);
				viewHolder.mTime.setText(FunctionsUtil.convertMillSecondsToDate(getActivity(), objSMSDetailList
						.get(position).date));
				viewHolder.mReceipient
						.setText(objSMSDetailList.get(position).reciptDetail);
				viewHolder.mCount.setText(" ("
						+ objSMSDetailList.get(position).occurance + ")");
				// Groups always get the default icon. Single numbers get their contact photo
				// looked up on each bind, rounded, or the default icon when no photo exists.
				if((objSMSDetailList.get(position).recieptnist.contains(";")) || (objSMSDetailList.get(position).recieptnist.contains(",")))
					viewHolder.imgContact.setImageDrawable(getResources().getDrawable(R.drawable.ic_contactperson));
				else {
					bmContact=getPhoto(objSMSDetailList
						.get(position).recieptnist);
					if (bmContact!=null)
						viewHolder.imgContact.setImageBitmap(getRoundPhoto(bmContact));
					else
						viewHolder.imgContact.setImageDrawable(getResources().getDrawable(R.drawable.ic_contactperson));
				}
				// Selected positions get the highlight colour. Others get 0, which is fully
				// transparent.
				view.setBackgroundColor(mSelectedItemsIds.get(position) ? 0x9934B5E4
						: Color.TRANSPARENT);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return view;
		}

		@Override
		public void add(SMSDetail objChat) {
			try {
				objSMSDetailList.add(objChat);
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}
		
		@Override
		public void remove(SMSDetail object) {
			try {
				objSMSDetailList.remove(object);
				getActivity().runOnUiThread(new Runnable() {

					@Override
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
		
		public void toggleSelection(int position) {
			// A missing key reads as false, so the first toggle selects the row.
			selectView(position, !mSelectedItemsIds.get(position));
        }
		
		public void removeSelection() {
			try {
				mSelectedItemsIds = new SparseBooleanArray();
				getActivity().runOnUiThread(new Runnable() {

					@Override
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
				// Only true is stored; false removes the key, which keeps getSelectedCount equal
				// to the number of highlighted rows.
				if (value)
					mSelectedItemsIds.put(position, value);
				else
					mSelectedItemsIds.delete(position);
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			} catch (Exception ce) {
				ce.printStackTrace();
			}
        }

		public int getSelectedCount() {
            return mSelectedItemsIds.size();
        }

        public SparseBooleanArray getSelectedIds() {
            // Returns the live array, not a copy.
            return mSelectedItemsIds;
        }
        
		class ViewHolder {
			TextView mMessage,mCount,mReceipient,mTime;
			ImageView imgContact;
		}
	}
	
	/**
	 * Counts conversations in the background to size paging. The progress dialog is shown before
	 * the count and stays up until checkFirstTime.
	 */
	private class LoadMessage extends AsyncTask<Void, Void, BasicResponse> {

		BasicResponse bResp;
		@Override
		protected void onPreExecute() {
			dialog =new ProgressDialog(getActivity());
			bResp=new BasicResponse();
			dialog.setMessage(getString(R.string.text_pleasewait)) ;
			dialog.show();
		}
		@Override
		protected BasicResponse doInBackground(Void... params) {
			try {
				if (Build.BRAND.toLowerCase().contains("samsung")) {
					smsListType=2;
					Cursor cSamsung = getActivity().getContentResolver().query(Uri.parse("content://sms/conversations/"), new String[]{"snippet", "thread_id", "msg_count"}, null, null, "date desc");
					totalRow = cSamsung.getCount();
					cSamsung.close();
				}
				else {
					smsListType=1;
					Cursor c = getActivity().getContentResolver().query(Uri.parse("content://mms-sms/conversations/"), new String[]{"thread_id", "address", "body", "date"}, null, null, "date desc");
					totalRow = c.getCount();
					c.close();
				}

				// Code 1 means the count succeeded and 0 means it threw.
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
				if (result.getCode() == 1){
					isLoaded=true;
					if (totalRow > 0){
						// The Handler is created with the fragment on the UI thread, so
						// checkFirstTime runs there 2000 ms later; onDestroy removes it.
						hander.postDelayed(checkFirstTime, 2000);
					}
					else if (dialog != null){
						// With no conversation checkFirstTime is not posted, so the dialog is
						// dismissed here.
						dialog.dismiss();
						dialog=null;
					}
				}
				else {
					if (dialog != null){
						dialog.dismiss();
						dialog=null;
					}
					Toast.makeText(getActivity(), getString(R.string.text_error), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private Handler hander = new Handler();
	/**
	 * Dismisses the progress dialog and starts the first page only when no rows have been loaded
	 * yet.
	 */
	private Runnable checkFirstTime = new Runnable() {

		@Override
		public void run() {
			// Posted by a count that finished after onDestroy, it finds no activity: nothing to do.
			if (!isAdded())
				return;
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (dialog != null){
						dialog.dismiss();
						dialog=null;
					}
				}
			});

			// A page load that scrolling has already started is not started twice.
			if (objSMSDetailList.size() == 0 && !loadingMore) {
				loadingMore = true;
				Thread thread = new Thread(null, loadMoreListItems);
				thread.start();
			}
		}
	};
	
	/**
	 * Runs on a plain worker thread: it fills one new pageList with the method matching smsListType
	 * and then hands off to returnRes on the UI thread.
	 */
	private Runnable loadMoreListItems = new Runnable() {
		@Override
		public void run() {
			try {
				loadingMore = true;
				pageList = new ArrayList<>();
				// Later pages wait 1.8 seconds before querying; the first page, with an empty
				// list, starts immediately.
				if (objSMSDetailList.size() > 0) {
					try {
						Thread.sleep(1800);
					} catch (InterruptedException ignore) {
					}
				}
				
				try {
					if (smsListType == 2)
						fillUpMessage();
					else
						fillUpMessageForNonSamsung();
					// The offset advances only when the fill finishes without throwing, so a
					// failed page is requested again at the same offset.
					lastIndex+=50;
				} catch (Exception ce) {
					ce.printStackTrace();
				}
				// Skips the UI hand-off once the fragment is detached, when getActivity would no
				// longer return the activity.
				if(isAdded())
					getActivity().runOnUiThread(returnRes);
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}
	};
	
	private Runnable returnRes = new Runnable() {

		@Override
		public void run() {
			try {
				if (objSMSDetailList != null && pageList.size() > 0) {
					for (int i = 0; i < pageList.size(); i++)
						adapter.add(pageList.get(i));
					// Redraws the list with the rows the worker loaded.
					adapter.notifyDataSetChanged();
				}
				
				// Clears the flag on the UI thread so the next scroll to the end can start another
				// page.
				loadingMore = false; 
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}
	};
	
	/**
	 * Finds the contact for a phone number through PhoneLookup and decodes its photo stream.
	 * Returns null when the number matches no contact or the contact has no photo.
	 */
	public Bitmap getPhoto(String phoneNumber) {
		InputStream input = null;
		Bitmap bitmap = null;
		Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(phoneNumber));
		ContentResolver cr = getActivity().getContentResolver();
		
		// PhoneLookup._ID is the contact id, which is used to build the contact URI for the photo.
		Cursor contact = cr.query(phoneUri, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
		if (contact.moveToFirst()) {
			long userId = contact.getLong(0);
			Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, userId);
			contact.close();
			if (photoUri != null) {
				input = ContactsContract.Contacts.openContactPhotoInputStream(cr, photoUri);
				if (input != null) {
					bitmap =BitmapFactory.decodeStream(input);
					try {
						input.close();
					} catch (IOException ignore) {
					}
				}
			}
		} else {
			contact.close();
		}
		return bitmap;
	}
	
	/**
	 * Draws the bitmap through a RoundedImageView that is measured and laid out at the ic_online
	 * drawable's width and height. It returns a bitmap made from that view's drawing cache.
	 */
	public Bitmap getRoundPhoto(Bitmap selectedBitmap) {
		RoundedImageView cartoon;
	    cartoon = new RoundedImageView(getActivity());
	    cartoon.setImageBitmap(selectedBitmap);
	    cartoon.setDrawingCacheEnabled(true);
	    cartoon.measure(BitmapFactory.decodeResource(getResources(), R.drawable.ic_online).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_online).getHeight());
	    cartoon.layout(0, 0, BitmapFactory.decodeResource(getResources(), R.drawable.ic_online).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_online).getHeight());
	    cartoon.buildDrawingCache(true);
	    Bitmap b = Bitmap.createBitmap(cartoon.getDrawingCache());
	    cartoon.setDrawingCacheEnabled(false); // clear drawing cache
	    return b;
	}

}
