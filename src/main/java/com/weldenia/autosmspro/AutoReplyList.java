/*
 * Lists the stored auto-reply profiles and lets the user add, open, switch on or off, and delete
 * them. It also keeps an ongoing notification in step with whether any profile is active. onCreate
 * applies the theme, registers the reload receiver and starts LoadProfiles. LoadProfiles reads
 * every row through fillupMsg on a background thread, then on the UI thread puts the result into
 * lstReplyDetails and attaches a new ProfileAdapter. The adapter reads lstReplyDetails by position
 * and writes toggles and deletes straight to the database through the shared objadAdapter. A
 * delete and every "autoreply_changed" broadcast both run LoadProfiles again.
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.PreferenceSetting;
import com.weldenia.data.ReplyDetail;
import com.example.database.AutoSMSAdapter;

import java.util.ArrayList;

public class AutoReplyList extends BaseActivity 
{
	/**
	 * The profiles on screen. Each successful LoadProfiles replaces the whole list, and
	 * ProfileAdapter reads it for the count, for binding rows and for row clicks. It stays null
	 * until the first load succeeds.
	 */
	ArrayList<ReplyDetail> lstReplyDetails;
	 /**
	  * The database helper shared by fillupMsg and the row actions. Each caller opens it before a
	  * query and closes it afterwards, so calls do not rely on it staying open between them.
	  */
	 AutoSMSAdapter objadAdapter;	
	
	 @Override
		public void onCreate(Bundle savedInstanceState) 
		{	
			super.onCreate(savedInstanceState);
			try
			{			
				setContentView(R.layout.autoreply_list);	
				objadAdapter = new AutoSMSAdapter(this);
				
				// Theme 2 gets the dark background on the main layout and the empty view, and
				// white empty-view text. Any other theme value keeps the layout's own colors.
				PreferenceSetting themesharedPreferences=PreferenceSetting.getInstance(getApplicationContext());
				if(themesharedPreferences.getTheme()==2)
				{
					findViewById(R.id.mainlayout).setBackgroundColor(getResources().getColor(R.color.darkbackgroundcolor));
					findViewById(R.id.emplty_view).setBackgroundColor(getResources().getColor(R.color.darkbackgroundcolor));
					((TextView)findViewById(R.id.emplty_view)).setTextColor(getResources().getColor(R.color.theme_white));
				}				
				// Registered in onCreate and unregistered in onDestroy, so any "autoreply_changed"
				// broadcast re-runs the profile query while this screen exists.
				registerReceiver(reloadProfileReceive, new IntentFilter("autoreply_changed"));			
				// The first load. Later loads come from the receiver and from row deletes.
				new LoadProfiles().execute();
				
				// Adding starts AddReplyProfile with no extra. Opening a row passes its
				// ReplyDetail under "autoreply".
				findViewById (R.id.btn_addprofile).setOnClickListener(new View.OnClickListener() {			
				public void onClick(View v) {
				
						startActivity(new Intent(AutoReplyList.this,AddReplyProfile.class));			
				}
			});		
		}
		catch(Exception ce)
		{
			ce.printStackTrace();
		}
	}
	 private BroadcastReceiver reloadProfileReceive = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				if(intent.getAction().equals("autoreply_changed"))
				{
					new LoadProfiles().execute();
				}
			}
		};
	 @Override 
		public void onDestroy()
		{
			// Unregisters the receiver registered in onCreate, so broadcasts stop starting loads
			// once the screen is gone.
			super.onDestroy();
			objadAdapter = null;
			lstReplyDetails = null;		
			unregisterReceiver(reloadProfileReceive);
		}	
		/**
		 * Background load of all profiles with a progress dialog. Result code 1 means fillupMsg
		 * finished. Code 0 means it threw.
		 */
		private class LoadProfiles extends AsyncTask<Void, Void, BasicResponse> 
		{
			/**
			 * Built when the task object is created, which happens on the UI thread in every place
			 * LoadProfiles is started.
			 */
			private ProgressDialog dialog = new ProgressDialog(AutoReplyList.this);
			private ArrayList<ReplyDetail> loaded;
			 	  
			@Override
			protected void onPreExecute()
			{
				try
				{
					this.dialog.setMessage(getResources().getString(R.string.text_pleasewait));
					this.dialog.show();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			
			protected BasicResponse doInBackground(Void... params) 
			{
				BasicResponse bResp = new BasicResponse(); 
				try
				{ 
					// A fresh list is filled here and handed to lstReplyDetails in onPostExecute,
					// on the UI thread, so the adapter shown meanwhile keeps reading the old list.
					loaded = new ArrayList<ReplyDetail>();
					fillupMsg(loaded);
					bResp.setCode(1);				
				}
				catch(Exception e)
				{
					bResp.setCode(0);
				}
				return bResp;
			}
		
			protected void onPostExecute(BasicResponse result)
			{
				try
				{
					// The dialog is dismissed before the result code is checked, so it closes on
					// success and on failure.
					if(dialog != null) dialog.dismiss();
					
					if(result.getCode() == 1)
					{
						   lstReplyDetails = loaded;
						   // An empty result gets an empty adapter too, so no adapter of an earlier
						   // load stays attached, and the empty view shows.
						   if(lstReplyDetails.size() > 0)
						   {
							 ((ListView)findViewById(R.id.lst_profiles)).setAdapter(new ProfileAdapter(AutoReplyList.this));  
						   }
						   else
						   {   
						    ((ListView)findViewById(R.id.lst_profiles)).setAdapter(new ProfileAdapter(AutoReplyList.this));
						    ((ListView)findViewById(R.id.lst_profiles)).setEmptyView(findViewById(R.id.emplty_view)); 
						   }
					}
					// Code 0 shows a toast built from the response description, and the list keeps
					// its current adapter.
					if(result.getCode() == 0)
					{
						 Toast.makeText(getBaseContext(),"Error: "+result.getDescription() ,Toast.LENGTH_LONG).show();        				 
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
	}
		/**
		 * Builds one row per entry of lstReplyDetails. Each row shows the profile name, the
		 * turn-on text, the message and the last-on time, with an on/off toggle and a delete icon.
		 */
		public class ProfileAdapter extends BaseAdapter
		{
			/**
			 * The activity used for the layout inflater and as the context of the notification
			 * builder and its intent.
			 */
			private final Activity context;		 	  
			public  ProfileAdapter(Activity c)
			{
				context = c;
			}
			public	View getView(final int position, View convertView, ViewGroup parent) 
			{
				View view = null;
				// A row is inflated only when the list has no recycled view to reuse. Theme 1
				// picks the light item layout, and any other value picks the dark one.
				if (convertView == null) 
				{
					try
					{
				 	 // Both typefaces are loaded from assets once for each newly inflated row.
				 	 // Recycled rows keep the typefaces set here.
				 	 Typeface robotoregular = Typeface.createFromAsset(getAssets(),"Roboto-Regular.ttf");
				 	 Typeface robotobold = Typeface.createFromAsset(getAssets(),"Roboto-Bold.ttf");
					LayoutInflater inflator = context.getLayoutInflater(); 
					
					PreferenceSetting themesharedPreferences=PreferenceSetting.getInstance(getApplicationContext());
					if(themesharedPreferences.getTheme()==1)
					{
						view = inflator.inflate(R.layout.reply_profile_item, null);
					}
					else
					{
						view = inflator.inflate(R.layout.dark_reply_profile_item, null);
					}
					
					// Holds the row's child views in the view's tag, so rebinding a recycled row
					// skips the findViewById lookups.
					final ViewHolder viewHolder = new ViewHolder();
				
					viewHolder.tvProfileName = (TextView)view.findViewById(R.id.text_profilename);						
					viewHolder.tvOnTime  = (TextView)view.findViewById(R.id.text_laston);
					viewHolder.tvDurationtext  = (TextView)view.findViewById(R.id.text_duration);
					viewHolder.tvMsg = (TextView)view.findViewById(R.id.text_msg);					
					
					viewHolder.chkProfileON = (ToggleButton)view.findViewById(R.id.chk_turnon);	
					viewHolder.imgDelete = (ImageView)view.findViewById(R.id.img_delete);
					viewHolder.tvDurationtext.setTypeface(robotoregular);
					viewHolder.tvMsg.setTypeface(robotobold);
					viewHolder.tvProfileName.setTypeface(robotobold);			
						
					view.setOnClickListener(new View.OnClickListener() 
					{			
							public void onClick(View v) 
							{
								// Opens the editor with this row's ReplyDetail. The click listener
								// is attached only when the row is first inflated, so it asks the
								// list which position the row shows now, as a recycled row shows
								// another profile than the one it was created for.
								startActivity(new Intent(AutoReplyList.this,AddReplyProfile.class).putExtra("autoreply", lstReplyDetails.get(((ListView) parent).getPositionForView(v))));
							}
					});					
					// set the view object's tag
					view.setTag(viewHolder);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}	
				  else 
				  {
					  	view = convertView;
				  }
				// Binding runs for new and recycled rows alike, using this call's position.
				try
				{
					final ViewHolder holder = (ViewHolder) view.getTag();	        
					holder.tvDurationtext.setText(lstReplyDetails.get(position).turnontext);
					holder.tvMsg.setText(lstReplyDetails.get(position).messge);		    
		           
					holder.tvProfileName.setText(lstReplyDetails.get(position).pname);
					// An ontime of "-" marks a profile never switched on. Any other value is
					// parsed as epoch milliseconds and shown as a date.
					if(!(lstReplyDetails.get(position).ontime).equals("-"))
			        {		        
						holder.tvOnTime.setText("Last ON:"+FunctionsUtil.convertMillSecondsToDate(AutoReplyList.this,Long.parseLong(lstReplyDetails.get(position).ontime)));
			        }
				
					// Set again on every bind, so the listener holds the position this row shows
					// now. It deletes by logid, not by list position.
					holder.imgDelete.setOnClickListener(new View.OnClickListener() 
					{			
						public void onClick(View v) 
						{
						   
						   try
						   {							   
								   objadAdapter.open();
								   objadAdapter.deleteProfile( lstReplyDetails.get(position).logid);
								   // Any rows from getActiveProfile mean some profile is still on.
								   // With none, notification 143 is cancelled.
								   Cursor c= objadAdapter.getActiveProfile();
									if(c.getCount()==0)
									{
										NotificationManager notifi = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
						  				notifi.cancel(143);
									}
									c.close();
								   objadAdapter.close();
							   
						   }
						   catch(Exception ce)
						   {
							   ce.printStackTrace();
						   }
						   // Runs outside the try, so the list reloads even when the delete threw.
						   new LoadProfiles().execute();		
						}
				   });
					
					
					
				// Both states are applied, so a recycled row shows this profile's state and
				// padding. The old listener is dropped first, so setChecked does not write to the
				// database for the position the row showed before.
				holder.chkProfileON.setOnCheckedChangeListener(null);
				// isON 1 shows the toggle checked, with its text on the left and 15 left padding.
				// Any other value shows it unchecked, with its text on the right and 15 right
				// padding.
				if(lstReplyDetails.get(position).isON==1)
				{			
					holder.chkProfileON.setChecked(true);
					holder.chkProfileON.setPadding(15,0, 0, 0);
					holder.chkProfileON.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
				}
				else
				{
					holder.chkProfileON.setChecked(false);
					holder.chkProfileON.setPadding(0, 0, 15, 0);
					holder.chkProfileON.setGravity(Gravity.RIGHT| Gravity.CENTER_VERTICAL);
				}				    
		        holder.chkProfileON.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			    {			
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
					{
						 // The database is opened for both branches and closed once after them.
						 objadAdapter.open();
						 // The row's profile keeps the new state, so the row shows it when it is bound again.
						 lstReplyDetails.get(position).isON = isChecked ? 1 : 0;
						 if(isChecked)
						  {
							   holder.chkProfileON.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
							   holder.chkProfileON.setPadding(15,0, 0, 0);
							   objadAdapter.turnOnProfile(lstReplyDetails.get(position).logid);
							   // The last-on text is set from the current time at once, without
							   // waiting for a reload.
							   holder.tvOnTime.setText("Last ON:"+ FunctionsUtil.convertMillSecondsToDate(AutoReplyList.this,System.currentTimeMillis())); 	    
							   NotificationManager notifi = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								// An ongoing notification opens this screen when tapped. It is
								// posted under id 143, so switching on a second profile replaces
								// the existing notification rather than adding another.
								NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_replynotification).setTicker(getResources().getString(R.string.text_autoreply)+" ON").setWhen(System.currentTimeMillis());
								builder.setOngoing(true);
							
								Intent i = new Intent(context, AutoReplyList.class);				
								PendingIntent penInt = PendingIntent.getActivity(getApplicationContext(), 0, i, 0);
									
								Notification notification = builder.setContentTitle(getResources().getString(R.string.text_autoreply)+" ON").setContentText("").setContentIntent(penInt).build();
								notifi.notify(143, notification);
						  }
						  else
						  {
							  holder.chkProfileON.setGravity(Gravity.RIGHT| Gravity.CENTER_VERTICAL);
							  holder.chkProfileON.setPadding(0, 0, 15, 0);
							  objadAdapter.turnOffProfile(lstReplyDetails.get(position).logid);
							  // The notification is cancelled only when switching this profile off
							  // leaves no active profile. With two profiles on, turning one off
							  // keeps it.
							  Cursor c= objadAdapter.getActiveProfile();
								if(c.getCount()==0)
								{
									NotificationManager notifi = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
					  				notifi.cancel(143);
								}
								c.close();
						  }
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
			/**
			 * Returns the position itself rather than the ReplyDetail. Callers needing the profile
			 * read lstReplyDetails directly.
			 */
			@Override
			public Object getItem(int position) 
			{
				 return position;
			}
			@Override
			public long getItemId(int position) 
			{
				 // The id is the position, not the profile's logid.
				 return position;
			}
			@Override
			public int getCount() 
			{
			// The count is read from the current lstReplyDetails, which onPostExecute assigns
			// before attaching this adapter.
			return lstReplyDetails.size();
			}
			 /**
			  * Per-row cache of child views, stored with setTag and read back with getTag.
			  */
			 class ViewHolder 
			 {
				protected TextView tvProfileName;
				protected TextView tvOnTime;
				protected TextView tvDurationtext;
				protected TextView tvMsg;				
				protected ToggleButton chkProfileON;
				protected  ImageView imgDelete ;
			 }
		}
		/**
		 * Appends one ReplyDetail per row returned by getAllAutoReplyProfile into the given list,
		 * in cursor order. A missing column makes getColumnIndex return -1, and the getter then
		 * throws into doInBackground's catch.
		 */
		private void fillupMsg(ArrayList<ReplyDetail> lstReplyDetails)
		{
			
				objadAdapter.open();
				 ReplyDetail objDetail;
			 	 // Rows come back in the order the database helper's query returns them, and the
			 	 // list keeps that order.
			 	 Cursor c= objadAdapter.getAllAutoReplyProfile();
				
				// An empty cursor leaves the list empty, so onPostExecute shows the empty view.
				if (c.moveToFirst())
				{
					do
					{
						objDetail=new ReplyDetail();
						objDetail.messge=c.getString(c.getColumnIndex("msg"));
						objDetail.turnontext=c.getString(c.getColumnIndex("turnon_text"));
					
						objDetail.afterHours=c.getInt(c.getColumnIndex("after_hours"));					
						objDetail.isMSCall=c.getInt(c.getColumnIndex("is_miscall"));					
						objDetail.isSMS=c.getInt(c.getColumnIndex("issms"));
						objDetail.duarationType=c.getInt(c.getColumnIndex("duration_type"));
						objDetail.repeatdays=c.getString(c.getColumnIndex("repeat_days"));
						objDetail.startdate=c.getString(c.getColumnIndex("start_date"));
						objDetail.enddate=c.getString(c.getColumnIndex("end_date"));
						objDetail.duration=c.getString(c.getColumnIndex("duration"));
						// The raw on_time string, either "-" or a millisecond count that getView
						// parses with Long.parseLong.
						objDetail.ontime=c.getString(c.getColumnIndex("on_time"));
						// logid is the key that the toggle and delete handlers pass back to the
						// database helper.
						objDetail.logid=c.getInt(c.getColumnIndex("log_id"));
						objDetail.pname=c.getString(c.getColumnIndex("prof_name"));
						// ison is read as an int. getView treats only 1 as on.
						objDetail.isON=c.getInt(c.getColumnIndex("ison"));
						objDetail.isSave=c.getInt(c.getColumnIndex("is_save"));
						objDetail.isNotification=c.getInt(c.getColumnIndex("is_notification"));
						objDetail.filterType=c.getInt(c.getColumnIndex("filter_type"));
						objDetail.specificContact=c.getString(c.getColumnIndex("specific_contacts"));
						lstReplyDetails.add(objDetail);
					}
					while(c.moveToNext());
				}
				// The cursor and the helper are closed only when the loop finishes. If a getter
				// throws, the exception goes straight to doInBackground's catch.
				c.close();	
				objadAdapter.close();	
		}	
}
