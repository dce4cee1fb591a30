/*
 * Backs up three kinds of SMS data to XML files in an AutoSMS folder on external storage:
 * scheduled messages and the delivery log from the app database, and inbox/sent messages from the
 * system SMS provider. Each start request runs a chain of three background tasks, scheduled then
 * delivered then all messages, linked through the handler's message codes 0, 1 and 2. Each task
 * reads its rows, serializes them, writes a timestamped file and returns a code: 1 for written, 2
 * for skipped (no rows or preference off), 0 for failure. A failure stops the service with status
 * 0, and reaching the end of the chain stops it with status 1.
 */
package com.weldenia.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.weldenia.autosmspro.R;
import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.DeliveryLog;
import com.weldenia.data.SMSDetail;
import com.example.database.AutoSMSAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class SMSBackupSDCardService extends Service{
	AutoSMSAdapter objAdapter;
	/**
	 * Set from the "backupdialog" extra on each start, and checked by stopService to decide
	 * whether the completion broadcast is sent.
	 */
	boolean mStatusDialog=false;
	String[] repeattext;
	SMSBackupService.UploadSMSByType upload;
	/**
	 * Holds the per-category switches "scheduledsms", "deliveredsms" and "messages", each read
	 * with a default of true, so a missing key means that category is backed up.
	 */
	SharedPreferences mSharedPreferences;
	@Override
	public void onCreate() {
		super.onCreate();
		// Errors here are only printed. If the adapter is never built, GetScheduledMessage and
		// GetDeliveredLog hit the null inside their own try and return empty lists, so those
		// stages report code 2 and are skipped.
		try {
			repeattext=getResources().getStringArray(R.array.repeattext);
			objAdapter=new AutoSMSAdapter(this);
			mSharedPreferences=PreferenceManager.getDefaultSharedPreferences(this);
			// The folder must exist before any task opens a FileOutputStream in it; otherwise the
			// write throws and the task reports code 0.
			createDIR();
		} catch (Exception ce) {
			ce.printStackTrace();
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			objAdapter=null;
			repeattext=null;
			upload=null;
			mSharedPreferences=null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		// Legacy entry point. Because onStartCommand is overridden without calling super, the
		// framework's default forwarding to onStart does not happen there, so handleStart runs
		// once per start request.
		handleStart(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		handleStart(intent, startId);
		// If the process dies before stopSelf, the system redelivers the same intent, and the
		// whole chain restarts from the scheduled-message stage.
		return START_REDELIVER_INTENT;
	}

	private void handleStart(Intent intent, int startId)
	{
		if(intent!=null)
		{
			try {
				// An intent without extras makes getExtras() return null; the exception is printed
				// and no backup chain starts for that request.
				mStatusDialog=intent.getExtras().getBoolean("backupdialog");
				CreateScheduledMessgeXMLTask objCreateXML=new CreateScheduledMessgeXMLTask();
				// Uses the thread pool rather than the serial executor, so chains started by
				// separate start requests can run at the same time.
				objCreateXML.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception ce) {
				ce.printStackTrace();
			}
			
		}
	}
	/**
	 * Keeps only rows whose type is 1 or 2, inbox and sent in the SMS provider, ordered newest
	 * first and then by address. Nothing here is caught, so a failure propagates to the calling
	 * task, which reports code 0.
	 */
	private ArrayList<SMSDetail> GetAllMessage()
	{
		ArrayList<SMSDetail> objSMSDetailList=new ArrayList<SMSDetail>();
		Cursor c=getContentResolver().query(Uri.parse("content://sms/"), null, null, null, "date desc,address");
		if (c.moveToFirst())
		{
			SMSDetail objSMSDetail=null;
			do
			{
				if(c.getInt(c.getColumnIndex("type"))==1 || c.getInt(c.getColumnIndex("type"))==2)
				{
					objSMSDetail=new SMSDetail();
					long date=c.getLong(c.getColumnIndex("date"));
					String mMessage=c.getString(c.getColumnIndex("body"));
					int type=c.getInt(c.getColumnIndex("type"));
					objSMSDetail.type=type+"";
					objSMSDetail.messge=mMessage;
					objSMSDetail.locked=c.getInt(c.getColumnIndex("locked"));
					objSMSDetail.id=c.getInt(c.getColumnIndex("_id"));
					objSMSDetail.repeatDays="-";
					objSMSDetail.date=date;
					objSMSDetail.read=c.getInt(c.getColumnIndex("read"));
					objSMSDetail.service_center=c.getString(c.getColumnIndex("service_center"));
					objSMSDetail.subject=c.getString(c.getColumnIndex("subject"));
					// A null address becomes "Unknown" before the contact-name lookup, so the
					// lookup and the XML attribute never receive null from this column.
					if(c.getString(c.getColumnIndex("address"))!=null)
					{
						objSMSDetail.recieptnist=c.getString(c.getColumnIndex("address"));
					}
					else
					{
						objSMSDetail.recieptnist="Unknown";
					}
					objSMSDetail.reciptDetail=FunctionsUtil.getContactDisplayNameByNumber(objSMSDetail.recieptnist, this);
					objSMSDetail.date=date;
					objSMSDetailList.add(objSMSDetail);
				}
			}
			while(c.moveToNext());
	    }
		c.close();
		return objSMSDetailList;
	}
	/**
	 * Maps every row of the scheduled table and derives repeatText from repeatno through the chain
	 * below. For example, 1440 (24 × 60 minutes) gives "Every Day", 1 gives "Every Month" and 11
	 * gives "Every Year". Any value not listed leaves repeatText unset.
	 */
	public ArrayList<SMSDetail> GetScheduledMessage()
	{
		ArrayList<SMSDetail> mSMSDetails=new ArrayList<SMSDetail>();
		try {
			objAdapter.open();
			Cursor c=objAdapter.getAllSchedueledSMS();
			mSMSDetails=null;
			mSMSDetails=new ArrayList<SMSDetail>();
			if (c.moveToFirst())
			{
				SMSDetail objSMSDetail=null;
				do
				{
					objSMSDetail=new SMSDetail();
					objSMSDetail.readTime=FunctionsUtil.convertMillSecondsToDate(this, c.getLong(c.getColumnIndex("scheduletime")));
					objSMSDetail.id=c.getInt(c.getColumnIndex("_id"));
					objSMSDetail.logid=c.getInt(c.getColumnIndex("log_id"));
					
					objSMSDetail.type=c.getString(c.getColumnIndex("type"));
					objSMSDetail.messge=c.getString(c.getColumnIndex("message"));
					objSMSDetail.repeat=c.getInt(c.getColumnIndex("repeatno"));
					// Every exported scheduled entry is marked active regardless of the stored
					// row.
					objSMSDetail.active=1;
					objSMSDetail.reciptDetail=c.getString(c.getColumnIndex("recptdetail"));
					objSMSDetail.bday=c.getString(c.getColumnIndex("bday"));
					objSMSDetail.email=c.getString(c.getColumnIndex("email"));
					objSMSDetail.editbday=c.getString(c.getColumnIndex("editreceiptbday"));
					objSMSDetail.editemail=c.getString(c.getColumnIndex("editreceiptemail"));
					objSMSDetail.repeatDays=c.getString(c.getColumnIndex("repeatdays"));
					objSMSDetail.editname=c.getString(c.getColumnIndex("editreceiptname"));
					objSMSDetail.editnumber=c.getString(c.getColumnIndex("editreceiptnumber"));
					objSMSDetail.composeTime=c.getString(c.getColumnIndex("comosetime"));
					objSMSDetail.recieptnist=c.getString(c.getColumnIndex("receipnist"));
					objSMSDetail.date=c.getLong(c.getColumnIndex("scheduletime"));
					if(objSMSDetail.repeat==0)
					{
						objSMSDetail.repeatText="Once";
					}
					if(objSMSDetail.repeat==3)
					{
						objSMSDetail.repeatText="Every 3 minute";
					}
					if(objSMSDetail.repeat==5)
					{
						objSMSDetail.repeatText="Every 5 minute";
					}
					if(objSMSDetail.repeat==10)
					{
						objSMSDetail.repeatText="Every 10 minute";
					}
					if(objSMSDetail.repeat==15)
					{
						objSMSDetail.repeatText="Every 15 minute";
					}
					if(objSMSDetail.repeat==30)
					{
						objSMSDetail.repeatText="Every 30 minute";
					}
					if(objSMSDetail.repeat==60)
					{
						objSMSDetail.repeatText="Every 1 hour";
					}
					if(objSMSDetail.repeat==1440)
					{
						objSMSDetail.repeatText="Every Day";
					}
					if(objSMSDetail.repeat==10080)
					{
						objSMSDetail.repeatText="Every Week";
					}
					if(objSMSDetail.repeat==20160)
					{
						objSMSDetail.repeatText="Every 2 Week";
					}
					if(objSMSDetail.repeat==1)
					{
						objSMSDetail.repeatText="Every Month";
					}
					if(objSMSDetail.repeat==11)
					{
						objSMSDetail.repeatText="Every Year";
					}
					mSMSDetails.add(objSMSDetail);
				}
				while(c.moveToNext());
			}
			c.close();
			objAdapter.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return mSMSDetails;
	}
	/**
	 * Same open/iterate/close pattern as GetScheduledMessage. The "time" column is read twice,
	 * once as its raw string and once converted from milliseconds into a readable date.
	 */
	public ArrayList<DeliveryLog> GetDeliveredLog()
	{
		ArrayList<DeliveryLog> mDeliveryLog=new ArrayList<DeliveryLog>();
		try {
			objAdapter.open();
			Cursor c=objAdapter.getAllEntryDeliveryLog();
			DeliveryLog objDelLog;
			if (c.moveToFirst())
			{
				do
				{
					objDelLog=new DeliveryLog();
					objDelLog.id=c.getInt(c.getColumnIndex("_id"));
					objDelLog.messge=c.getString(c.getColumnIndex("message"));
					objDelLog.logid=c.getInt(c.getColumnIndex("log_id"));
					objDelLog.time=c.getString(c.getColumnIndex("time"));
					objDelLog.readTime=FunctionsUtil.convertMillSecondsToDate(this, c.getLong(c.getColumnIndex("time")));
					objDelLog.isSent=c.getInt(c.getColumnIndex("issent"));
					objDelLog.isDelivered=c.getInt(c.getColumnIndex("isdelivered"));
					objDelLog.recipients=c.getString(c.getColumnIndex("receipnist"));
					mDeliveryLog.add(objDelLog);
				}
				while(c.moveToNext());
			}
			c.close();
			objAdapter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mDeliveryLog;
	}
	
	/**
	 * Builds a messages root with one message element per entry. The attribute names follow the
	 * database column names, spellings included, so each attribute maps back to its column.
	 */
	private String createScheduledMessageXML(List<SMSDetail> messages)
	{
	    XmlSerializer serializer = Xml.newSerializer();
	    StringWriter writer=new StringWriter();
	    try {
	        serializer.setOutput(writer);
	        // Declares UTF-8 and standalone="yes" in the XML header.
	        serializer.startDocument("UTF-8", true);
	        // written as a processing instruction
	        serializer.processingInstruction("xml-stylesheet type=\"text/xsl\" href=\"dont_delete_schedulesms.xsl\" ");
	    	
	        serializer.startTag("", "messages");
	        for (SMSDetail msg : messages) {
	             serializer.startTag("", "message");
	            serializer.attribute("", "readabletime", FunctionsUtil.convertMillSecondsToDate(this, msg.date)); 
	            serializer.attribute("", "scheduletime", msg.date+""); 
	            serializer.attribute("", "log_id", msg.logid+""); 
	            serializer.attribute("", "_id", msg.id+"");
	            serializer.attribute("", "recptdetail", msg.reciptDetail);
	            serializer.attribute("", "receipnist", msg.recieptnist);
	            // Strips < and > and then URL-encodes the text as UTF-8. For example, "Hi <Bob> &
	            // co" becomes "Hi Bob & co" and then "Hi+Bob+%26+co". A null message throws here
	            // and ends as code 0 in the calling task.
	            serializer.attribute("", "sms", URLEncoder.encode(msg.messge.replaceAll("<", "").replaceAll(">", ""), "UTF-8"));
	            serializer.attribute("", "repeatno", msg.repeat+"");
	            serializer.attribute("", "repeatdays", msg.repeatDays+"");
	            serializer.attribute("", "comosetime", msg.composeTime+"");
	            // The readable repeat text is recomputed from repeatno and repeatdays instead of
	            // being taken from the repeatText field filled in GetScheduledMessage.
	            serializer.attribute("", "repeattext", FunctionsUtil.setRepeatText(msg.repeat, msg.repeatDays,getApplicationContext()));
	            serializer.attribute("", "email", msg.email);
	            serializer.attribute("", "bday", msg.bday);
	            serializer.attribute("", "editreceiptname", msg.editname);
	            serializer.attribute("", "editreceiptnumber", msg.editnumber);
	            serializer.attribute("", "editreceiptemail", msg.editemail);
	            serializer.attribute("", "editreceiptbday", msg.editbday);
	            serializer.attribute("", "type", msg.type);
	            serializer.endTag("", "message");
	        }
	        serializer.endTag("", "messages");
	        serializer.endDocument();
	        return writer.toString();
	    } 
	    catch (Exception e) 
	    {
	       // Wraps the checked serializer and encoding exceptions so the calling task's catch
	       // turns them into code 0.
	       throw new RuntimeException(e);
	    }
	}
	private String createDeliveredMessageXML(List<DeliveryLog> messages)
	{
	    XmlSerializer serializer = Xml.newSerializer();
	    StringWriter writer=new StringWriter();
	    try {
	        serializer.setOutput(writer);
	        serializer.startDocument("UTF-8", true);
	        serializer.processingInstruction("xml-stylesheet type=\"text/xsl\" href=\"dont_delete_deliveredsms.xsl\" ");
	    	
	        serializer.startTag("", "messages");
	        for (DeliveryLog msg : messages) {
	             serializer.startTag("", "message");
	            serializer.attribute("", "time", msg.time); 
	            serializer.attribute("", "_id", msg.id+"");
	            serializer.attribute("", "log_id", msg.logid+"");
	            serializer.attribute("", "receipnist", msg.recipients);
	            serializer.attribute("", "sms", URLEncoder.encode(msg.messge.replaceAll("<", "").replaceAll(">", ""), "UTF-8"));
	            serializer.attribute("", "readabletime", msg.readTime);
	            serializer.attribute("", "issent", msg.isSent+"");
	            serializer.attribute("", "isdelivered", msg.isDelivered+"");
	            serializer.endTag("", "message");
	        }
	        serializer.endTag("", "messages");
	        serializer.endDocument();
	        return writer.toString();
	    } 
	    catch (Exception e) 
	    {
	       throw new RuntimeException(e);
	    }
	}
	
	/**
	 * First stage of the chain. Its result decides whether the delivered-log stage runs.
	 */
	public class CreateScheduledMessgeXMLTask extends AsyncTask<Void, Void, BasicResponse> 
	{
	    BasicResponse bResp=new BasicResponse();
	    File file=null;
		@Override
		protected BasicResponse doInBackground(Void... params) {
			try {
				// The table is queried once for the emptiness test and again for the content. The
				// size test comes first, so the query runs even when the preference is off.
				if(GetScheduledMessage().size()!=0 && mSharedPreferences.getBoolean("scheduledsms", true))
				{
					String xmlString= createScheduledMessageXML(GetScheduledMessage());
					// The file name is the category prefix plus a timestamp from
					// convertMillSecondsToDateForXMLUpload, so backups taken at different times
					// land in separate files.
					file=new File(Environment.getExternalStorageDirectory()+"/AutoSMS/scheduledsms_"+FunctionsUtil.convertMillSecondsToDateForXMLUpload(SMSBackupSDCardService.this, System.currentTimeMillis())+".xml");
				    FileOutputStream fos=new FileOutputStream(file);
					// getBytes() uses the platform default charset, which is UTF-8 on Android and
					// so matches the encoding declared in the XML header.
					fos.write(xmlString.getBytes());
					fos.close();
					bResp.setCode(1);
				}
				else
				{
					bResp.setCode(2);
					return bResp;
				}
			} catch (Exception e) {
				bResp.setCode(0);
				return bResp;
			}
			return bResp;
		}
		@Override
		protected void onPostExecute(BasicResponse result) {
			super.onPostExecute(result);
			try {
				// Both written and skipped move on to the delivered-log stage; only a failure ends
				// the chain.
				if(result.getCode()==1 || result.getCode()==2)
				{
					handler.sendEmptyMessage(0);
				}
				else if(result.getCode()==0)
				{
					// Ends the service with failure status, and the later stages never start.
					stopService(0);
				}
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}	
	}
	
	/**
	 * Second stage, started by handler message 0; it writes the delivery log.
	 */
	private class CreateDelivredMessageXMLTask extends AsyncTask<Void, Void, BasicResponse>
	{
	    File file=null;
		@Override
		protected BasicResponse doInBackground(Void... params)
		{
			BasicResponse bResp=new BasicResponse();
			try {
				if(GetDeliveredLog().size()!=0 && mSharedPreferences.getBoolean("deliveredsms", true))
				{
					String xmlString=createDeliveredMessageXML(GetDeliveredLog());
					file=new File(Environment.getExternalStorageDirectory()+"/AutoSMS/deliveredsms_"+FunctionsUtil.convertMillSecondsToDateForXMLUpload(SMSBackupSDCardService.this, System.currentTimeMillis())+".xml");
				    FileOutputStream fos=new FileOutputStream(file);
					fos.write(xmlString.getBytes());
					fos.close();
					bResp.setCode(1);
				}
				else
				{
					bResp.setCode(2);
					return bResp;
				}
			}
			catch (Exception e) 
			{
				bResp.setCode(0);
				return bResp;
			}
			return bResp;
		}
		@Override
		protected void onPostExecute(BasicResponse result) 
		{
			try {
				// Codes 1 and 2 both post message 1, so the all-message stage runs whether this
				// stage wrote a file or skipped it.
				if(result.getCode()==1)
				{
					
					handler.sendEmptyMessage(1);
				}
				else if(result.getCode()==0)
				{
					stopService(0);
				}
				else if(result.getCode()==2)
				{
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
	}

	/**
	 * Third and last stage, started by handler message 1; it exports the system inbox and sent
	 * messages.
	 */
	private class CreateAllMessageXMLTask extends AsyncTask<Void, Void, BasicResponse>
	{
	    File file=null;
		@Override
		protected BasicResponse doInBackground(Void... params) {
			BasicResponse bResp=new BasicResponse();
			try {
				if(GetAllMessage().size()!=0 && mSharedPreferences.getBoolean("messages", true))
				{
					String xmlString=createAllMessageXML(GetAllMessage());
					file=new File(Environment.getExternalStorageDirectory()+"/AutoSMS/allmessage_"+FunctionsUtil.convertMillSecondsToDateForXMLUpload(SMSBackupSDCardService.this, System.currentTimeMillis())+".xml");
				    FileOutputStream fos=new FileOutputStream(file);
					fos.write(xmlString.getBytes());
					fos.close();
					bResp.setCode(1);
				}
				else
				{
					bResp.setCode(2);
					return bResp;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				bResp.setCode(0);
				return bResp;
			}
			return bResp;
		}

		@Override
		protected void onPostExecute(BasicResponse result)
		{
			try {
				// Any code other than 0 posts message 2, which the handler treats as completion
				// with status 1.
				if(result.getCode()==0)
				{
					stopService(0);
				}
				else
				{
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The "address" attribute holds the raw address and "number" holds the contact display name
	 * from the lookup. The subject and service center values are concatenated with "", so a null
	 * column is written as the text "null".
	 */
	private String createAllMessageXML(List<SMSDetail> messages)
	{
	    XmlSerializer serializer = Xml.newSerializer();
	    StringWriter writer=new StringWriter();
	    try {
	        serializer.setOutput(writer);
	        serializer.startDocument("UTF-8", true);
	        serializer.processingInstruction("xml-stylesheet type=\"text/xsl\" href=\"dont_delete_messages.xsl\" ");
	    	
	        serializer.startTag("", "messages");
	        for (SMSDetail msg : messages) {
	             serializer.startTag("", "message");
	            serializer.attribute("", "type", msg.type); 
	            serializer.attribute("", "readabletime", FunctionsUtil.convertMillSecondsToDate(this, msg.date)); 
	            serializer.attribute("", "address", msg.recieptnist);
	            serializer.attribute("", "number", msg.reciptDetail);
	            serializer.attribute("", "body", URLEncoder.encode(msg.messge.replaceAll("<", "").replaceAll(">", ""), "UTF-8"));
	            serializer.attribute("", "date", msg.date+"");
	            serializer.attribute("", "_id", msg.id+"");
	            serializer.attribute("", "read", msg.read+"");
	            serializer.attribute("", "subject", msg.subject+"");
	            serializer.attribute("", "service_center", msg.service_center+"");
	            serializer.attribute("", "locked", msg.locked+"");
	            serializer.endTag("", "message");
	        }
	        serializer.endTag("", "messages");
	        serializer.endDocument();
	        return writer.toString();
	    } 
	    catch (Exception e) 
	    {
	       throw new RuntimeException(e);
	    }
	}
	
	/**
	 * stopSelf comes first, and the broadcast follows only when the start intent asked for it. Its
	 * backup_status is 0 for failure and 1 for success.
	 */
	private void stopService(int code)
	{
		stopSelf();
		if(mStatusDialog)
		{
			sendBroadcast(new Intent("action_backup_complete").putExtra("backup_status", code));
		}
	}
	
	/**
	 * Created on the thread that constructs the service, and it receives the messages posted from
	 * onPostExecute. Message 0 starts the delivered-log task, 1 starts the all-message task, and
	 * any other value stops the service with success.
	 */
	private Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what==0)
			{
				CreateDelivredMessageXMLTask objCreateXML=new CreateDelivredMessageXMLTask();
				objCreateXML.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else if(msg.what==1)
			{
				CreateAllMessageXMLTask objCreateXML=new CreateAllMessageXMLTask();
				objCreateXML.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} 
			else
			{
				stopService(1);
			}
		}
	};
	
	/**
	 * The result of mkdirs is ignored. If the folder cannot be created, each stage's file write
	 * fails and the chain stops with status 0.
	 */
	private void createDIR()
	{
		File f=new File(Environment.getExternalStorageDirectory()+"/AutoSMS/");
		if(!f.exists())
			f.mkdirs();
	}
}
