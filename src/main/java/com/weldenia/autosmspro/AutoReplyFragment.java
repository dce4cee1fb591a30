/*
 * Shows the stored auto-reply profiles as cards and lets the user turn each one on or off, edit it
 * or delete it. onCreateView sets up the list and starts LoadProfiles, whose background step reads
 * every profile row through fillupMsg into a new list. On the UI thread that list then replaces
 * lstReplyDetails and a new CardViewDataAdapter is attached. Each card's switch writes its on/off
 * state to the database and posts or cancels an ongoing notification under id 143, the same id the
 * delete handler cancels. Delete removes the row and reruns LoadProfiles; objadAdapter is opened
 * before and closed after each batch of database calls.
 */
package com.weldenia.autosmspro;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.ReplyDetail;
import com.example.database.AutoSMSAdapter;
import com.rey.material.widget.Button;
import com.rey.material.widget.Switch;

import java.util.ArrayList;

public class AutoReplyFragment extends Fragment {
    
    private RecyclerView mRecyclerView;
    /**
     * Replaced by a new adapter on every successful load rather than updated in place.
     */
    private RecyclerView.Adapter mAdapter;
    
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * The list every card binds from. It is swapped as a whole after each successful load, its
     * items are changed in place by the switch, and it is null after onDestroy.
     */
    ArrayList<ReplyDetail> lstReplyDetails;
    AutoSMSAdapter objadAdapter;
    
    /**
     * Returns a new instance of this fragment.
     */
    public static AutoReplyFragment newInstance() {
        return new AutoReplyFragment();
    }
    
    /**
     * One builder is reused for every profile switched on, so notification 143 shows the title and
     * text of the profile turned on most recently.
     */
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotifyManager;
    
    public AutoReplyFragment() {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.autoreply_fragment, container, false);
        mNotifyManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(getActivity());
        getActivity().setTitle(AutoSMSPro.getContext().getString(R.string.text_autoreply));
        objadAdapter = new AutoSMSAdapter(getActivity());
        
        mRecyclerView = (RecyclerView) v.findViewById(R.id.cards_profiles);
        // Fixed size tells the RecyclerView its own size does not depend on its contents, so
        // adapter changes need no full relayout.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor. Cards appear only once onPostExecute
        // attaches the adapter.
        new LoadProfiles().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        
        v.findViewById(R.id.btn_addprofile).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Opens the profile editor with no extra, unlike the card's edit button, which
                // passes the profile under "autoreply".
                startActivity(new Intent(getActivity(), AddReplyProfile.class));
            }
        });
        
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
    
    /**
     * Shows a wait dialog, fills a new list off the UI thread, then publishes it on the UI thread.
     * Code 1 means success and code 0 means any exception during the read.
     */
    private class LoadProfiles extends AsyncTask<Void, Void, BasicResponse> {
        /**
         * The dialog is built when the task object is constructed, so getActivity() must be
         * non-null when a LoadProfiles is created.
         */
        private ProgressDialog dialog = new ProgressDialog(getActivity());
        private ArrayList<ReplyDetail> loaded;
        
        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            // A failure to show the dialog is printed and ignored, so the load still goes ahead.
            try {
                dialog.setMessage(getResources().getString(R.string.text_pleasewait));
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected BasicResponse doInBackground(Void... params) {
            BasicResponse bResp = new BasicResponse();
            try {
                // A fresh list is made on every load, so rows removed from the database drop out
                // when it is handed to lstReplyDetails with the new adapter, on the UI thread.
                loaded = new ArrayList<>();
                fillupMsg(loaded);
                bResp.setCode(1);
            } catch (Exception e) {
                // Any exception ends as code 0; whatever partial list was read is then never
                // published.
                bResp.setCode(0);
            }
            return bResp;
        }
        
        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(BasicResponse result) {
            try {
                // Dismissed before the result is checked, so the dialog closes on both success and
                // failure.
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (result.getCode() == 1) {
                    // Publishing on the UI thread means the list the adapter reads never changes
                    // while the RecyclerView is binding.
                    lstReplyDetails = loaded;
                    mAdapter = new AutoReplyFragment.CardViewDataAdapter(lstReplyDetails);
                    mRecyclerView.setAdapter(mAdapter);
                }
                if (result.getCode() == 0) {
                    Toast.makeText(getActivity(), "Error: " + result.getDescription(), Toast.LENGTH_LONG).show();
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
    }
    
    /**
     * Runs on the background thread and fills the given list. It reads columns by name, so a
     * renamed column gives index -1 and the getter throws, which doInBackground reports as code 0.
     * An empty table leaves the list empty.
     */
    private void fillupMsg(ArrayList<ReplyDetail> lstReplyDetails) {
        // Opened before the query and closed only after the cursor is closed.
        objadAdapter.open();
        Cursor c = objadAdapter.getAllAutoReplyProfile();
        if (c.moveToFirst()) {
            do {
                
                ReplyDetail objDetail = new ReplyDetail();
                objDetail.messge = c.getString(c.getColumnIndex("msg"));
                objDetail.turnontext = c.getString(c.getColumnIndex("turnon_text"));
                objDetail.afterHours = c.getInt(c.getColumnIndex("after_hours"));
                objDetail.isMSCall = c.getInt(c.getColumnIndex("is_miscall"));
                objDetail.isSMS = c.getInt(c.getColumnIndex("issms"));
                objDetail.duarationType = c.getInt(c.getColumnIndex("duration_type"));
                objDetail.repeatdays = (c.getString(c.getColumnIndex("repeat_days")));
                objDetail.startdate = (c.getString(c.getColumnIndex("start_date")));
                objDetail.enddate = (c.getString(c.getColumnIndex("end_date")));
                objDetail.duration = (c.getString(c.getColumnIndex("duration")));
                // Holds either "-" or a millisecond count as text, since onBindViewHolder parses
                // it with Long.parseLong.
                objDetail.ontime = c.getString(c.getColumnIndex("on_time"));
                // The key passed to deleteProfile, turnOnProfile and turnOffProfile.
                objDetail.logid = c.getInt(c.getColumnIndex("log_id"));
                objDetail.pname = c.getString(c.getColumnIndex("prof_name"));
                objDetail.isON = c.getInt(c.getColumnIndex("ison"));
                objDetail.isSave = c.getInt(c.getColumnIndex("is_save"));
                objDetail.isNotification = c.getInt(c.getColumnIndex("is_notification"));
                objDetail.filterType = c.getInt(c.getColumnIndex("filter_type"));
                objDetail.specificContact = c.getString(c.getColumnIndex("specific_contacts"));
                
                lstReplyDetails.add(objDetail);
                
            } while (c.moveToNext());
        }
        c.close();
        objadAdapter.close();
    }
    
    /**
     * Keeps its list in mDataset but counts and binds from the fragment's lstReplyDetails. After
     * each load both refer to the same list, because onPostExecute passes lstReplyDetails to the
     * constructor.
     */
    public class CardViewDataAdapter extends RecyclerView.Adapter<CardViewDataAdapter.ViewHolder> {
        public ArrayList<ReplyDetail> mDataset;
        
        public CardViewDataAdapter(ArrayList<ReplyDetail> myDataset) {
            mDataset = myDataset;
        }
        
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the card itself.
            View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.reply_profile_card, parent, false);
            
            return new ViewHolder(itemLayoutView);
        }
        
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Listeners are set again on every bind, so each one captures the position of the row
            // it is bound to now.
            holder.btnEdit.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The whole ReplyDetail goes into the intent, which putExtra allows only for
                    // Serializable or Parcelable values.
                    startActivity(new Intent(getActivity(), AddReplyProfile.class).putExtra("autoreply", lstReplyDetails.get(position)));
                    
                }
            });
            holder.tvDurationtext.setText(lstReplyDetails.get(position).turnontext);
            holder.tvMsg.setText(lstReplyDetails.get(position).messge);
            holder.tvProfileName.setText(lstReplyDetails.get(position).pname);
            // "-" means the profile has no recorded on-time. Any other value is read as epoch
            // milliseconds, so "1700000000000" is shown as that date.
            if (!lstReplyDetails.get(position).ontime.equals("-")) {
                holder.tvOnTime.setText("Last ON:" + FunctionsUtil.convertMillSecondsToDate(getActivity(), Long.parseLong(lstReplyDetails.get(position).ontime)));
                
            }
            
            holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    try {
                        // After the delete, the active profiles are counted; if none remain, the
                        // shared notification 143 is cancelled.
                        objadAdapter.open();
                        objadAdapter.deleteProfile(lstReplyDetails.get(position).logid);
                        Cursor c = objadAdapter.getActiveProfile();
                        if (c.getCount() == 0) {
                            NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                            nm.cancel(143);
                        }
                        c.close();
                        objadAdapter.close();
                    }
                    catch (Exception ce) {
                        ce.printStackTrace();
                    }
                    // The reload sits outside the try, so the list is re-read from the database
                    // even when the delete threw.
                    new LoadProfiles().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            // Sets the switch to this profile's state either way, so a recycled holder keeps no
            // state from another row. Its old listener is dropped first and the new one attached
            // after this, so none fires for the bound state.
            holder.chkProfileON.setOnCheckedChangeListener(null);
            if (lstReplyDetails.get(position).isON == 1) {
                holder.chkProfileON.setChecked(true);
            }
            else {
                holder.chkProfileON.setChecked(false);
            }
            holder.chkProfileON.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(Switch buttonView, boolean isChecked) {
                    // Opened once for either branch and closed after both, at the end of the
                    // handler.
                    objadAdapter.open();
                    // The row's profile keeps the new state, so the row shows it when it is bound again.
                    lstReplyDetails.get(position).isON = isChecked ? 1 : 0;
                    // Switching on records the profile as on, shows the current time as Last ON,
                    // and posts notification 143 with the profile's message and text. It also
                    // sends the "autoreply_changed" broadcast, which is sent only when a profile
                    // is turned on.
                    if (isChecked) {
                        objadAdapter.turnOnProfile(lstReplyDetails.get(position).logid);
                        holder.tvOnTime.setText("Last ON:" + FunctionsUtil.convertMillSecondsToDate(getActivity(), System.currentTimeMillis()));
                        
                        // Ongoing keeps the notification from being swiped away while a profile is
                        // on.
                        mBuilder.setOngoing(true);
                        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(mBuilder);
                        style.bigText(lstReplyDetails.get(position).messge + "\n" + lstReplyDetails.get(position).turnontext + "\nLast ON:" + FunctionsUtil.convertMillSecondsToDate(getActivity(), System.currentTimeMillis()));
                        
                        // profile name
                        mBuilder.setContentTitle(lstReplyDetails.get(position).pname + " : " + getResources().getString(R.string.text_autoreply) + " ON");
                        mBuilder.setSmallIcon(R.drawable.reply_status);
                        mBuilder.setLargeIcon(FunctionsUtil.drawableToBitmap(getResources().getDrawable(R.drawable.ic_launcher)));
                        // Tapping the notification reopens the hosting activity's class; request
                        // code 0 and flags 0 reuse any matching PendingIntent.
                        mBuilder.setContentIntent(PendingIntent.getActivity(getActivity(), 0, new Intent(getActivity(), getActivity().getClass()), 0));
                        
                        getActivity().sendBroadcast(new Intent("autoreply_changed"));
                        mNotifyManager.notify(143, mBuilder.build());
                    }
                    else {
                        // Switching off cancels notification 143 only when no active profile
                        // remains, so it stays while another profile is still on.
                        objadAdapter.turnOffProfile(lstReplyDetails.get(position).logid);
                        Cursor c = objadAdapter.getActiveProfile();
                        if (c.getCount() == 0) {
                            mNotifyManager.cancel(143);
                        }
                        c.close();
                    }
                    objadAdapter.close();
                }
            });
        }
        
        @Override
        public int getItemCount() {
            return lstReplyDetails.size();
        }
        
        /**
         * Caches each card's views once, so binding does not search the layout again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            protected TextView tvProfileName, tvOnTime, tvDurationtext, tvMsg;
            protected Button imgDelete, btnEdit;
            protected Switch chkProfileON;
            
            public ViewHolder(View view) {
                super(view);
                tvProfileName = (TextView) view.findViewById(R.id.text_profilename);
                tvOnTime = (TextView) view.findViewById(R.id.text_laston);
                tvDurationtext = (TextView) view.findViewById(R.id.text_duration);
                tvMsg = (TextView) view.findViewById(R.id.text_msg);
                chkProfileON = (Switch) view.findViewById(R.id.chk_turnon);
                imgDelete = (Button) view.findViewById(R.id.img_delete);
                // Keeping the card buttons unfocusable stops them from taking focus away from the
                // row.
                imgDelete.setFocusable(false);
                btnEdit = (Button) view.findViewById(R.id.btn_edit);
                btnEdit.setFocusable(false);
            }
            
        }
        
    }
    
    /**
     * The adapter and the list are dropped here. A LoadProfiles task still running will then fail
     * on the null database adapter and report code 0.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        objadAdapter = null;
        lstReplyDetails = null;
    }
    
}
