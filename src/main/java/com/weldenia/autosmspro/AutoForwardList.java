/*
 * Shows the stored auto-forward profiles in a list and lets the user open, delete, or switch each
 * one on and off. onCreate registers a reload receiver and starts LoadProfiles. LoadProfiles reads
 * every profile row through AutoSMSAdapter on a worker thread in fillupMsg, then on the UI thread
 * puts the result into lstForwardDetails and attaches a fresh ProfileAdapter. ProfileAdapter reads
 * that shared list by position for each row. Its delete handler and the reload broadcast both
 * rerun LoadProfiles, while its toggle writes the new state to the database and to the list entry
 * in place. Turning a profile on posts an ongoing notification, and turning one off or deleting
 * one cancels it once no active profile remains.
 */
package com.weldenia.autosmspro;

import android.app.Activity;
import android.app.Notification;
import android.support.v4.app.NotificationCompat;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.ForwardDetail;
import com.weldenia.data.PreferenceSetting;
import com.example.database.AutoSMSAdapter;

import java.util.ArrayList;

public class AutoForwardList extends BaseActivity{
	
	/**
	 * Database helper shared by the loader and the row handlers; each use brackets its queries
	 * with open and close.
	 */
	AutoSMSAdapter objadAdapter;
	/**
	 * Profiles currently shown, indexed by list position; replaced as a whole after each
	 * successful load and set to null in onDestroy.
	 */
	ArrayList<ForwardDetail> lstForwardDetails;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
		setContentView(R.layout.autoreply_list);
		objadAdapter = new AutoSMSAdapter(this);
		PreferenceSetting themesharedPreferences = PreferenceSetting.getInstance(getApplicationContext());
		// Theme 2 repaints the main layout and the empty view dark; any other value keeps the
		// layout's own colors.
		if(themesharedPreferences.getTheme() == 2)
		{
			findViewById(R.id.mainlayout).setBackgroundColor(getResources().getColor(R.color.darkbackgroundcolor));
			findViewById(R.id.emplty_view).setBackgroundColor(getResources().getColor(R.color.darkbackgroundcolor));
			((TextView)findViewById(R.id.emplty_view)).setTextColor(getResources().getColor(R.color.theme_white));
		}
		// Another screen can broadcast "autoforward_changed" to make this list reload; the receiver is
		// unregistered in onDestroy.
		registerReceiver(reloadProfileReceive, new IntentFilter("autoforward_changed"));
		// Loads the profiles off the UI thread; the ListView has no adapter until onPostExecute of
		// this first run.
		new LoadProfiles().execute();
		findViewById(R.id.btn_addprofile).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Opens the editor with no extra, unlike a row click, which passes the selected
				// profile under "autoforward".
				startActivity(new Intent(AutoForwardList.this,AddForwardProfile.class));
			}
		});
		}
		catch(Exception ce)
		{
			// Any failure during setup is only printed, so the activity stays open with whatever
			// part was already set up.
			ce.printStackTrace();
		}
	}
	
	/**
	 * Runs on the LoadProfiles worker thread and appends every stored forward profile to the
	 * given list.
	 */
	private void fillupMsg(ArrayList<ForwardDetail> lstForwardDetails)
	{
		objadAdapter.open();
		Cursor c  = objadAdapter.getAllAutoForwardProfile();
    	// On an empty table moveToFirst returns false, so the loop is skipped and the list stays
    	// empty.
    	if(c.moveToFirst()){
			do
			{
				ForwardDetail objDetail = new ForwardDetail();
				objDetail.keyword = c.getString(c.getColumnIndex("keyword"));
				objDetail.recipient = c.getString(c.getColumnIndex("recipients"));
				objDetail.recipientsDetail = c.getString(c.getColumnIndex("recipients_detail"));
				objDetail.inrecipient = c.getString(c.getColumnIndex("in_recipients"));
				objDetail.inrecipientsDetail = c.getString(c.getColumnIndex("in_recipientsdetail"));
				objDetail.turnontext = c.getString(c.getColumnIndex("turnon_text"));
				objDetail.afterHours = c.getInt(c.getColumnIndex("after_hours"));
				objDetail.duarationType = c.getInt(c.getColumnIndex("duration_type"));
				objDetail.repeatdays = c.getString(c.getColumnIndex("repeat_days"));
				objDetail.startdate = c.getString(c.getColumnIndex("start_date"));
				objDetail.enddate  =c.getString(c.getColumnIndex("end_date"));
				objDetail.duration = c.getString(c.getColumnIndex("duration"));
				objDetail.ontime = c.getString(c.getColumnIndex("on_time"));
				objDetail.logid = c.getInt(c.getColumnIndex("log_id"));
				objDetail.pname = c.getString(c.getColumnIndex("prof_name"));
				objDetail.isON = c.getInt(c.getColumnIndex("ison"));
				objDetail.isSave = c.getInt(c.getColumnIndex("is_save"));
				objDetail.isNotification = c.getInt(c.getColumnIndex("is_notification"));
				lstForwardDetails.add(objDetail);
			}while(c.moveToNext());
		}
	    c.close();
    	objadAdapter.close();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		objadAdapter = null;
		lstForwardDetails = null;
		unregisterReceiver(reloadProfileReceive);
	}
	
	/**
	 * Reloads all profiles: it shows a wait dialog, reads the rows off the UI thread, then
	 * publishes them and resets the ListView adapter. Each run creates its own dialog and its own
	 * list, so several runs can be in flight at once.
	 */
	private class LoadProfiles extends AsyncTask<Void, Void, BasicResponse> {

		private ProgressDialog dialog = new ProgressDialog(AutoForwardList.this );
		private ArrayList<ForwardDetail> loaded;
		
		protected void onPreExecute() {
            try
            {
            	dialog.setMessage(getResources().getString(R.string.text_pleasewait));
                dialog.show();
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
        }

		
		protected BasicResponse doInBackground(Void... params) {
			BasicResponse bResp = new BasicResponse();
			try {
				// A fresh list is filled here and assigned to lstForwardDetails, which getCount and
				// the row handlers read, in onPostExecute on the UI thread.
				loaded = new ArrayList<ForwardDetail>();
				fillupMsg(loaded);
				// Code 1 means the rows were read, and only then does onPostExecute publish
				// loaded; code 0 leads to the error toast instead.
				bResp.setCode(1);
			} catch (Exception e) {
				e.printStackTrace();
				bResp.setCode(0);
			}
			return bResp;
		}

		protected void onPostExecute(BasicResponse result) {
			try
			{
			if (dialog != null) {
				// The dialog is dismissed before the result is checked, so it closes on success
				// and on failure alike.
				dialog.dismiss();
			}
			if(result.getCode()==1)
	        {
				lstForwardDetails = loaded;
				// An empty result gets an empty adapter too, so no adapter of an earlier load
				// stays attached to the ListView, and the empty view set here shows.
				if(lstForwardDetails.size() >0)
		        {
		        	((ListView)findViewById(R.id.lst_profiles)).setAdapter(new ProfileAdapter(AutoForwardList.this));
		        }
		        else
		        {
		        	((ListView)findViewById(R.id.lst_profiles)).setAdapter(new ProfileAdapter(AutoForwardList.this));
		        	((ListView)findViewById(R.id.lst_profiles)).setEmptyView(findViewById(R.id.emplty_view));
		        }
	        }
			if(result.getCode()==0)
			{
				Toast.makeText(getBaseContext(), "Error: " + result.getDescription(), Toast.LENGTH_LONG).show();
			}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Row adapter over lstForwardDetails. It holds no list of its own, so its count and rows
	 * follow whatever list the activity field points to at the time of each call.
	 */
	public class ProfileAdapter extends BaseAdapter
    {
		private final Activity context;
		
		public ProfileAdapter(Activity context)
		{
			this.context=context;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A row is inflated, and a ViewHolder caching its views is attached as its tag, only
			// when convertView is null; otherwise the recycled row and its holder are reused and
			// only rebound below.
			View view = null;
			if (convertView == null) {
				try
				{
				// Both fonts are loaded from assets for each newly inflated row, not for recycled
				// ones.
				Typeface robotoregular = Typeface.createFromAsset(getAssets(),"Roboto-Regular.ttf");
				Typeface robotobold = Typeface.createFromAsset(getAssets(),"Roboto-Bold.ttf");
				LayoutInflater inflator= context.getLayoutInflater();
				PreferenceSetting themesharedPreferences = PreferenceSetting.getInstance(getApplicationContext());
				 // Theme 1 picks the light row layout; any other value picks the dark one.
				 if(themesharedPreferences.getTheme() == 1)
                     view=inflator.inflate(R.layout.forward_profile_item, null);
                 else
                	 view=inflator.inflate(R.layout.dark_forward_profile_item, null);
				final ViewHolder viewHolder = new ViewHolder();
				viewHolder.tvProfileName = (TextView) view.findViewById(R.id.text_profilename);
				viewHolder.tvOnTime = (TextView) view.findViewById(R.id.text_laston);
				viewHolder.tvDurationtext = (TextView) view.findViewById(R.id.text_duration);
				viewHolder.tvIncoming = (TextView) view.findViewById(R.id.text_incoming);
				viewHolder.tvForward = (TextView) view.findViewById(R.id.text_forward);
				viewHolder.chkProfileON = (ToggleButton) view.findViewById(R.id.chk_turnon);
				viewHolder.imgDelete = (ImageView) view.findViewById(R.id.img_delete);
				viewHolder.tvDurationtext.setTypeface(robotoregular);
				viewHolder.tvIncoming.setTypeface(robotoregular);
				viewHolder.tvForward.setTypeface(robotoregular);
				viewHolder.tvProfileName.setTypeface(robotobold);
				view.setTag(viewHolder);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			} else {
				view = convertView;
			}
			try
			{
			final ViewHolder holder = (ViewHolder) view.getTag();
			
			// Bound on every call so a recycled row opens its current profile
			view.setOnClickListener(new OnClickListener()
            {
				@Override
				public void onClick(View v) {
					// Passing the profile through putExtra requires ForwardDetail to be
					// Serializable or Parcelable; the editor reads it under the "autoforward" key.
					startActivity(new Intent(AutoForwardList.this, AddForwardProfile.class).putExtra("autoforward", lstForwardDetails.get(position)));
				}
            });
			
			holder.tvDurationtext.setText(lstForwardDetails.get(position).turnontext);
				
			holder.tvForward.setText(getResources().getString(R.string.text_forward) + ": " + lstForwardDetails.get(position).recipientsDetail);
			
			holder.tvIncoming.setText(getResources().getString(R.string.text_incoming) + ": " + lstForwardDetails.get(position).inrecipientsDetail);
			
			holder.tvProfileName.setText(lstForwardDetails.get(position).pname);
			
			// An ontime of "-" leaves the label as it is. Any other value must parse as a long of
			// epoch milliseconds; otherwise parseLong throws, and the catch below skips the
			// remaining binding for this row.
			if(!lstForwardDetails.get(position).ontime.equals("-"))
				holder.tvOnTime.setText("Last ON:" + FunctionsUtil.convertMillSecondsToDate(AutoForwardList.this, (Long.parseLong(lstForwardDetails.get(position).ontime))));
			
			// Deletes the profile by its logid, cancels the notification if no active profile
			// remains, then reloads the list even if the database steps threw.
			holder.imgDelete.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) {
					try
					{
						objadAdapter.open();
						objadAdapter.deleteForwardProfile(lstForwardDetails.get(position).logid);
						// Notification 144 is the ongoing one posted when a profile is turned on;
						// it is cancelled only once the last active profile is gone.
						Cursor c = objadAdapter.getActiveForwardProfile();
	    				if(c.getCount()==0)
	    				{
	    					((NotificationManager)getApplicationContext().
	    							getSystemService(Context.NOTIFICATION_SERVICE)).cancel(144);
	    				}
	    				c.close();
						objadAdapter.close();
					}catch(Exception ce){ce.printStackTrace();}
					new LoadProfiles().execute();
				}
			});
			
			// Drop the listener of a recycled row before changing its checked state
			holder.chkProfileON.setOnCheckedChangeListener(null);
			// An isON of 1 shows the toggle checked, padded and aligned left; any other value
			// shows it unchecked and aligned right, matching what the toggle handler below does.
			if(lstForwardDetails.get(position).isON == 1)
			{
				holder.chkProfileON.setChecked(true);
				holder.chkProfileON.setPadding(15, 0, 0, 0);
				holder.chkProfileON.setGravity(Gravity.CENTER_VERTICAL| Gravity.LEFT);
			}
			else
			{
				holder.chkProfileON.setChecked(false);
				holder.chkProfileON.setPadding(0, 0, 15, 0);
				holder.chkProfileON.setGravity(Gravity.CENTER_VERTICAL| Gravity.RIGHT);
			}
			
			// Attached after setChecked above, so it fires only on the user's own taps, not on
			// binding.
			holder.chkProfileON.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					
					objadAdapter.open();
					// The row's profile keeps the new state, so the row shows it when it is bound again.
					lstForwardDetails.get(position).isON = isChecked ? 1 : 0;
					if(isChecked)
					{
						holder.chkProfileON.setGravity(Gravity.CENTER_VERTICAL| Gravity.LEFT);
						holder.chkProfileON.setPadding(15, 0, 0, 0);
						// Marks the profile on in the database, and the label shows the current
						// time as its last on time.
						objadAdapter.turnOnForwardProfile(lstForwardDetails.get(position).logid);
						holder.tvOnTime.setText("Last ON:" + FunctionsUtil.convertMillSecondsToDate(AutoForwardList.this, System.currentTimeMillis()));
						NotificationManager notifi = (NotificationManager) 
								getSystemService(Context.NOTIFICATION_SERVICE);
				
						// The notification is ongoing, and its PendingIntent reopens this list.
						// Reusing id 144 on each turn-on replaces the posted notification instead
						// of adding another.
						NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_forwardnotification).setTicker(getResources().getString(R.string.text_autoforward)+" ON")
							        .setWhen(System.currentTimeMillis());
							
							builder.setOngoing(true);
							Intent i = new Intent(context,AutoForwardList.class);
							
							PendingIntent penInt = PendingIntent.getActivity(getApplicationContext(), 0,
							           i, 0);
				
							Notification notification = builder.setContentTitle(getResources().getString(R.string.text_autoforward)+" ON")
							           .setContentText("").setContentIntent(penInt).build();

						notifi.notify(144, notification);
					}
					else
					{holder.chkProfileON.setGravity(Gravity.CENTER_VERTICAL| Gravity.RIGHT);
					holder.chkProfileON.setPadding(0, 0, 15, 0);
					// Turning one profile off cancels the notification only when the query finds
					// no active profile left, so other enabled profiles keep it showing.
					objadAdapter.turnOffForwardProfile(lstForwardDetails.get(position).logid);
					Cursor c = objadAdapter.getActiveForwardProfile();
					if(c.getCount()==0)
					{
						((NotificationManager)getApplicationContext().
								getSystemService(Context.NOTIFICATION_SERVICE)).cancel(144);
					}
					c.close();
					}
					// Closing here covers both branches, since each one opened its queries under
					// the single open above.
					objadAdapter.close();
				}
			});
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			return view;
		}
		
		class ViewHolder {
			
			protected TextView tvProfileName;
			protected TextView tvDurationtext;
			protected TextView tvOnTime;
			protected TextView tvIncoming;
			protected TextView tvForward;
			protected ToggleButton chkProfileON;
			protected ImageView imgDelete;
		}
		
		/**
		 * getItem and getItemId both return the position itself, not the profile at that position.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			// The ListView asks for this count on each layout, so it reflects whichever list the
			// last successful load assigned.
			return lstForwardDetails.size();
		}
    }

	/**
	 * Reloads on the "autoforward_changed" action. The filter registered in onCreate admits only
	 * that action, so the check below holds for every intent delivered here.
	 */
	private BroadcastReceiver reloadProfileReceive = new BroadcastReceiver(){
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if (intent.getAction().equals("autoforward_changed")){
	        	new LoadProfiles().execute();
	        }
 	    }};
	
	
}
