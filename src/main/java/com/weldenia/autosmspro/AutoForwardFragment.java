/*
 * Lists the stored auto-forward profiles as cards and lets the user add, edit, delete and switch
 * each one on or off. onCreateView sets up the list and starts LoadProfiles, which reads every
 * profile row through fillupMsg on a pool thread and then installs a new CardViewDataAdapter over
 * the loaded list. Binding, the item count and all card handlers read the shared lstForwardDetails
 * field and write through objadAdapter, opening and closing it around each use. Turning a profile
 * on posts an ongoing notification under its log id times 1000; turning it off or deleting it
 * cancels that id, and a delete reloads the whole list.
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
import com.weldenia.data.ForwardDetail;
import com.example.database.AutoSMSAdapter;
import com.rey.material.widget.Button;
import com.rey.material.widget.Switch;

import java.util.ArrayList;

public class AutoForwardFragment extends Fragment {	
	private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
	/**
	 * Database helper shared by loading, deleting and toggling; each caller opens it before use
	 * and closes it again afterwards.
	 */
	AutoSMSAdapter objadAdapter;
	
	public static AutoForwardFragment newInstance() {
	     return new AutoForwardFragment();
	}
	
	/**
	 * Profiles shown by the list; LoadProfiles.onPostExecute replaces the whole list, and the
	 * field stays null until the first load succeeds.
	 */
	ArrayList<ForwardDetail> lstForwardDetails;
	//NOTIFICATION
	NotificationManager mNotifyManager;
    /**
     * One builder is reused for every profile's notification; each switch-on sets its title,
     * style, icons, ongoing flag and intent again before notify.
     */
    NotificationCompat.Builder mBuilder; 
    
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 View v=inflater.inflate(R.layout.auto_forward, container, false);
		 
		 // The notification service and builder are created before the first load, so card toggles
		 // can use them.
		 mNotifyManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
	     mBuilder = new NotificationCompat.Builder(getActivity());
	     
	     getActivity().setTitle(AutoSMSPro.getContext().getString(R.string.text_autoforward));
	     objadAdapter = new AutoSMSAdapter(getActivity());
	     
	     mRecyclerView = (RecyclerView) v.findViewById(R.id.cards_profiles);
		 mRecyclerView.setHasFixedSize(true);
		 mLayoutManager = new LinearLayoutManager(getActivity());
	     mRecyclerView.setLayoutManager(mLayoutManager);
	     // The adapter is attached only when this task finishes, so the list stays empty until
	     // then.
	     new LoadProfiles().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	     
		 v.findViewById(R.id.btn_addprofile).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Opens AddForwardProfile with no extra, unlike the edit button, which passes
	            	// the chosen profile under the "autoforward" key.
	            	startActivity(new Intent(getActivity(), AddForwardProfile.class));
	            }
	     });
	     
	     return v;         
	 }
	
	/**
	 * Binds one card per profile. mDataset holds the list the adapter was built with, while
	 * binding and getItemCount read the fragment's lstForwardDetails, which onPostExecute sets to
	 * that same list.
	 */
	public class CardViewDataAdapter extends RecyclerView.Adapter<CardViewDataAdapter.ViewHolder> {
		public ArrayList<ForwardDetail> mDataset;

        public class ViewHolder extends RecyclerView.ViewHolder {
        	protected TextView tvProfileName;
			protected TextView tvOnTime;
			protected TextView tvDurationtext;
			protected TextView tvIncoming;
			protected TextView tvForward;			
			protected Switch chkProfileON;
			protected Button imgDelete;
			protected Button btnEdit;
            /**
             * Looks up the card's views once per holder, so binding only has to set values and
             * listeners.
             */
            public ViewHolder(View view) {
                super(view);
                tvProfileName = (TextView) view.findViewById(R.id.text_profilename);
                tvOnTime = (TextView) view.findViewById(R.id.text_laston);
				tvDurationtext = (TextView) view.findViewById(R.id.text_duration);
				tvIncoming = (TextView) view.findViewById(R.id.text_incoming);
                tvForward = (TextView) view.findViewById(R.id.text_forward);
                chkProfileON = (Switch) view.findViewById(R.id.chk_turnon);
                imgDelete = (Button) view.findViewById(R.id.img_delete);
                imgDelete.setFocusable(false);
                btnEdit = (Button) view.findViewById(R.id.btn_edit);
                btnEdit.setFocusable(false);
            }

            
        }
        
        public CardViewDataAdapter(ArrayList<ForwardDetail> myDataset) {
             mDataset = myDataset;
        }
        
        @Override
        public CardViewDataAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.forward_profile_card, parent, false);
            return new ViewHolder(itemLayoutView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {       	
        	
        	// Handlers capture the bound position and look the profile up in lstForwardDetails
        	// when clicked, so they use whatever list the field holds at that moment.
        	holder.btnEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                	startActivity(new Intent(getActivity(), AddForwardProfile.class).putExtra("autoforward", lstForwardDetails.get(position)));					
				}
			});
        	
			holder.tvDurationtext.setText(lstForwardDetails.get(position).turnontext);				
			holder.tvIncoming.setText(lstForwardDetails.get(position).inrecipientsDetail);	
			holder.tvForward.setText(lstForwardDetails.get(position).recipientsDetail);
			holder.tvProfileName.setText(lstForwardDetails.get(position).pname);
			
			// on_time holds "-" when no time is stored and otherwise holds epoch milliseconds,
			// which are parsed and formatted; for "-" the label is not set.
			if(!lstForwardDetails.get(position).ontime.equals("-"))
			{
				holder.tvOnTime.setText("Last ON:"+FunctionsUtil.convertMillSecondsToDate(getActivity(),Long.parseLong(lstForwardDetails.get(position).ontime)));
			}
		
			holder.imgDelete.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {	  
	      				try {
                            // Deletes the row by log id and, if the profile was on, also cancels
                            // its ongoing notification; for example, log id 7 uses notification id
                            // 7000.
                            objadAdapter.open();
                            objadAdapter.deleteForwardProfile(lstForwardDetails.get(position).logid);
                            if(lstForwardDetails.get(position).isON==1)
                            {
                                NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancel(lstForwardDetails.get(position).logid*1000);
                            }
                        objadAdapter.close();
		      		} catch (Exception ce) {
		      			ce.printStackTrace();
		      		}
						// The list is reloaded from the database after the try, whether or not the
						// delete succeeded, and the reload builds a fresh adapter.
						new LoadProfiles().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);				
	            }
	        });
			
			// The switch is set to this profile's state either way, so a recycled holder keeps no
			// state from another row. Its old listener is dropped first, and the new one is attached
			// after the checked state is set, so binding fires no database write.
			holder.chkProfileON.setOnCheckedChangeListener(null);
			if(lstForwardDetails.get(position).isON==1)
			{
				holder.chkProfileON.setChecked(true);
			}
			else
			{
				holder.chkProfileON.setChecked(false);
			}
			
			holder.chkProfileON.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
				@Override
	            public void onCheckedChanged(Switch buttonView, boolean isChecked) {
					objadAdapter.open();
					// The row's profile keeps the new state, so the row shows it when it is bound again.
					lstForwardDetails.get(position).isON = isChecked ? 1 : 0;
	               if(isChecked)
	               {
	            	   //ON
	            	   objadAdapter.turnOnForwardProfile(lstForwardDetails.get(position).logid);
	            	    holder.tvOnTime.setText("Last ON:"+FunctionsUtil.convertMillSecondsToDate(getActivity(),System.currentTimeMillis()));	            	   
	            	    // The big text stacks the incoming, forward and turn-on details and the
	            	    // time on separate lines; the style's constructor attaches it to mBuilder.
	            	    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(mBuilder);
						bigTextStyle.bigText(lstForwardDetails.get(position).inrecipientsDetail + "\n" + lstForwardDetails.get(position).recipientsDetail + "\n" + lstForwardDetails.get(position).turnontext + "\n" + "Last ON : " + FunctionsUtil.convertMillSecondsToDate(getActivity(), System.currentTimeMillis()));
	            	    mBuilder.setOngoing(true);
	            	    mBuilder.setContentTitle(lstForwardDetails.get(position).pname + " : " + getResources().getString(R.string.text_autoforward) + " ON");	            	   
	            	    getActivity().getIntent().removeExtra("auto_profile");
	            	    mBuilder.setSmallIcon(R.drawable.forward_status);
	            	    mBuilder.setLargeIcon(FunctionsUtil.drawableToBitmap(getResources().getDrawable(R.drawable.ic_launcher)));
	            	    // Tapping the notification starts the hosting activity's class, with
	            	    // request code 0 and no flags.
	            	    PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, new Intent(getActivity(), getActivity().getClass()), 0); 
	            	    // Once the intent is set, an "autoforward_changed" broadcast is sent and
	            	    // the notification is posted under log id times 1000, the same id the off
	            	    // and delete paths cancel.
	            	    mBuilder.setContentIntent(contentIntent);	
	            	    //Update fragment
						getActivity().sendBroadcast(new Intent("autoforward_changed"));	    
	            	    //Notification
	            	    mNotifyManager.notify(lstForwardDetails.get(position).logid*1000, mBuilder.build());
	            	    
	               }
	               else
	               {
	            	   //OFF
	            	   objadAdapter.turnOffForwardProfile(lstForwardDetails.get(position).logid);
	            	   // Each profile has its own notification, under its log id times 1000, so it is
	            	   // cancelled even while another profile is still on.
	            	   mNotifyManager.cancel(lstForwardDetails.get(position).logid*1000);
	               }	               
	               // Closed on both branches; by now the database holds the same state the switch
	               // shows.
	               objadAdapter.close();
	            }
	        });

        }

        @Override
        public int getItemCount() {
            return lstForwardDetails.size();
        }
    }
	
	/**
	 * Reloads all profiles. It shows a progress dialog, reads the rows on a pool thread, then on
	 * the main thread dismisses the dialog and either swaps in the new list and adapter (code 1)
	 * or shows a toast (code 0).
	 */
	private class LoadProfiles extends AsyncTask<Void,Void, BasicResponse>
	{
		/**
		 * Created with the fragment's activity when the task object is built, so each load has its
		 * own dialog.
		 */
		private ProgressDialog dialog = new ProgressDialog(getActivity());
		private ArrayList<ForwardDetail> loaded;
		@Override
		protected void onPreExecute()
		{
			// If the dialog fails to show, the error is printed and the load still runs.
			try {
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		protected BasicResponse doInBackground(Void... params) {
			BasicResponse bResp=new BasicResponse();			
			try {			
				// A fresh list is filled here and handed to lstForwardDetails with the new adapter
				// in onPostExecute, so the adapter still bound keeps reading the old list until then.
				loaded=new ArrayList<ForwardDetail>();
				fillupMsg(loaded);
				// Code 1 marks a full read; any exception from the database yields code 0 and
				// leaves the old list on screen.
				bResp.setCode(1);
			} catch (Exception e) {
				e.printStackTrace();
				bResp.setCode(0);
			}				
			return bResp;
		}
		@Override
		protected void onPostExecute(BasicResponse result) {
			try
			{
				if(dialog!=null)
				{
					dialog.dismiss();
				}
				if(result.getCode()==1)
				{					
					lstForwardDetails = loaded;
					mAdapter = new CardViewDataAdapter(lstForwardDetails);
		            mRecyclerView.setAdapter(mAdapter);
				}
				if(result.getCode()==0)
				{
					Toast.makeText(getActivity(), "Error: "+result.getDescription(), Toast.LENGTH_LONG).show();
				}
			}
			catch(Exception ce)
			{
				ce.printStackTrace();				
			}
		}
	}
	/**
	 * Copies every forward profile row into the given list; an empty cursor leaves the list empty.
	 * Opens and closes the database itself.
	 */
	private void fillupMsg(ArrayList<ForwardDetail> lstForwardDetails)
	{
		objadAdapter.open();
		Cursor c=objadAdapter.getAllAutoForwardProfile();
		if (c.moveToFirst()) 
		{
			do {	
				
				ForwardDetail objDetail= new ForwardDetail();
				objDetail.keyword=c.getString(c.getColumnIndex("keyword"));
				objDetail.recipient=c.getString(c.getColumnIndex("recipients"));
				objDetail.recipientsDetail=c.getString(c.getColumnIndex("recipients_detail"));
				objDetail.inrecipient=c.getString(c.getColumnIndex("in_recipients"));
				objDetail.inrecipientsDetail=c.getString(c.getColumnIndex("in_recipientsdetail"));
				objDetail.turnontext=c.getString(c.getColumnIndex("turnon_text"));
				objDetail.afterHours=c.getInt(c.getColumnIndex("after_hours"));
				objDetail.duarationType=c.getInt(c.getColumnIndex("duration_type"));
				objDetail.repeatdays=c.getString(c.getColumnIndex("repeat_days"));
				objDetail.startdate=c.getString(c.getColumnIndex("start_date"));
				objDetail.enddate=c.getString(c.getColumnIndex("end_date"));
				objDetail.duration=c.getString(c.getColumnIndex("duration"));
				objDetail.ontime=c.getString(c.getColumnIndex("on_time"));
				// log_id is the key for deleting and for the on/off updates, and times 1000 it
				// gives the profile's notification id.
				objDetail.logid=c.getInt(c.getColumnIndex("log_id"));
				objDetail.pname=c.getString(c.getColumnIndex("prof_name"));
				// Elsewhere ison is compared with 1 to set the switch and to decide whether a
				// delete cancels a notification.
				objDetail.isON=c.getInt(c.getColumnIndex("ison"));
				objDetail.isSave=c.getInt(c.getColumnIndex("is_save"));
				objDetail.isNotification=c.getInt(c.getColumnIndex("is_notification"));
				
				lstForwardDetails.add(objDetail);
			}
			while (c.moveToNext());
		}
		c.close();		
		objadAdapter.close();
	}
	@Override
	public void onPause()
	{
		super.onPause();		
	}
	/**
	 * Neither pause nor resume reloads the list; it is refreshed only when the view is created and
	 * after a delete.
	 */
	@Override
	public void onResume(){
		super.onResume();
	}
}
