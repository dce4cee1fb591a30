/*
 * Lists the XML backup files in the AutoSMS folder on external storage and lets the user view,
 * delete or restore each one. onCreate starts LoadBackupFileList on the thread pool. Its
 * onPostExecute stores the names in mFileNames and binds FileListAdapter. Each row's menu icon
 * opens a DisplayMenuOption, which writes the chosen name into the shared mFilename field. Restore
 * runs RestoreBackup with a code picked from that name, and the matching restore method parses
 * every "message" element of the file; scheduled restores also re-arm the send alarm through
 * ScheduleNewMessage.
 */
package com.weldenia.autosmspro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.DeliveryLog;
import com.weldenia.data.SMSDetail;
import com.example.database.AutoSMSAdapter;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ManageBackup extends Activity {
	/**
	 * Names of the backup files shown in the list; null until the first load completes, and
	 * FileListAdapter reads this outer field directly for its count and row text.
	 */
	ArrayList<String> mFileNames;
	/**
	 * Name of the file whose popup menu was opened last; the view, delete and restore actions and
	 * all three restore methods read it, so it must still hold the chosen name when a restore
	 * worker starts parsing.
	 */
	String mFilename;
	LoadBackupFileList objBackupFileList;
	RestoreBackup objBackup;
	/**
	 * Content view of the currently open popup; DisplayMenuOption.onClick finds its buttons in it
	 * to tell which one was clicked.
	 */
	ViewGroup root;
	/**
	 * Wires the toolbar's navigation icon to close the screen and starts the first file-list load;
	 * the list stays unbound until that load finishes.
	 */
	public void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		setContentView(R.layout.list_view_with_toolbar);
		final Toolbar mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mToolbar.setTitle(getResources().getString(R.string.text_backupfiles));
		objBackupFileList = new LoadBackupFileList();
		// Starts the AsyncTask execution
		objBackupFileList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * Adapter over the outer mFileNames list, one row per file name with a menu icon.
	 */
	public class FileListAdapter extends BaseAdapter{
		private final Activity context;
		public FileListAdapter(Activity context){
			this.context = context;
		}
		public int getCount() {
			return mFileNames.size();
		}

		/**
		 * Returns the position itself, not the file name, so callers that need the name must index
		 * mFileNames.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a row only when there is no view to recycle, caching its two child views in a
		 * ViewHolder tag so reused rows skip the lookups.
		 */
		public View getView(final int position, View convertView,ViewGroup parent) {
			View view = null;
			try{
				if (convertView == null) {
					final LayoutInflater layoutInflater = context.getLayoutInflater();
					view = layoutInflater.inflate(R.layout.backupitem, null);
					final ViewHolder viewHolder = new ViewHolder();
					viewHolder.tvFileName = (TextView) view.findViewById(R.id.text_filename);
					viewHolder.imgMenu = (ImageView) view.findViewById(R.id.img_menu);
					view.setTag(viewHolder);
				} else {
					view = convertView;
				}
				final ViewHolder holder = (ViewHolder) view.getTag();
				holder.tvFileName.setText(mFileNames.get(position));
				// The listener is reattached on every bind so a recycled row opens the menu for
				// its current position rather than the one it was first built for.
				holder.imgMenu.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						DisplayMenuOption objDisplayMenuOption = new DisplayMenuOption(holder.imgMenu, mFileNames.get(position));
						objDisplayMenuOption.showLikePopDownMenu();	
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}
			return view;
		}
		class ViewHolder{
			protected TextView tvFileName;
			protected ImageView imgMenu;
		}
	}
	/**
	 * Popup anchored on a row's menu icon with view, delete and restore buttons; constructing it
	 * overwrites the activity-wide mFilename with that row's name.
	 */
	class DisplayMenuOption extends BetterPopupWindow implements View.OnClickListener{
		public DisplayMenuOption(View anchor	, String filename) {
			super(anchor);
			mFilename = filename;
		}
		/**
		 * Builds the menu into the activity field root, which onClick later searches to match the
		 * clicked button.
		 */
		protected void onCreate() {
			try{
				LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				root = (ViewGroup) inflater.inflate(R.layout.backupmenuoption, null);
				root.findViewById(R.id.btn_view).setOnClickListener(this);
				root.findViewById(R.id.btn_delete).setOnClickListener(this);
				root.findViewById(R.id.btn_restore).setOnClickListener(this);
				setContentView(root);
			}catch(Exception e){
				e.printStackTrace();		
			}
		}
		/**
		 * Runs at most one action per click and then dismisses the popup; an exception in an
		 * action skips the dismiss because both sit in the same try block.
		 */
		public void onClick(View v) {
			try{
				if (v == root.findViewById(R.id.btn_view)){
					// The file kind is chosen by substring and "delivered" is tested first, so a
					// name containing both "delivered" and "scheduledsms" opens the delivery
					// viewer; any other name opens the message viewer.
					if (mFilename.contains("delivered")){
						startActivity(new Intent(ManageBackup.this,ViewDeliveryBackup.class).putExtra("filename", mFilename));
					}else if (mFilename.contains("scheduledsms")){
						startActivity(new Intent(ManageBackup.this,ViewScheduledBackup.class).putExtra("filename", mFilename));
					}else{
						startActivity(new Intent(ManageBackup.this,ViewMessageBackup.class).putExtra("filename", mFilename));
					}
				}
				if (v == root.findViewById(R.id.btn_delete)){
					// Builds the path the same way as the loader and the restore methods: external
					// storage root, then "/AutoSMS/", then the file name.
					File delFile = new File(Environment.getExternalStorageDirectory() + "/AutoSMS/" + mFilename);
					// The list is reloaded only when the delete succeeds; on failure nothing is
					// shown and the list is left as it was.
					if(delFile.delete()){
						Toast.makeText(ManageBackup.this, getString(R.string.alert_filedelete), Toast.LENGTH_LONG).show();
						objBackupFileList = new LoadBackupFileList();
						// Starts the AsyncTask execution
						objBackupFileList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
				if (v == root.findViewById(R.id.btn_restore)){
					// Same substring order as the view action, mapping to the codes RestoreBackup
					// expects: "delivered" gives 1, "scheduledsms" gives 0, anything else gives 2,
					// so "scheduledsms.xml" ends up in restoreSchedueledSMS.
					if (mFilename.contains("delivered")){
						objBackup = new RestoreBackup();
						objBackup.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,1);
					} else if (mFilename.contains("scheduledsms")){
						objBackup = new RestoreBackup();
						objBackup.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,0);
					}else{
						objBackup = new RestoreBackup();
						objBackup.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,2);
					}
				}
				dismiss();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Turns each "message" element into a DeliveryLog and stores it through the app database
	 * adapter. Every named attribute must be present and the numeric ones must parse, otherwise
	 * the exception reaches RestoreBackup, which reports failure; rows inserted before the bad
	 * element stay in the database.
	 */
	private void restoreDeliveredSMS() throws ParserConfigurationException,SAXException, IOException{

		AutoSMSAdapter objAdapter = new AutoSMSAdapter(ManageBackup.this);
		DeliveryLog objDelLog;
		objAdapter.open();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		NodeList nodeList = db.parse(new File(Environment.getExternalStorageDirectory() + "/AutoSMS/"+ mFilename)).getElementsByTagName("message");
		int size = nodeList.getLength();
		for (int x = 0; x < size; x++) {
			objDelLog = new DeliveryLog();
			objDelLog.isDelivered = Integer.parseInt(nodeList.item(x).getAttributes().getNamedItem("isdelivered").getNodeValue());
			objDelLog.isSent = Integer.parseInt(nodeList.item(x).getAttributes().getNamedItem("issent").getNodeValue());
			// The message text is URL-decoded as UTF-8, so "%20" and "+" both become spaces.
			objDelLog.messge = URLDecoder.decode(nodeList.item(x).getAttributes().getNamedItem("sms").getNodeValue(),"UTF-8");
			objDelLog.readTime = nodeList.item(x).getAttributes().getNamedItem("readabletime").getNodeValue();
			objDelLog.logid =  Integer.parseInt(nodeList.item(x).getAttributes().getNamedItem("log_id").getNodeValue());
			objDelLog.id = Integer.parseInt(nodeList.item(x).getAttributes().getNamedItem("_id").getNodeValue());
			objDelLog.time = nodeList.item(x).getAttributes().getNamedItem("time").getNodeValue();
			objDelLog.recipients = nodeList.item(x).getAttributes().getNamedItem("receipnist").getNodeValue();
			// A row is inserted only when checkIsDelivredRestore returns exactly 1; any other
			// result skips that element.
			if (objAdapter.checkIsDelivredRestore(objDelLog) == 1){
				objAdapter.insertDelivery(objDelLog);
			}
		}
		objAdapter.close();
	}
	/**
	 * Parses the file before opening the adapter, then rebuilds one SMSDetail per "message"
	 * element and stores it together with an occurrence entry.
	 */
	private void restoreSchedueledSMS() throws ParserConfigurationException,SAXException, IOException{

		SMSDetail objSMSDetail;
		AutoSMSAdapter objAdapter = new AutoSMSAdapter(ManageBackup.this);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		NodeList nodeList = db.parse(
				new File(Environment.getExternalStorageDirectory() + "/AutoSMS/"+ mFilename)).getElementsByTagName("message");
		objAdapter.open();
		int size = nodeList.getLength();
		for (int x = 0; x < size; x++) {
			objSMSDetail = new SMSDetail();
			objSMSDetail.readTime = nodeList.item(x).getAttributes().getNamedItem("readabletime").getNodeValue();
			objSMSDetail.date = Long.parseLong(nodeList.item(x).getAttributes().getNamedItem("scheduletime").getNodeValue());
			// Every restored schedule is marked active, whatever state it had when it was backed
			// up.
			objSMSDetail.active = 1;
			// The log id comes from the adapter for each element before it is inserted, and the
			// same value is passed to insertOccurenceEntry below.
			objSMSDetail.logid = objAdapter.getSingleSMSMaxId();
			objSMSDetail.messge =URLDecoder.decode(nodeList.item(x).getAttributes().getNamedItem("sms").getNodeValue(), "UTF-8");
			objSMSDetail.recieptnist = nodeList.item(x).getAttributes().getNamedItem("receipnist").getNodeValue();
			objSMSDetail.reciptDetail = nodeList.item(x).getAttributes().getNamedItem("recptdetail").getNodeValue();
			objSMSDetail.repeat = Integer.parseInt(nodeList.item(x).getAttributes().getNamedItem("repeatno").getNodeValue());
			objSMSDetail.editbday = nodeList.item(x).getAttributes().getNamedItem("editreceiptbday").getNodeValue();
			objSMSDetail.editemail = nodeList.item(x).getAttributes().getNamedItem("editreceiptemail").getNodeValue();
			objSMSDetail.editname = nodeList.item(x).getAttributes().getNamedItem("editreceiptname").getNodeValue();
			objSMSDetail.editnumber = nodeList.item(x).getAttributes().getNamedItem("editreceiptnumber").getNodeValue();
			objSMSDetail.email = nodeList.item(x).getAttributes().getNamedItem("email").getNodeValue();
			objSMSDetail.bday = nodeList.item(x).getAttributes().getNamedItem("bday").getNodeValue();
			objSMSDetail.type = nodeList.item(x).getAttributes().getNamedItem("type").getNodeValue();
			objSMSDetail.repeatDays = nodeList.item(x).getAttributes().getNamedItem("repeatdays").getNodeValue();
			objSMSDetail.composeTime = nodeList.item(x).getAttributes().getNamedItem("comosetime").getNodeValue();
			objSMSDetail.repeatText = nodeList.item(x).getAttributes().getNamedItem("repeattext").getNodeValue();
			objSMSDetail.id = Integer.parseInt(nodeList.item(x).getAttributes().getNamedItem("_id").getNodeValue());
			
			// Non-repeating messages (repeat 0) get an occurrence entry of (logid, 1, 1); any
			// other repeat value gets (logid, 20, 20). Either way the entry is written only when
			// the restore check returns 1 and insertEntry returns a positive result.
			if (objSMSDetail.repeat == 0){
				if (objAdapter.checkIsScheduledRestore(objSMSDetail) == 1){
					if (objAdapter.insertEntry(objSMSDetail) > 0){
						objAdapter.insertOccurenceEntry(objSMSDetail.logid, 1,1);
					}
				}
			}else{
				if (objAdapter.checkIsScheduledRestore(objSMSDetail) == 1){
					if (objAdapter.insertEntry(objSMSDetail) > 0){
						objAdapter.insertOccurenceEntry(objSMSDetail.logid, 20,20);
					}
				}
			}
			// Called after every element, including skipped ones, so the alarm follows the
			// earliest schedule among the rows inserted so far; it opens its own adapter
			// connection.
			ScheduleNewMessage();
		}
		objAdapter.close();
	}
	/**
	 * Writes each element into the system SMS content provider instead of the app database. No
	 * existence check is made, so each element becomes a new provider row, and the parsed id and
	 * type are not written into the values.
	 */
	private void restoreMessages() throws ParserConfigurationException,SAXException, IOException{
		SMSDetail objSMSDetail;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		NodeList nodeList = db.parse(new File(Environment.getExternalStorageDirectory() + "/AutoSMS/"+ mFilename)).getElementsByTagName("message");
		int size = nodeList.getLength();
		for (int x = 0; x < size; x++) {
		objSMSDetail = new SMSDetail();
		objSMSDetail.type =  nodeList.item(x).getAttributes().getNamedItem("type").getNodeValue();
		objSMSDetail.id = Integer.parseInt(nodeList.item(x).getAttributes().getNamedItem("_id").getNodeValue());
		objSMSDetail.recieptnist = nodeList.item(x).getAttributes().getNamedItem("address").getNodeValue();
		objSMSDetail.messge =  URLDecoder.decode(nodeList.item(x).getAttributes().getNamedItem("body").getNodeValue(), "UTF-8");
		objSMSDetail.date =   Long.parseLong(nodeList.item(x).getAttributes().getNamedItem("date").getNodeValue());
		objSMSDetail.locked = Integer.parseInt(nodeList.item(x).getAttributes().getNamedItem("locked").getNodeValue());
		objSMSDetail.service_center = nodeList.item(x).getAttributes().getNamedItem("service_center").getNodeValue();
		objSMSDetail.subject = nodeList.item(x).getAttributes().getNamedItem("subject").getNodeValue();
		objSMSDetail.read = Integer.parseInt(nodeList.item(x).getAttributes().getNamedItem("read").getNodeValue());
		// comma separated recipients are stored joined with ";"
		ContentValues values = new ContentValues();
		// For example, an address attribute of "111,222" is stored as "111;222".
		values.put("address", FunctionsUtil.join(objSMSDetail.recieptnist.split(","), ";"));
		values.put("service_center", objSMSDetail.service_center);
		values.put("subject", objSMSDetail.subject);
		values.put("body", objSMSDetail.messge);
		values.put("locked", objSMSDetail.locked);
		values.put("read", objSMSDetail.read);
		values.put("date", objSMSDetail.date);
		// Only type "1" goes to the inbox; every other value, "2" included, is inserted into the
		// sent folder.
		if (objSMSDetail.type.equals("1") ){
			getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
		}else{
			getContentResolver().insert(Uri.parse("content://sms/sent"), values);
		}
		}
	}
	/**
	 * Looks up the earliest scheduled time and the entries due at it, and if any exist sets an
	 * RTC_WAKEUP alarm for that time that broadcasts the receiver's alarm action. The
	 * PendingIntent is built from the same action and request code 0 on every call, so a new set
	 * replaces the previous alarm; when no entries match, an earlier alarm is left in place.
	 */
	public void ScheduleNewMessage(){
		try{ 
			AutoSMSAdapter objAutoSMSAdapter = new AutoSMSAdapter(this);
			objAutoSMSAdapter.open();
			long minTime = objAutoSMSAdapter.getMinScheduleTime();
			Cursor cursor = objAutoSMSAdapter.getALLEntryByTime(minTime);
			if (cursor.getCount() > 0){
				AlarmManager alarm =(AlarmManager) getSystemService(ALARM_SERVICE); 
				Intent intent = new Intent("com.weldenia.reciever.SMSReciever.ACTION_ALARM");
				PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
				alarm.set(AlarmManager.RTC_WAKEUP, minTime, pi);
			}
			cursor.close();
			objAutoSMSAdapter.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public  void onDestroy(){
		super.onDestroy();	
	}
	
	/**
	 * Background scan of the AutoSMS folder that keeps every name containing "xml" anywhere in it,
	 * not only as an extension; a missing folder yields an empty list with success code 1.
	 */
	private class LoadBackupFileList extends AsyncTask<Void, Void, BasicResponse>{
		
		 //progress dialog shown while the backup file list loads.
		private ProgressDialog dialog = new ProgressDialog(ManageBackup.this);
		// Filled on the worker thread, then handed to mFileNames in onPostExecute.
		private ArrayList<String> fileNames;
		@Override
		protected void onPreExecute() {
			try{
				//Set Message
				dialog.setMessage(getResources().getString(R.string.text_pleasewait));
				//show dialog
				dialog.show();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		@Override
		protected BasicResponse doInBackground(Void... params) {
			BasicResponse bResp = new BasicResponse();
			try{
				// Filled on the worker thread and only published to mFileNames in onPostExecute,
				// on the UI thread.
				fileNames = new ArrayList<String>();
				File f = new File(Environment.getExternalStorageDirectory() + "/AutoSMS/");
				if (f.isDirectory()) {
					final String[] childern = f.list();
					for (int i = 0; i < childern.length; i++) {
						if (childern[i].contains("xml")) {
							fileNames.add(childern[i]);
						}
					}
				}
				bResp.setCode(1);	
			}catch(Exception e){
				e.printStackTrace();
				bResp.setCode(0);
			}
			return bResp;
		}
		@Override	
		protected void onPostExecute(BasicResponse result) {
			try{
				// Clears the task reference so a later load starts from a fresh instance.
				objBackupFileList = null;
				// Uses the current time in milliseconds as the log tag.
				Log.d(String.valueOf(System.currentTimeMillis()), "onPostExecute receives result " + result.getCode() + "-" + result.getDescription());
				//if the progress dialog is not null
				if(dialog != null){
					//dismiss the progress dialog
					dialog.dismiss();
				}
				// On success the new list replaces mFileNames; a non-empty list gets a fresh
				// adapter, while an empty one only registers the empty view on the ListView.
				if (result.getCode() == 1){
					mFileNames = fileNames;
			    	if (mFileNames.size()  > 0){
						ListView lv = (ListView) findViewById(R.id.list_view);
						lv.setAdapter(new FileListAdapter(ManageBackup.this));
					}else{
						ListView lv = (ListView) findViewById(R.id.list_view);
				        lv.setEmptyView(findViewById(R.id.empty_view));
					}
				}
				// Failure code 0 is reported as a toast carrying the response description.
				if(result.getCode() ==  0 ){
					Toast.makeText(getBaseContext(), "Error: " + result.getDescription(),Toast.LENGTH_LONG).show();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs one of the three restore methods off the UI thread behind a progress dialog and reports
	 * the outcome with a toast.
	 */
	private class RestoreBackup extends AsyncTask<Integer, Void, BasicResponse>{
		/**
		 * Created when the task is constructed, which happens in the popup click handler on the UI
		 * thread.
		 */
		ProgressDialog pd = new ProgressDialog(ManageBackup.this);
		BasicResponse bResp = new BasicResponse();
		
		@Override
		protected void onPreExecute() {
			pd.setMessage(getString(R.string.text_pleasewait));
			pd.show();
		}
		@Override
		protected BasicResponse doInBackground(Integer... params) {
			try{
		    	// Code 0 restores scheduled messages, 1 restores delivery logs, and any other
		    	// value restores messages into the SMS provider.
		    	if (params[0] == 0 ){
		    		restoreSchedueledSMS();
		    	}else if (params[0] == 1){
		    		restoreDeliveredSMS();
		    	}else{
		    		restoreMessages();
		    	}
		    	bResp.setCode(1);
			}catch(Exception e){
				bResp.setCode(0);
			}
			return bResp;
		}
		@Override
		protected void onPostExecute(BasicResponse result) {
			try{
				if (pd != null){
		    		pd.dismiss();
		    	}
		    	// Code 1 shows the completion toast and code 0 the error toast; no other code is
		    	// produced by doInBackground.
		    	if (result.getCode() == 1 ){
		    		Toast.makeText(ManageBackup.this, getString(R.string.alert_restore_completed), Toast.LENGTH_LONG).show();
		    	}else if (result.getCode() == 0){
		    		Toast.makeText(ManageBackup.this, getString(R.string.text_error), Toast.LENGTH_LONG).show();
		    	}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

}
