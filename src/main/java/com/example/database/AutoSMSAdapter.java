/*
 * Stores and queries the data of an SMS scheduling app in one SQLite database. Its tables hold
 * scheduled messages and their per-message occurrence counters, a delivery log and templates.
 * Other tables hold account-to-group rows, auto-reply and auto-forward profiles, pending forwards,
 * and two lists of contact details. Callers construct the adapter, call open() to get the writable
 * database that every other method reads through the db field, and call close() at the end.
 * Scheduled messages carry an active state of 1 (scheduled), 2 (missed) or 0 (history) and a
 * log_id that links each row to its occurrencelog counter. The reschedule methods move a message
 * forward only while that counter still has sends remaining.
 */
package com.example.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weldenia.data.DeliveryLog;
import com.weldenia.data.ForwardDetail;
import com.weldenia.data.ReplyDetail;
import com.weldenia.data.SMSDetail;

public class AutoSMSAdapter {

	/**
	 * Android's CursorAdapter needs a column named _id; each table here uses it as its
	 * autoincrement row key, while the app-level key is log_id.
	 */
	public static final String KEY_ID = "_id";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_REPEAT = "repeatno";
	public static final String KEY_REPEATDAYS = "repeatdays";
	public static final String KEY_ACTIVE = "active";
	public static final String KEY_RECIEPNIST = "receipnist";
	public static final String KEY_SCHEDULE_TIME = "scheduletime";
	public static final String KEY_COMPOSE_TIME = "comosetime";
	/**
	 * Used as a column in singlesms and as the only data column of both live contact tables;
	 * updateMessageWhenPhoneRestart copies it into the delivery log's recipient column.
	 */
	public static final String KEY_RECIEPT_DETAIL = "recptdetail";
	public static final String KEY_TYPE = "type";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_BDAY = "bday";
	/**
	 * These four edit names are also written as literal strings in the create statement,
	 * insertEntry, getSMSDetail and updateMessage, so a rename has to change all of those places
	 * together.
	 */
	public static final String KEY_EDIT_RECEIPTBDAY = "editreceiptbday";
	public static final String KEY_EDIT_RECEIPTEMAIL = "editreceiptemail";
	public static final String KEY_EDIT_RECEIPTNAME = "editreceiptname";
	public static final String KEY_EDIT_RECEIPTNUMBER = "editreceiptnumber";
	/**
	 * Shared key between singlesms and occurrencelog; it is also the key that the profile and
	 * forward methods use for turn on, turn off, update and delete, not _id.
	 */
	public static final String KEY_LOG_ID = "log_id";
	public static final String KEY_ACCOUNT_ID = "accountid";
	public static final String KEY_ACCOUNT_NAME = "name";
	/**
	 * Same column name as KEY_RECIEPNIST, but it is used for the singlelog table rather than
	 * singlesms.
	 */
	public static final String KEY_DEL_RECIEPNIST = "receipnist";
	public static final String KEY_DEL_TIME = "time";
	public static final String KEY_DEL_ISSENT = "issent";
	public static final String KEY_DEL_ISDELIVERED = "isdelivered";
	public static final String KEY_TEXT = "text";
	/**
	 * occurrencelog keeps a total and a remaining count per log_id; checkIsSchdulebale allows a
	 * reschedule only while remaining is above zero and not above occurrence.
	 */
	public static final String KEY_OCU_OCCURRENCE = "occurrence";
	public static final String KEY_OCU_REMAINNING = "remainning";

	/**
	 * The reply and forward profile keys reuse the same column names, so the two profile tables
	 * have matching column names for their shared fields.
	 */
	public static final String KEY_REP_PNAME = "prof_name";
	public static final String KEY_REP_DURATION_TYPE = "duration_type";
	public static final String KEY_REP_REPEATDAYS = "repeat_days";
	public static final String KEY_REP_DURATION = "duration";
	public static final String KEY_REP_AFTER_HOURS = "after_hours";
	public static final String KEY_REP_START_DATE = "start_date";
	public static final String KEY_REP_END_DATE = "end_date";
	public static final String KEY_REP_TURNONTEXT = "turnon_text";
	public static final String KEY_REP_SPECIFIC_CONTACTS = "specific_contacts";
	public static final String KEY_REP_IS_MISCALL = "is_miscall";
	public static final String KEY_REP_ISSAVE = "is_save";
	public static final String KEY_REP_ISNOTIFICATION = "is_notification";
	public static final String KEY_REP_ISSMS = "issms";
	public static final String KEY_REP_MSG = "msg";
	public static final String KEY_REP_ISON = "ison";
	public static final String KEY_REP_ONTIME = "on_time";
	public static final String KEY_REP_FILTER_TYPE = "filter_type";

	public static final String KEY_FOWP_PNAME = "prof_name";
	public static final String KEY_FOWP_DURATION_TYPE = "duration_type";
	public static final String KEY_FOWP_REPEATDAYS = "repeat_days";
	public static final String KEY_FOWP_DURATION = "duration";
	public static final String KEY_FOWP_AFTER_HOURS = "after_hours";
	public static final String KEY_FOWP_START_DATE = "start_date";
	public static final String KEY_FOWP_END_DATE = "end_date";
	public static final String KEY_FOWP_TURNONTEXT = "turnon_text";
	public static final String KEY_FOWP_KEYWORD = "keyword";
	public static final String KEY_FOWP_ISSAVE = "is_save";
	public static final String KEY_FOWP_ISNOTIFICATION = "is_notification";
	public static final String KEY_FOWP_ISON = "ison";
	public static final String KEY_FOWP_ONTIME = "on_time";
	public static final String KEY_FOWP_RECIPIENTS = "recipients";
	public static final String KEY_FOWP_RECIPIENTS_DETAIL = "recipients_detail";
	public static final String KEY_FOWP_INCOMINGRECIPEINTS = "in_recipients";
	public static final String KEY_FOWP_INCOMINGRECIPEINTSDETAIL = "in_recipientsdetail";

	
	/**
	 * rstatus is 1 for a pending forward, as written by insertForward, and 0 after
	 * deactiveForward; getMinForwardTime only looks at rows with 1.
	 */
	public static final String KEY_FOW_STATUS = "rstatus";
	public static final String KEY_FOW_RECEIVED_TIME = "rtime";
	public static final String KEY_FOW_RECIPIENT = "recipient";
	public static final String KEY_FOW_MSG = "msg";

	private static final String DATABASE_NAME = "autosms.db";

	/**
	 * SQLiteOpenHelper compares this with the version stored on disk and runs DBHelper.onUpgrade
	 * when the stored one is lower.
	 */
	private static final int DATABASE_VERSION = 7;
	private static final String DATABASE_TABLE_SINGLE_SMS = "singlesms";
	private static final String DATABASE_TABLE_ACCOUNT_LOG = "accountlog";
	private static final String DATABASE_TABLE_FORWARD = "forward";
	private static final String DATABASE_TABLE_SINGLE_DELIEVERY_LOG = "singlelog";
	private static final String DATABASE_TABLE_AUTO_REPLY = "autoreply";
	private static final String DATABASE_TABLE_TEMPLATE_LOG = "templatelog";
	private static final String DATABASE_TABLE_OCCURRENCE_LOG = "occurrencelog";
	private static final String DATABASE_TABLE_AUTO_FORWARD = "autoforward";
	private static final String DATABASE_TABLE_LIVE_CONTACT = "livecontact";
	private static final String DATABASE_TABLE_LIVE_CONTACT1 = "livecontact1";
	
	private final Context context;

	private DBHelper dbHelper;
	/**
	 * Null until open() runs; every method other than the constructor and close() dereferences it.
	 */
	private SQLiteDatabase db;

	/**
	 * The two live contact tables share one schema, and resetLiveContact and resetLiveContact1 run
	 * these statements again after dropping their table.
	 */
	private static final String DATABASE_CREATE_TABLE_LIVE_CONTACT = "create table IF NOT EXISTS "
			+ DATABASE_TABLE_LIVE_CONTACT
			+ " ("
			+ KEY_ID
			+ " integer primary key autoincrement, "
			+ KEY_RECIEPT_DETAIL + " text" + ")";
	
	private static final String DATABASE_CREATE_TABLE_LIVE_CONTACT1 = "create table IF NOT EXISTS "
			+ DATABASE_TABLE_LIVE_CONTACT1
			+ " ("
			+ KEY_ID
			+ " integer primary key autoincrement, "
			+ KEY_RECIEPT_DETAIL + " text" + ")";
	
	/**
	 * The schedule time is declared text but holds a millisecond value; isTimeExists compares it
	 * as a quoted string, while other queries compare it with an unquoted number.
	 */
	private static final String DATABASE_CREATE_SINGLE_SMS = "create table IF NOT EXISTS " + DATABASE_TABLE_SINGLE_SMS
					+ " (" + KEY_ID + " integer primary key autoincrement, "
					+ KEY_LOG_ID + " integer, " + KEY_MESSAGE + " text, "
					+ KEY_REPEAT + " integer, " + KEY_ACTIVE + " integer, "
					+ KEY_RECIEPNIST + " text, " + KEY_SCHEDULE_TIME + " text, "
					+ KEY_COMPOSE_TIME + " text, " + KEY_TYPE + " text, "
					+ KEY_EMAIL + " text, " + KEY_BDAY + " text, " + KEY_RECIEPT_DETAIL + " text, "
					+ "editreceiptname" + " text, " 
					+ "editreceiptnumber" + " text, " 
					+ "editreceiptemail" + " text, " 
					+ KEY_REPEATDAYS + " text, " 
					+ "editreceiptbday" + " text" + ");";

	private static final String DATABASE_CREATE_ACCOUNT = "create table IF NOT EXISTS " + DATABASE_TABLE_ACCOUNT_LOG
					+ " ("
					+ KEY_ID
					+ " integer primary key autoincrement, "
					+ KEY_ACCOUNT_ID
					+ " integer, " + KEY_ACCOUNT_NAME + " text" + ");";
	
	private static final String DATABASE_CREATE_AUTOREPLY_TABLE = "create table IF NOT EXISTS " + DATABASE_TABLE_AUTO_REPLY
			+ " (" + KEY_ID + " integer primary key autoincrement, "
			+ KEY_LOG_ID + " integer, "
			+ KEY_REP_PNAME + " text, "
			+ KEY_REP_ISON + " integer, "
			+ KEY_REP_ISSMS + " integer,"
			+ KEY_REP_IS_MISCALL + " integer, "
			+ KEY_REP_ONTIME + " text, "
			+ KEY_REP_MSG + " text, "
			+ KEY_REP_DURATION_TYPE + " text, "
			+ KEY_REP_REPEATDAYS + " text, "
			+ KEY_REP_DURATION + " text, "
			+ KEY_REP_AFTER_HOURS + " integer, "
			+ KEY_REP_START_DATE + " text, "
			+ KEY_REP_END_DATE + " text, "
			+ KEY_REP_TURNONTEXT + " text, "
			+ KEY_REP_FILTER_TYPE + " integer, "
			+ KEY_REP_SPECIFIC_CONTACTS + " text, "
			+ KEY_REP_ISNOTIFICATION + " integer, "
			+ KEY_REP_ISSAVE + " integer " + ");";

	
	private static final String DATABASE_CREATE_FORWARD = "create table IF NOT EXISTS " + DATABASE_TABLE_FORWARD
			+ " (" + KEY_ID + " integer primary key autoincrement, "
			+ KEY_LOG_ID + " integer, "
			+ KEY_FOW_STATUS + " integer, "
			+ KEY_FOW_RECEIVED_TIME + " text, "
			+ KEY_FOW_RECIPIENT + " text, "
			+ KEY_FOW_MSG + " text "
			+ ");";
	
	private static final String DATABASE_CREATE_AUTOFORWARD_TABLE = "create table IF NOT EXISTS " + DATABASE_TABLE_AUTO_FORWARD
			+ " (" + KEY_ID + " integer primary key autoincrement, "
			+ KEY_LOG_ID + " integer, "
			+ KEY_FOWP_PNAME + " text, "
			+ KEY_FOWP_ISON + " integer, "
			+ KEY_FOWP_ONTIME + " text, "
			+ KEY_FOWP_KEYWORD + " text, "
			+ KEY_FOWP_DURATION_TYPE + " integer, "
			+ KEY_FOWP_REPEATDAYS + " text, "
			+ KEY_FOWP_DURATION + " text, "
			+ KEY_FOWP_AFTER_HOURS + " integer, "
			+ KEY_FOWP_START_DATE + " text, "
			+ KEY_FOWP_END_DATE + " text, "
			+ KEY_FOWP_TURNONTEXT + " text, "
			+ KEY_FOWP_INCOMINGRECIPEINTS + " text, "
			+ KEY_FOWP_INCOMINGRECIPEINTSDETAIL + " text, "
			+ KEY_FOWP_RECIPIENTS + " text, "
			+ KEY_FOWP_RECIPIENTS_DETAIL + " text, "
			+ KEY_FOWP_ISNOTIFICATION + " integer, "
			+ KEY_FOWP_ISSAVE + " integer " + ");";
	
	
	/**
	 * One row per logged send: the message, its recipients, the time and two integer flags for
	 * sent and delivered.
	 */
	private static final String DATABASE_CREATE_DELIVERY_LOG = "create table IF NOT EXISTS " + DATABASE_TABLE_SINGLE_DELIEVERY_LOG
			+ " (" + KEY_ID
			+ " integer primary key autoincrement, "
			+ KEY_LOG_ID
			+ " integer, " + KEY_MESSAGE + " text, " + KEY_DEL_RECIEPNIST + " text, "
					+ KEY_DEL_TIME + " text, " + KEY_DEL_ISSENT + " intger, " + KEY_DEL_ISDELIVERED
					+ " integer" + ");";
	
	
	/**
	 * One counter row per message log_id, created by insertOccurenceEntry and decremented by
	 * updateRemainningCount.
	 */
	private static final String DATABASE_CREATE_OCCURRENCE_LOG = "create table IF NOT EXISTS " + DATABASE_TABLE_OCCURRENCE_LOG
			+ " (" + KEY_ID
			+ " integer primary key autoincrement, "
			+ KEY_LOG_ID
			+ " integer, " + KEY_OCU_OCCURRENCE + " integer, " + KEY_OCU_REMAINNING + " integer" + ");";
	

	private static final String DATABASE_CREATE_TABLE_TEMPLATE = "create table IF NOT EXISTS " + DATABASE_TABLE_TEMPLATE_LOG
			+ " ("
			+ KEY_ID
			+ " integer primary key autoincrement, "
			+ KEY_TEXT
			+ " text"
			+ ")";
	
	/**
	 * Only builds the helper; no database is opened until open() calls getWritableDatabase.
	 */
	public AutoSMSAdapter(Context context) {
		this.context = context;

		dbHelper = new DBHelper(this.context, DATABASE_NAME, null,
				DATABASE_VERSION);

	}

	// ---opens the database---
	public AutoSMSAdapter open() throws SQLException {
		// The first call creates the file through DBHelper.onCreate, or runs onUpgrade when the
		// stored version is older than the current one.
		db = dbHelper.getWritableDatabase();
		return this;
		
	}

	// ---closes the database---
	public void close() {
		db.close();
		
	}

	/**
	 * The log_id comes from the caller and is not generated here; the return value is
	 * SQLiteDatabase.insert's row id, or -1 when the insert fails.
	 */
	public long insertEntry(SMSDetail objSMSDetail) {
		ContentValues contentValues = new ContentValues();

		try {

			contentValues.put(KEY_LOG_ID, objSMSDetail.logid);
			contentValues.put(KEY_MESSAGE, objSMSDetail.messge);
			contentValues.put(KEY_REPEAT, objSMSDetail.repeat);
			contentValues.put(KEY_ACTIVE, objSMSDetail.active);
			contentValues.put(KEY_REPEATDAYS,objSMSDetail.repeatDays);
			contentValues.put(KEY_RECIEPNIST, objSMSDetail.recieptnist);
			
			// shift by a few ms so two active messages never share a schedule time
			boolean exists = isTimeExists(objSMSDetail.date);
			// isTimeExists only counts rows with active 1, so a missed or finished message at the
			// same time does not cause a shift.
			if(!exists)
			{
				contentValues.put(KEY_SCHEDULE_TIME, objSMSDetail.date);
			}
			else
			{
				contentValues.put(KEY_SCHEDULE_TIME, objSMSDetail.date + 12);
			}
			
			contentValues.put(KEY_COMPOSE_TIME, objSMSDetail.composeTime);
			contentValues.put(KEY_RECIEPT_DETAIL, objSMSDetail.reciptDetail);
			contentValues.put(KEY_TYPE, objSMSDetail.type);
			contentValues.put(KEY_EMAIL, objSMSDetail.email);
			contentValues.put(KEY_BDAY, objSMSDetail.bday);
			
			contentValues.put("editreceiptbday", objSMSDetail.editbday);
			contentValues.put("editreceiptemail", objSMSDetail.editemail);
			contentValues.put("editreceiptname", objSMSDetail.editname);
			contentValues.put("editreceiptnumber", objSMSDetail.editnumber);
		
		} catch (Exception e) {
			e.printStackTrace();
		}

		// An exception while filling the values is only printed, and the insert still runs with
		// whatever columns were already put.
		return db.insert(DATABASE_TABLE_SINGLE_SMS, null, contentValues);
	}

	public void turnOffForwardProfile(int id) {

		// Matches on log_id, the id stored by insertForwardProfile, not on the row's _id.
		String query = "update " + DATABASE_TABLE_AUTO_FORWARD + " set " + KEY_FOWP_ISON + "=0 where " + KEY_LOG_ID + "=" + id;
		db.execSQL(query);
	}

	public void turnOnForwardProfile(int id) {

		// Writes the current millis as a quoted string into on_time; getLatestForwardActiveProfile
		// later finds the row by that exact value.
		String query = "update " + DATABASE_TABLE_AUTO_FORWARD + " set " + KEY_FOWP_ISON + "=1 , "
				+ KEY_FOWP_ONTIME + "='" + System.currentTimeMillis() + "' where " + KEY_LOG_ID + "=" + id;
		db.execSQL(query);
	} 
	
	
	public void turnOffProfile(int id) {

		String query = "update " + DATABASE_TABLE_AUTO_REPLY + " set " + KEY_REP_ISON + "=0 where " + KEY_LOG_ID + "=" + id;
		db.execSQL(query);
	}

	/**
	 * Same as turnOnForwardProfile but for the auto-reply table; getLatestActiveProfile reads back
	 * the on_time written here.
	 */
	public void turnOnProfile(int id) {

		String query = "update " + DATABASE_TABLE_AUTO_REPLY + " set " + KEY_REP_ISON + "=1 , "
				+ KEY_REP_ONTIME + "='" + System.currentTimeMillis() + "' where " + KEY_LOG_ID + "=" + id;
		db.execSQL(query);
	}

	public long insertReplyProfile(ReplyDetail objReply) {
		ContentValues contentValues = new ContentValues();

		try {

			// The log_id is read as max+1 before the insert; for example, with existing ids 1 to 4
			// the new profile gets 5.
			contentValues.put(KEY_LOG_ID, getSingleReplyMaxId());
			contentValues.put(KEY_REP_DURATION, objReply.duration);
			contentValues.put(KEY_REP_END_DATE, objReply.enddate);
			contentValues.put(KEY_REP_MSG, objReply.messge);
			// A placeholder until turnOnProfile stores a time, so a profile that was never turned
			// on matches no time lookup.
			contentValues.put(KEY_REP_ONTIME, "-");
			contentValues.put(KEY_REP_PNAME, objReply.pname);
			contentValues.put(KEY_REP_REPEATDAYS, objReply.repeatdays);
			contentValues.put(KEY_REP_START_DATE, objReply.startdate);
			contentValues.put(KEY_REP_TURNONTEXT, objReply.turnontext);
			contentValues.put(KEY_REP_AFTER_HOURS, objReply.afterHours);
			contentValues.put(KEY_REP_DURATION_TYPE, objReply.duarationType);
			contentValues.put(KEY_REP_IS_MISCALL, objReply.isMSCall);
			// New profiles always start switched off; only turnOnProfile sets ison to 1.
			contentValues.put(KEY_REP_ISON, 0);
			contentValues.put(KEY_REP_ISSMS, objReply.isSMS);
			contentValues.put(KEY_REP_ISSAVE, objReply.isSave);
			contentValues.put(KEY_REP_ISNOTIFICATION, objReply.isNotification);
			contentValues.put(KEY_REP_SPECIFIC_CONTACTS, objReply.specificContact);
			contentValues.put(KEY_REP_FILTER_TYPE, objReply.filterType);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return db.insert(DATABASE_TABLE_AUTO_REPLY, null, contentValues);
	}

	public long insertForwardProfile(ForwardDetail objForward) {
		ContentValues contentValues = new ContentValues();

		try {

			// getMaxId on the forward profile table gives max(log_id)+1, the same scheme
			// insertReplyProfile uses.
			contentValues.put(KEY_LOG_ID, getMaxId(DATABASE_TABLE_AUTO_FORWARD));
			contentValues.put(KEY_FOWP_DURATION, objForward.duration);
			contentValues.put(KEY_FOWP_END_DATE, objForward.enddate);
			contentValues.put(KEY_FOWP_KEYWORD, objForward.keyword);
			contentValues.put(KEY_FOWP_ONTIME, "-");
			contentValues.put(KEY_FOWP_PNAME, objForward.pname);
			contentValues.put(KEY_FOWP_REPEATDAYS, objForward.repeatdays);
			contentValues.put(KEY_FOWP_START_DATE, objForward.startdate);
			contentValues.put(KEY_FOWP_TURNONTEXT, objForward.turnontext);
			contentValues.put(KEY_FOWP_AFTER_HOURS, objForward.afterHours);
			contentValues.put(KEY_FOWP_DURATION_TYPE, objForward.duarationType);
			contentValues.put(KEY_FOWP_ISON, 0);
			contentValues.put(KEY_FOWP_ISSAVE, objForward.isSave);
			contentValues.put(KEY_FOWP_ISNOTIFICATION, objForward.isNotification);
			contentValues.put(KEY_FOWP_RECIPIENTS, objForward.recipient);
			contentValues.put(KEY_FOWP_RECIPIENTS_DETAIL, objForward.recipientsDetail);
			contentValues.put(KEY_FOWP_INCOMINGRECIPEINTS, objForward.inrecipient);
			contentValues.put(KEY_FOWP_INCOMINGRECIPEINTSDETAIL, objForward.inrecipientsDetail);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return db.insert(DATABASE_TABLE_AUTO_FORWARD, null, contentValues);
	}
	
	/**
	 * Returns the generated log_id and not the row id, so callers can pass it to deactiveForward
	 * later; a new row starts with status 1 (pending).
	 */
	public int insertForward(long time, String recipients, String msg)
	{
		ContentValues contentValues = new ContentValues();

		int logid = 0;
		try {
			
			logid = getMaxId(DATABASE_TABLE_FORWARD);
			contentValues.put(KEY_LOG_ID, logid);
			contentValues.put(KEY_FOW_STATUS, 1);
			contentValues.put(KEY_FOW_RECEIVED_TIME, time);
			contentValues.put(KEY_FOW_RECIPIENT, recipients);
			contentValues.put(KEY_FOW_MSG, msg);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		// The insert's result is discarded, so a failed insert still returns the log_id that was
		// computed for it.
		db.insert(DATABASE_TABLE_FORWARD, null, contentValues);
		
		return logid;
	}

	/**
	 * Exact match on the stored text; the cursor only serves to count rows.
	 */
	public boolean isLiveContactExists(String recipients) {

		String where = KEY_RECIEPT_DETAIL + "=?";
		Cursor c = db.query(DATABASE_TABLE_LIVE_CONTACT, null, where, new String[] { String.valueOf(recipients) }, null, null, null);

		return c != null && c.getCount() > 0;
	}

	public boolean isLiveContact1Exists(String recipients) {

		String where = KEY_RECIEPT_DETAIL + "=?";
		Cursor c = db.query(DATABASE_TABLE_LIVE_CONTACT1, null, where, new String[] { String.valueOf(recipients) }, null, null, null);

		return c != null && c.getCount() > 0;
	}
	public long insertLiveContact(String recipients) {

		ContentValues contentValues = new ContentValues();
		try {
			// A duplicate returns 0; autoincrement row ids start at 1 and a failed insert gives
			// -1, so 0 marks the duplicate case alone.
			if (isLiveContactExists(recipients)) {
				return 0;
			}

			contentValues.put(KEY_RECIEPT_DETAIL, recipients);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return db.insert(DATABASE_TABLE_LIVE_CONTACT, null, contentValues);
	}

	public int getLiveContantCount() {
		int count = 0;
		// count(*) always yields one row, so moveToFirst succeeds and an empty table gives 0.
		Cursor c1 = db.rawQuery("select count(*) from " + DATABASE_TABLE_LIVE_CONTACT, null);
		if (c1.moveToFirst()) {
			count = c1.getInt(0);
		}
		return count;
	}

	/**
	 * synchronized locks this adapter instance, but the methods without that keyword do not take
	 * the lock; the caller owns the returned cursor and has to close it.
	 */
	public synchronized Cursor getLiveContact() {

		Cursor c = db.rawQuery("select * from " + DATABASE_TABLE_LIVE_CONTACT, null);

		return c;
	}
	
	
	public void resetLiveContact() {
		// Dropping and recreating the table empties it in one step rather than deleting row by
		// row.
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_LIVE_CONTACT);
		db.execSQL(DATABASE_CREATE_TABLE_LIVE_CONTACT);
	}
	
	public void deleteLiveContact(String number)
	{
		// Removes every row whose text equals the argument, not only the first one.
		db.delete(DATABASE_TABLE_LIVE_CONTACT, KEY_RECIEPT_DETAIL + "=?", new String[] { number });
	}
	
	
	
	/**
	 * Same steps as insertLiveContact, applied to the second live contact table.
	 */
	public long insertLiveContact1(String recipients) {

		ContentValues contentValues = new ContentValues();
		try {
			if (isLiveContact1Exists(recipients)) {
				return 0;
			}

			contentValues.put(KEY_RECIEPT_DETAIL, recipients);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return db.insert(DATABASE_TABLE_LIVE_CONTACT1, null, contentValues);
	}

	public int getLiveContantCount1() {
		int count = 0;
		Cursor c1 = db.rawQuery("select count(*) from " + DATABASE_TABLE_LIVE_CONTACT1, null);
		if (c1.moveToFirst()) {
			count = c1.getInt(0);
		}
		return count;
	}

	public synchronized Cursor getLiveContact1() {

		Cursor c = db.rawQuery("select * from " + DATABASE_TABLE_LIVE_CONTACT1, null);

		return c;
	}
	
	
	/**
	 * Same drop-and-create reset as resetLiveContact, for the second table.
	 */
	public void resetLiveContact1() {
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_LIVE_CONTACT1);
		db.execSQL(DATABASE_CREATE_TABLE_LIVE_CONTACT1);
	}
	
	public void deleteLiveContact1(String number)
	{
		db.delete(DATABASE_TABLE_LIVE_CONTACT1, KEY_RECIEPT_DETAIL + "=?", new String[] { number });
	}
	
	
	public void deactiveForward(int id) {
		// Sets status 0, which takes the forward out of getMinForwardTime's minimum.
		String query = "update " + DATABASE_TABLE_FORWARD + " set " + KEY_FOW_STATUS + "=0 where " + KEY_LOG_ID + "=" + id;
		db.execSQL(query);
	}
	
	public synchronized Cursor getForwardMsgByTime(long time)
	{
		// The time is quoted, so it matches the text form of the millis stored by insertForward.
		String SQL_STATEMENT = "select * from " + DATABASE_TABLE_FORWARD + " where " + KEY_FOW_RECEIVED_TIME + "='" + time + "'";
		Cursor c1 = db.rawQuery(SQL_STATEMENT, null);
		return c1;
	}
	
	/**
	 * Leaves log_id, ison and on_time out of the values, so an edit keeps the profile's on/off
	 * state; returns the number of rows updated.
	 */
	public long updateReplyProfile(ReplyDetail objReply) {
		ContentValues contentValues = new ContentValues();

		try {

			contentValues.put(KEY_REP_DURATION, objReply.duration);
			contentValues.put(KEY_REP_END_DATE, objReply.enddate);
			contentValues.put(KEY_REP_MSG, objReply.messge);
			contentValues.put(KEY_REP_PNAME, objReply.pname);
			contentValues.put(KEY_REP_REPEATDAYS, objReply.repeatdays);
			contentValues.put(KEY_REP_START_DATE, objReply.startdate);
			contentValues.put(KEY_REP_TURNONTEXT, objReply.turnontext);
			contentValues.put(KEY_REP_AFTER_HOURS, objReply.afterHours);
			contentValues.put(KEY_REP_DURATION_TYPE, objReply.duarationType);
			contentValues.put(KEY_REP_IS_MISCALL, objReply.isMSCall);
			contentValues.put(KEY_REP_ISSMS, objReply.isSMS);
			contentValues.put(KEY_REP_ISSAVE, objReply.isSave);
			contentValues.put(KEY_REP_ISNOTIFICATION, objReply.isNotification);
			contentValues.put(KEY_REP_SPECIFIC_CONTACTS, objReply.specificContact);
			contentValues.put(KEY_REP_FILTER_TYPE, objReply.filterType);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return db.update(DATABASE_TABLE_AUTO_REPLY, contentValues, KEY_LOG_ID + "=?", new String[] { "" + objReply.logid });
	}

	
	/**
	 * Like updateReplyProfile, it leaves ison and on_time untouched and matches on the profile's
	 * log_id.
	 */
	public long updateForwardProfile(ForwardDetail objForward) {
		ContentValues contentValues = new ContentValues();

		try {

			contentValues.put(KEY_FOWP_DURATION, objForward.duration);
			contentValues.put(KEY_FOWP_END_DATE, objForward.enddate);
			contentValues.put(KEY_FOWP_KEYWORD, objForward.keyword);
			contentValues.put(KEY_FOWP_PNAME, objForward.pname);
			contentValues.put(KEY_FOWP_REPEATDAYS, objForward.repeatdays);
			contentValues.put(KEY_FOWP_START_DATE, objForward.startdate);
			contentValues.put(KEY_FOWP_TURNONTEXT, objForward.turnontext);
			contentValues.put(KEY_FOWP_AFTER_HOURS, objForward.afterHours);
			contentValues.put(KEY_FOWP_DURATION_TYPE, objForward.duarationType);
			contentValues.put(KEY_FOWP_ISSAVE, objForward.isSave);
			contentValues.put(KEY_FOWP_ISNOTIFICATION, objForward.isNotification);
			contentValues.put(KEY_FOWP_RECIPIENTS, objForward.recipient);
			contentValues.put(KEY_FOWP_RECIPIENTS_DETAIL, objForward.recipientsDetail);
			contentValues.put(KEY_FOWP_INCOMINGRECIPEINTS, objForward.inrecipient);
			contentValues.put(KEY_FOWP_INCOMINGRECIPEINTSDETAIL, objForward.inrecipientsDetail);

			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return db.update(DATABASE_TABLE_AUTO_FORWARD, contentValues, KEY_LOG_ID + "=?", new String[] { ""
				+ objForward.logid });
	}

	
	/**
	 * Returns 0 when the same text is already stored, otherwise the new row id, or -1 if the
	 * insert fails.
	 */
	public long insertTemplateEntry(String name) {
		ContentValues contentValues = new ContentValues();

		try {
			contentValues.put(KEY_TEXT, name);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!isQuickTextExists(name)) {
			return db.insert(DATABASE_TABLE_TEMPLATE_LOG, null, contentValues);
		} else {
			return 0;
		}
	}

	/**
	 * The update is skipped when the new text exists in any row, the edited row included; saving
	 * unchanged text returns 0 and writes nothing.
	 */
	public long updateTemplateEntry(String name, int id) {
		ContentValues contentValues = new ContentValues();

		try {

			contentValues.put(KEY_TEXT, name);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!isQuickTextExists(name)) {
			return db.update(DATABASE_TABLE_TEMPLATE_LOG, contentValues, KEY_ID + "=?", new String[] { String.valueOf(id) });
		} else {
			return 0;
		}
	}

	/**
	 * Finds the reply profile whose on_time equals the given millis, the value turnOnProfile
	 * wrote.
	 */
	public synchronized Cursor getLatestActiveProfile(long latestTime) {

		Cursor c = null;
		String SQL_STATEMENT = "select * from " + DATABASE_TABLE_AUTO_REPLY + " where " + KEY_REP_ONTIME
				+ "='" + latestTime + "'";
		c = db.rawQuery(SQL_STATEMENT, null);

		return c;
	}
	
		/**
		 * The forward-profile counterpart of getLatestActiveProfile, matched on the on_time
		 * written by turnOnForwardProfile.
		 */
		public synchronized Cursor getLatestForwardActiveProfile(long latestTime) {

			Cursor c = null;
			String SQL_STATEMENT = "select * from " + DATABASE_TABLE_AUTO_FORWARD + " where " + KEY_FOWP_ONTIME
					+ "='" + latestTime + "'";
			c = db.rawQuery(SQL_STATEMENT, null);

			return c;
		}

	/**
	 * The parameter is the template text, compared with the text column through a bound argument.
	 */
	public boolean isQuickTextExists(String id) {
		boolean result = false;
		try {
			String SQL_STATEMENT = "SELECT * FROM " + DATABASE_TABLE_TEMPLATE_LOG + " where "
					+ KEY_TEXT + "=?";
			Cursor dataCount = db.rawQuery(SQL_STATEMENT, new String[] { String.valueOf(id) });

			if (dataCount.moveToFirst()) {
				dataCount.close();
				result = true;
			} else {
				dataCount.close();
				result = false;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Deletes by log_id; the profile's row id is not used.
	 */
	public void deleteProfile(int logid) {
		String query = "delete from " + DATABASE_TABLE_AUTO_REPLY + " where " + KEY_LOG_ID + "=" + logid;
		db.execSQL(query);
	}

	public void deleteForwardProfile(int logid) {
		String query = "delete from " + DATABASE_TABLE_AUTO_FORWARD + " where " + KEY_LOG_ID + "=" + logid;
		db.execSQL(query);
	}
	
	
	/**
	 * True only when an active (1) message has exactly this schedule time; insertEntry,
	 * updateMessage and rescheduleMessage use it to shift a clashing time.
	 */
	public boolean isTimeExists(long schduletime) {
		boolean result = false;
		try {
			String SQL_STATEMENT = "SELECT * FROM " + DATABASE_TABLE_SINGLE_SMS + " where " + KEY_SCHEDULE_TIME
					+ "='" + schduletime + "' and " + KEY_ACTIVE + "=1";
			Cursor dataCount = db.rawQuery(SQL_STATEMENT, null);

			if (dataCount.moveToFirst()) {
				dataCount.close();
				result = true;
			} else {
				dataCount.close();
				result = false;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * True when occurrencelog already has a counter row for this log_id; insertOccurenceEntry uses
	 * it to choose between insert and update.
	 */
	public boolean isFrequencyExists(int logid) {
		boolean result = false;
		try {
			String SQL_STATEMENT = "SELECT * FROM " + DATABASE_TABLE_OCCURRENCE_LOG + " where " + KEY_LOG_ID
					+ "=" + logid;
			Cursor dataCount = db.rawQuery(SQL_STATEMENT, null);

			if (dataCount.moveToFirst()) {
				dataCount.close();
				result = true;
			} else {
				dataCount.close();
				result = false;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Checks singlesms by log_id, whatever the message's active state is.
	 */
	public boolean isMessageExists(int id) {
		boolean result = false;
		try {
			String SQL_STATEMENT = "SELECT * FROM " + DATABASE_TABLE_SINGLE_SMS + " where "
					+ KEY_LOG_ID + "=" + id;
			Cursor dataCount = db.rawQuery(SQL_STATEMENT, null);

			if (dataCount.moveToFirst()) {
				dataCount.close();
				result = true;
			} else {
				dataCount.close();
				result = false;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The recipients and time are stored as given; checkIsDelivredRestore later matches on time,
	 * message and recipients to find duplicates.
	 */
	public long insertDelivery(DeliveryLog objDelivery) {
		ContentValues contentValues = new ContentValues();

		try {

			contentValues.put(KEY_LOG_ID, objDelivery.logid);
			contentValues.put(KEY_MESSAGE, objDelivery.messge);
			contentValues.put(KEY_DEL_RECIEPNIST, objDelivery.recipients);
			contentValues.put(KEY_DEL_TIME, objDelivery.time);
			contentValues.put(KEY_DEL_ISSENT, objDelivery.isSent);
			contentValues.put(KEY_DEL_ISDELIVERED, objDelivery.isDelivered);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return db.insert(DATABASE_TABLE_SINGLE_DELIEVERY_LOG, null, contentValues);
	}

	public long insertAccountEntry(int accId, String name) {
		ContentValues contentValues = new ContentValues();

		try {
			
			contentValues.put(KEY_ACCOUNT_ID, accId);
			contentValues.put(KEY_ACCOUNT_NAME, name);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return db.insert(DATABASE_TABLE_ACCOUNT_LOG, null, contentValues);
	}

	/**
	 * Empties the account table and reports true only when at least one row was deleted.
	 */
	public boolean removeAllAccountEntries() {
		boolean result = false;
		try {
			if (db.delete(DATABASE_TABLE_ACCOUNT_LOG, null, null) > 0) {
				result = true;
			} else {
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Clears the delivery log; an empty log returns false, the same as a failure.
	 */
	public boolean removeAllLogEntries() {
		boolean result = false;
		try {
			if (db.delete(DATABASE_TABLE_SINGLE_DELIEVERY_LOG, null, null) > 0) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	public boolean removeAllSMSHistoryEntries() {
		boolean result = false;
		try {
			String[] args = { "0" };
			// The occurrence rows have to go first: deleteOccuranceEntryByMSGType finds them
			// through a subquery on singlesms rows with active 0, which the next line deletes.
			deleteOccuranceEntryByMSGType(0);
			if (db.delete(DATABASE_TABLE_SINGLE_SMS, KEY_ACTIVE + "=?", args) > 0) {
				result = true;
			} else {
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/** The missed messages (active 2), with their occurrence rows. */
	public void removeAllMissedSMS() {
		// Same order as removeAllSMSHistoryEntries: the occurrence subquery needs the active 2
		// rows to still exist.
		deleteOccuranceEntryByMSGType(2);
		db.delete(DATABASE_TABLE_SINGLE_SMS, KEY_ACTIVE + "=?", new String[] { "2" });
	}

	public boolean removeAllScheduledSMS() {
		boolean result = false;
		try {
			String[] args = { "1" };
			// Occurrence rows for active 1 messages are removed before the messages for the same
			// subquery reason.
			deleteOccuranceEntryByMSGType(1);
			if (db.delete(DATABASE_TABLE_SINGLE_SMS, KEY_ACTIVE + "=?", args) > 0) {
				result = true;
			} else {
				result = false;
			}
			
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * max() over an empty table yields NULL, which Cursor.getInt reads as 0, so the first id is 1;
	 * otherwise the result is the largest log_id plus 1.
	 */
	public int getSingleSMSMaxId() {
		int intReturn = 1;

		try {
			String SQL = "select max(" + KEY_LOG_ID + ") from " + DATABASE_TABLE_SINGLE_SMS;
			
			Cursor c = db.rawQuery(SQL, null);
			if (c != null && c.moveToFirst()) {
				intReturn = c.getInt(0) + 1;
				c.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return intReturn;
	}
	
	public int getSingleReplyMaxId() {
		int intReturn = 1;

		try {
			String SQL = "select max(" + KEY_LOG_ID + ") from " + DATABASE_TABLE_AUTO_REPLY;
			
			Cursor c = db.rawQuery(SQL, null);
			if (c != null && c.moveToFirst()) {
				intReturn = c.getInt(0) + 1;
				c.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return intReturn;
	}
	
	/**
	 * The table name is joined into the SQL text, so it has to name one of this adapter's tables
	 * that has a log_id column; the result is max plus 1 as in getSingleSMSMaxId.
	 */
	public int getMaxId(String tablename) {
		int intReturn = 1;

		try {
			String SQL = "select max(" + KEY_LOG_ID + ") from " + tablename;
			
			Cursor c = db.rawQuery(SQL, null);
			if (c != null && c.moveToFirst()) {
				intReturn = c.getInt(0) + 1;
				c.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return intReturn;
	}

	/**
	 * With no counter row for this id, the returned SMSDetail keeps whatever values a new
	 * SMSDetail starts with for occurance and remaining.
	 */
	public SMSDetail getOccurecneRemaning(int schduleId) {

		SMSDetail objSMS = new SMSDetail();

		try {
			String SQL = "select " + KEY_OCU_OCCURRENCE + "," + KEY_OCU_REMAINNING + " from " +
					DATABASE_TABLE_OCCURRENCE_LOG + " where " + KEY_LOG_ID + "=" + schduleId;

			objSMS = new SMSDetail();
			Cursor c = db.rawQuery(SQL, null);
			if (c != null && c.moveToFirst()) {
				objSMS.occurance = c.getInt(0);
				objSMS.remaining = c.getInt(1);
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return objSMS;
	}

	public int getOccurrenceMaxId() {
		int intReturn = 1;

		try {
			String SQL = "select max(" + KEY_LOG_ID + ") from " + DATABASE_TABLE_OCCURRENCE_LOG;
			
			Cursor c = db.rawQuery(SQL, null);
			if (c != null && c.moveToFirst()) {
				intReturn = c.getInt(0) + 1;
				c.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return intReturn;
	}

	/**
	 * Earliest received time among pending forwards; with none pending MIN is NULL and getLong
	 * reads it as 0, so 0 means there is nothing pending.
	 */
	public long getMinForwardTime() {
		long nextTimer = 0;

		try {
			String select = "SELECT MIN(" + KEY_FOW_RECEIVED_TIME + ")"
					+ " FROM " + DATABASE_TABLE_FORWARD + " where " + KEY_FOW_STATUS + "=1";
			Cursor dataCount = db.rawQuery(select, null);

			if (dataCount.moveToFirst()) {
				nextTimer = dataCount.getLong(0);
				dataCount.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			}

		return nextTimer;
	}

	/**
	 * Earliest time among scheduled (active 1) messages, past ones included; 0 when there are
	 * none.
	 */
	public long getMinScheduleTime() {
		long nextTimer = 0;

		try {
			String select = "SELECT MIN(" + KEY_SCHEDULE_TIME + ")"
					+ " FROM " + DATABASE_TABLE_SINGLE_SMS + " where " + KEY_ACTIVE + "=1";
			Cursor dataCount = db.rawQuery(select, null);

			if (dataCount.moveToFirst()) {
				nextTimer = dataCount.getLong(0);
				dataCount.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return nextTimer;
	}

	/**
	 * Unlike getMinScheduleTime, it only considers times after the current clock, and it also
	 * returns 0 when none are found.
	 */
	public long getMinScheduleTimeWhenPhoneRestart() {
		long nextTimer = 0;

		try {
			String SQL_STAT = "SELECT MIN(" + KEY_SCHEDULE_TIME + ")" + " FROM "
					+ DATABASE_TABLE_SINGLE_SMS
					+ " where " + KEY_ACTIVE + "=1 and " + KEY_SCHEDULE_TIME + " > " + System.currentTimeMillis();
			Cursor dataCount = db.rawQuery(SQL_STAT, null);

			if (dataCount.moveToFirst()) {
				nextTimer = dataCount.getLong(0);
				dataCount.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return nextTimer;
	}

	/**
	 * Returns null when no row has this log_id; fields not read here, such as log id, compose
	 * time, active and recipient detail, keep a new SMSDetail's values.
	 */
	public SMSDetail getSMSDetail(int logId) {

		SMSDetail objSMS = null;
		try {
			String SQL_STATEMENT = "SELECT * FROM " + DATABASE_TABLE_SINGLE_SMS + " where " + KEY_LOG_ID + "="
					+ logId;
			Cursor c1 = db.rawQuery(SQL_STATEMENT, null);
			if (c1.moveToFirst()) {
				objSMS = new SMSDetail();
				objSMS.bday = c1.getString(c1.getColumnIndex(KEY_BDAY));
				objSMS.repeatDays = c1.getString(c1.getColumnIndex(KEY_REPEATDAYS));
				objSMS.repeat = c1.getInt(c1.getColumnIndex(KEY_REPEAT));
				objSMS.email = c1.getString(c1.getColumnIndex(KEY_EMAIL));
				objSMS.messge = c1.getString(c1.getColumnIndex(KEY_MESSAGE));
				objSMS.date = c1.getLong(c1.getColumnIndex(KEY_SCHEDULE_TIME));
				objSMS.recieptnist = c1.getString(c1.getColumnIndex(KEY_RECIEPNIST));
				objSMS.type = c1.getString(c1.getColumnIndex(KEY_TYPE));
				
				objSMS.editbday= c1.getString(c1.getColumnIndex("editreceiptbday"));
				objSMS.editemail = c1.getString(c1.getColumnIndex("editreceiptemail"));
				objSMS.editname = c1.getString(c1.getColumnIndex("editreceiptname"));
				objSMS.editnumber = c1.getString(c1.getColumnIndex("editreceiptnumber"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return objSMS;
	}

	public synchronized Cursor getAllSMSEntryByType(int active) {

		Cursor c = null;

		try {

			String SQL_STATEMENT = "";

			// 1 selects the scheduled list ordered by time; any other value selects history and
			// missed rows (active 0 or 2) together.
			if (active == 1) {
				SQL_STATEMENT = "SELECT " + KEY_LOG_ID + "," + KEY_REPEAT + "," + KEY_SCHEDULE_TIME + ","
						+ KEY_RECIEPT_DETAIL + ","
						+ KEY_ACTIVE + "," + KEY_MESSAGE  + ","
						+ KEY_REPEATDAYS
						+ " FROM " + DATABASE_TABLE_SINGLE_SMS
						+ " where " + KEY_ACTIVE + "=" + active + " order by " + KEY_SCHEDULE_TIME;
			} else {
				SQL_STATEMENT = "SELECT " + KEY_LOG_ID + "," + KEY_REPEAT + "," + KEY_SCHEDULE_TIME + ","
						+ KEY_RECIEPT_DETAIL + "," + KEY_ACTIVE + "," + KEY_MESSAGE + "," 
						+ KEY_REPEATDAYS
						+ " FROM " + DATABASE_TABLE_SINGLE_SMS + " where "
						+ KEY_ACTIVE + "=0 or " + KEY_ACTIVE + "=2" + " order by " + KEY_SCHEDULE_TIME;
			}

			c = db.rawQuery(SQL_STATEMENT, null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;

	}

	/**
	 * All auto-reply profiles currently switched on; more than one row can come back.
	 */
	public synchronized Cursor getActiveProfile() {

		Cursor c = null;
		try {
			String SQL_STATEMENT = "SELECT * FROM " + DATABASE_TABLE_AUTO_REPLY
					+ " where " + KEY_REP_ISON + "=1";

			c = db.rawQuery(SQL_STATEMENT, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}
	
		/**
		 * Both arguments are wrapped in % for LIKE, so a profile matches when its
		 * incoming-recipients text contains the number or its detail text contains the name.
		 */
		public synchronized Cursor getActiveForwardProfileForService(String name, String number) {

			Cursor c = null;
			try {
				String SQL_STATEMENT = "SELECT * FROM " + DATABASE_TABLE_AUTO_FORWARD + " where " + KEY_FOWP_ISON + "=1" 
									   + " and ( " + KEY_FOWP_INCOMINGRECIPEINTS + " like ? "
									   + "or " + KEY_FOWP_INCOMINGRECIPEINTSDETAIL + " like ? )";

				c = db.rawQuery(SQL_STATEMENT, new String[] { "%" + number + "%", "%" + name + "%" });
			} catch (Exception e) {
				e.printStackTrace();
			}
			return c;
		}
		
		public synchronized Cursor getActiveForwardProfile() {

			Cursor c = null;
			try {
				String SQL_STATEMENT = "SELECT * FROM " + DATABASE_TABLE_AUTO_FORWARD + " where " + KEY_FOWP_ISON + "=1";

				c = db.rawQuery(SQL_STATEMENT, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return c;
		}
	public synchronized Cursor getAllAutoReplyProfile() {

		Cursor c = null;
		try {
			String SQL_STATEMENT = "SELECT * FROM " + DATABASE_TABLE_AUTO_REPLY;

			c = db.rawQuery(SQL_STATEMENT, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}
	
		public synchronized Cursor getAllAutoForwardProfile() {

			Cursor c = null;
			try {
				String SQL_STATEMENT = "SELECT * FROM " + DATABASE_TABLE_AUTO_FORWARD;

				c = db.rawQuery(SQL_STATEMENT, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return c;
		}
		
	/**
	 * Returns every column of the scheduled (active 1) messages, ordered by schedule time.
	 */
	public synchronized Cursor getAllSchedueledSMS() {

		Cursor c = null;
		try {
			String SQL_STATEMENT = "SELECT * FROM " + DATABASE_TABLE_SINGLE_SMS
									+ " where " + KEY_ACTIVE + "=1 order by " + KEY_SCHEDULE_TIME;

			c = db.rawQuery(SQL_STATEMENT, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}

	
	/**
	 * Removes only the message rows; the message's occurrencelog row is removed separately through
	 * deleteOccuranceEntry.
	 */
	public boolean deleteSMSEntry(int logId) {
		boolean result = false;
		try {
			if (db.delete(DATABASE_TABLE_SINGLE_SMS, KEY_LOG_ID + " = " + logId,
					null) > 0) {
				result = true;
			} else {
				result = false;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean deleteOccuranceEntry(int logId) {
		boolean result = false;
		try {
			if (db.delete(DATABASE_TABLE_OCCURRENCE_LOG, KEY_LOG_ID + " = " + logId,
					null) > 0) {
				result = true;
			} else {
				result = false;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Deletes by the row's _id, not log_id, since delivery log rows for one message can share a
	 * log_id.
	 */
	public boolean deleteSMSLogEntry(long _id) {
		boolean result = false;
		try {
			if (db.delete(DATABASE_TABLE_SINGLE_DELIEVERY_LOG, KEY_ID + " = " + _id,
					null) > 0) {
				result = true;
			} else {
				result = false;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Deletes a template by its row id and reports whether a row was removed.
	 */
	public boolean deleteTemplateEntry(long _id) {
		boolean result = false;
		try {
			if (db.delete(DATABASE_TABLE_TEMPLATE_LOG, KEY_ID + " = " + _id, null) > 0) {
				result = true;
			} else {
				result = false;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Newest entries first, ordered by the time column.
	 */
	public synchronized Cursor getAllEntryDeliveryLog() {

		Cursor c = null;
		try {
			String SQL_STATEMENT = "SELECT * FROM " + DATABASE_TABLE_SINGLE_DELIEVERY_LOG + " order by " + KEY_DEL_TIME
					+ " desc";

			c = db.rawQuery(SQL_STATEMENT, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		return c;
	}

	/**
	 * Handles repeating messages whose time passed: each one is marked missed, then given a later
	 * slot by rescheduleMessage.
	 */
	public void rescheduleMessageWhenPhoneRestart() {

		try {
			String select = "select * from " + DATABASE_TABLE_SINGLE_SMS + " where " + KEY_ACTIVE + "=1 and " + KEY_REPEAT
					+ " > 0 " + " and " + KEY_SCHEDULE_TIME + " < "
					+ System.currentTimeMillis();
			
			Cursor c = db.rawQuery(select, null);

			if (c.moveToFirst()) {

				do {
					int logId = c.getInt(c.getColumnIndex("log_id"));
					int repeat = c.getInt(c.getColumnIndex("repeatno"));

					// The row stays at 2 unless rescheduleMessage sets it back to 1 with a new
					// time, or to 0 when its counter allows no more sends.
					updateStatus(logId, 2);
					long oldtime = c.getLong(c.getColumnIndex(KEY_SCHEDULE_TIME));

					// minutes elapsed since the missed schedule time
					long newMin = (System.currentTimeMillis() - oldtime) / 60000L;
					// Moves to the first slot after now. Example: repeat=15 and the send was
					// missed by 40 minutes, so newMin=40 and 40/15=2, giving (2+1)*15=45 minutes
					// past the old time. The select only takes rows with repeatno > 0, so the
					// division never sees zero.
					long newTime = ((newMin / repeat) + 1) * repeat * 60000L;
					// The new time adds 30 seconds on top of the slot; in the 15-minute example
					// the message moves to the old time plus 45 minutes and 30 seconds.
					rescheduleMessage(logId, oldtime + newTime + (1000 * 30));

				} while (c.moveToNext());
				c.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles one-shot messages (repeatno 0) whose time has passed: each is marked missed and
	 * logged as neither sent nor delivered.
	 */
	public void updateMessageWhenPhoneRestart(Context context) {

		try {
			String select = "select * from " + DATABASE_TABLE_SINGLE_SMS + " where " + KEY_ACTIVE + "=1 and " + KEY_REPEAT
					+ " = 0 " + " and " + KEY_SCHEDULE_TIME + " < "
					+ System.currentTimeMillis();
			
			Cursor c = db.rawQuery(select, null);

			if (c.moveToFirst()) {

				do {

					DeliveryLog objDelLog = new DeliveryLog();

					int logId = c.getInt(c.getColumnIndex("log_id"));
					updateStatus(logId, 2);

					objDelLog.logid = logId;
					objDelLog.isDelivered = 0;
					// The log time is the missed schedule time as text, not the time this method
					// runs.
					objDelLog.time = "" + c.getLong(c.getColumnIndex(KEY_SCHEDULE_TIME));
					objDelLog.isSent = 0;
					objDelLog.messge = c.getString(c.getColumnIndex(KEY_MESSAGE));
					objDelLog.recipients = c.getString(c.getColumnIndex(KEY_RECIEPT_DETAIL));
					insertDelivery(objDelLog);

				} while (c.moveToNext());
				c.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	

	/**
	 * Only 0 and 2 build a statement, and the callers in this class pass those values;
	 * rescheduleMessage restores 1 with its own update.
	 */
	public void updateStatus(int logId, int active) {

		try {
			String SQL_STATEMENT = "";

			if (active == 0) {
				SQL_STATEMENT = "Update " + DATABASE_TABLE_SINGLE_SMS + " set " + KEY_ACTIVE + " = 0 where "
						+ KEY_LOG_ID + "=" + logId;
			}
			
			if(active == 2)
			{
				SQL_STATEMENT = "Update " + DATABASE_TABLE_SINGLE_SMS + " set " + KEY_ACTIVE + " = 2 where "
						+ KEY_LOG_ID + "=" + logId;
			}

			db.execSQL(SQL_STATEMENT);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Marks every message with exactly this schedule time as missed, whatever its current state.
	 */
	public void deactivePastMessage(long scheduleTime) {

		try {
			String SQL_STATEMENT = "Update " + DATABASE_TABLE_SINGLE_SMS + " set " + KEY_ACTIVE + " = 2 where "
					+ KEY_SCHEDULE_TIME + "=" + scheduleTime;

			db.execSQL(SQL_STATEMENT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Active messages due at exactly this time; more than one row can match.
	 */
	public synchronized Cursor getALLEntryByTime(long time) {

		Cursor c = null;
		try {
			String SQL_STATEMENT = "SELECT * FROM " + DATABASE_TABLE_SINGLE_SMS + " where " + KEY_SCHEDULE_TIME + " =" + time
					+ " and " + KEY_ACTIVE + "=1";
			
			c = db.rawQuery(SQL_STATEMENT, null);
			
		} catch (Exception e) {
		}
		return c;
	}

	

	/**
	 * Newest templates first, by descending row id.
	 */
	public synchronized Cursor getALLTemplate() {

		Cursor c = null;
		try {
			String SQL_STATEMENT = "SELECT * FROM " + DATABASE_TABLE_TEMPLATE_LOG + " order by " + KEY_ID
					+ " desc";
			c = db.rawQuery(SQL_STATEMENT, null);
		} catch (Exception e) {
			
		}
		return c;
	}

	/**
	 * Joins the account ids of a group with commas, for example ids 3 and 7 give "3,7"; a group
	 * with no rows gives an empty string.
	 */
	public String getAccountIdList(String grupname) {
		String retID = "";

		try {
			String SQL_STATEMENT = "SELECT " + KEY_ACCOUNT_ID + " FROM " + DATABASE_TABLE_ACCOUNT_LOG + " where "
					+ KEY_ACCOUNT_NAME + "=?";
			Cursor dataCount = db.rawQuery(SQL_STATEMENT, new String[] { String.valueOf(grupname) });

			if (dataCount.moveToFirst()) {
				do {
					retID += dataCount.getInt(0) + ",";
				} while (dataCount.moveToNext());

				dataCount.close();
				// Drops the trailing comma that the loop appends after the last id.
				retID = retID.substring(0, retID.length() - 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retID;
	}

	

	/**
	 * Returns -1 when the message time has already passed, 0 when an active message with the same
	 * compose time and text exists, and 1 when it can be restored.
	 */
	public int checkIsScheduledRestore(SMSDetail objSMSDetail) {
		int result = 0;
		try {
			if (objSMSDetail.date < System.currentTimeMillis()) {
				return -1;
			}
			
			String SQL_STATEMENT = "SELECT * FROM " + DATABASE_TABLE_SINGLE_SMS + " where " + KEY_COMPOSE_TIME
					+ " =? and " + KEY_MESSAGE + "=? and " + KEY_ACTIVE + "=1";

			Cursor c1 = db.rawQuery(SQL_STATEMENT, new String[] { String.valueOf(objSMSDetail.composeTime),
					String.valueOf(objSMSDetail.messge) });
			if (c1.moveToFirst()) {
				result = 0;
				c1.close();
			} else {
				result = 1;
				c1.close();
			}

		} 
		catch (Exception ce) 
		{ce.printStackTrace();}
		return result;
	}

	/**
	 * Returns 0 when a log row with the same time, message and recipients exists, otherwise 1.
	 */
	public int checkIsDelivredRestore(DeliveryLog objDelLog) {
		int result = 0;
		try {

			String SQL_STATEMENT = "SELECT * FROM " + DATABASE_TABLE_SINGLE_DELIEVERY_LOG + " where " 
					+ KEY_DEL_TIME + " =? and " + KEY_MESSAGE + "=? and " + KEY_DEL_RECIEPNIST + "=?";

			Cursor c1 = db.rawQuery(SQL_STATEMENT, new String[] { String.valueOf(objDelLog.time),
					String.valueOf(objDelLog.messge), String.valueOf(objDelLog.recipients) });
			if (c1.moveToFirst()) {
				result = 0;
				c1.close();
			} else {
				result = 1;
				c1.close();
			}

		} catch (Exception ce) {
			ce.printStackTrace();}
		
		return result;
	}

	/**
	 * True only when the counter row exists with remaining above 0 and not above occurrence; for
	 * example, occurrence 20 with remaining 0 gives false.
	 */
	public boolean checkIsSchdulebale(int schduleId) {
		boolean result = false;

		try {

			String SQL_STATEMENT = "SELECT * FROM " + DATABASE_TABLE_OCCURRENCE_LOG + " where " + KEY_LOG_ID
					+ "=" + schduleId + " and " + KEY_OCU_OCCURRENCE + " >= " + KEY_OCU_REMAINNING + " and "
					+ KEY_OCU_REMAINNING + " > 0";
			Cursor c1 = db.rawQuery(SQL_STATEMENT, null);
			if (c1.moveToFirst()) {
				result = true;
				c1.close();
			} else {
				result = false;
				c1.close();
			}
			
		} catch (Exception ce) {
			ce.printStackTrace();
			}
		return result;
	}

	/**
	 * When the counter allows it the message gets the new time and becomes active again; otherwise
	 * it is set to 0 and leaves the scheduled list.
	 */
	public void rescheduleMessage(int logId, long scheduleTime) {

		try {

			if (checkIsSchdulebale(logId)) {
				
				// The clash check runs on the target time, so a reschedule onto a time another
				// active message holds also gets the 12 offset.
				boolean exists = isTimeExists(scheduleTime);
				if(!exists)
				{
					//do nothing
				}
				else
				{
					scheduleTime = scheduleTime + 12;
				}

				// Setting active to 1 here is also what restores a row that
				// rescheduleMessageWhenPhoneRestart just marked as 2.
				String SQL_STATEMENT = "Update " + DATABASE_TABLE_SINGLE_SMS + " set " + KEY_SCHEDULE_TIME
						+ "=" + scheduleTime + " , " + KEY_ACTIVE + "= " + 1 + " where " + KEY_LOG_ID + "=" + logId;

				db.execSQL(SQL_STATEMENT);
			} else {
				updateStatus(logId, 0);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	

	/**
	 * Inserts a counter row or overwrites an existing one; the return value is 0 when the existing
	 * row was updated instead of inserted.
	 */
	public long insertOccurenceEntry(int logId, int occu, int remaining) {
		long rowId = 0;
		ContentValues contentValues = new ContentValues();

		try {

			if (!isFrequencyExists(logId)) {
				contentValues.put(KEY_LOG_ID, logId);
				contentValues.put(KEY_OCU_OCCURRENCE, occu);
				contentValues.put(KEY_OCU_REMAINNING, remaining);

				rowId = db.insert(DATABASE_TABLE_OCCURRENCE_LOG, null, contentValues);
			}
			else
			{
				updateOccurance(logId, occu, remaining);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rowId;
	}

	public void updateOccurance(int logId, int occu, int remaining) {

		
		String SQL_STATEMENT = "Update " + DATABASE_TABLE_OCCURRENCE_LOG + " set " +
						   "  " + KEY_OCU_OCCURRENCE
						   + "=" + occu + ", " + KEY_OCU_REMAINNING + "=" + remaining + " where " + 
						   KEY_LOG_ID + "=" + logId;
		
		db.execSQL(SQL_STATEMENT);

	}
	
	/**
	 * Gives each active one-shot message without a counter row a counter of 1 of 1, so
	 * checkIsSchdulebale has a row to read.
	 */
	public void insertNewAppOccurrenceOnce(){
		String select = "select " + KEY_LOG_ID + " from " + 
						DATABASE_TABLE_SINGLE_SMS + " where " + KEY_ACTIVE + "=1 and " + KEY_REPEAT + " = 0";
						
		Cursor c = db.rawQuery(select, null);

		if (c.moveToFirst()) {

			do {
				int logId = c.getInt(0);

				if (!isFrequencyExists(logId)) {
					insertOccurenceEntry(logId, 1, 1);
				}
			} while (c.moveToNext());
		}
	}
	
/**
 * The repeating counterpart: active messages with a non-zero repeat and no counter row get 20 of
 * 20.
 */
public void insertNewAppOccurrenceNotOnce(){
		
		
		String select = "select " + KEY_LOG_ID + " from " + DATABASE_TABLE_SINGLE_SMS + " where " + KEY_ACTIVE + "=1 and " + KEY_REPEAT 
						+ " != 0";

		Cursor c = db.rawQuery(select, null);

		if (c.moveToFirst()) {

			do {
				int logId = c.getInt(0);

				if (!isFrequencyExists(logId)) {
					insertOccurenceEntry(logId, 20, 20);
				}
			} while (c.moveToNext());
		}
	}


	/**
	 * Decrements in SQL, for example 20 becomes 19; the column has no lower limit, but
	 * checkIsSchdulebale refuses once it reaches 0.
	 */
	public void updateRemainningCount(int logId) {
		
		String SQL_STATEMENT = "update " + DATABASE_TABLE_OCCURRENCE_LOG
				+ " set " + KEY_OCU_REMAINNING + "="
				+ KEY_OCU_REMAINNING + " - 1"  + " where " + KEY_LOG_ID + "=" + logId;
		
		db.execSQL(SQL_STATEMENT);
		
	}
	
	
	/**
	 * Rewrites the message fields and the schedule time, then resets its counter so that remaining
	 * equals occu again.
	 */
	public void updateMessage(SMSDetail objUpdate, int occu)
	{

		try{
		ContentValues contentValues = new ContentValues();

		contentValues.put(KEY_MESSAGE, objUpdate.messge);
		contentValues.put(KEY_REPEAT, objUpdate.repeat);
		contentValues.put(KEY_ACTIVE, objUpdate.active);
		contentValues.put(KEY_REPEATDAYS,objUpdate.repeatDays);
		contentValues.put(KEY_RECIEPNIST, objUpdate.recieptnist);
		contentValues.put(KEY_RECIEPT_DETAIL, objUpdate.reciptDetail);
		contentValues.put(KEY_TYPE, objUpdate.type);
		contentValues.put(KEY_EMAIL, objUpdate.email);
		contentValues.put(KEY_BDAY, objUpdate.bday);
		contentValues.put("editreceiptbday", objUpdate.editbday);
		contentValues.put("editreceiptemail", objUpdate.editemail);
		contentValues.put("editreceiptname", objUpdate.editname);
		contentValues.put("editreceiptnumber", objUpdate.editnumber);

		// The clash check counts this message's own row too, so saving an active message with its
		// own unchanged time also gets the offset.
		boolean exists = isTimeExists(objUpdate.date);
		if (!exists) {
			contentValues.put(KEY_SCHEDULE_TIME, objUpdate.date);
		} else {
			contentValues.put(KEY_SCHEDULE_TIME, objUpdate.date + 12);
		}

		db.update(DATABASE_TABLE_SINGLE_SMS, contentValues, KEY_LOG_ID + "=?", new String[] { String.valueOf(objUpdate.logid) });

		
			// This only updates an existing counter row; a message without one gets no new row
			// from this step.
			String SQL_STATEMENT = "Update " + DATABASE_TABLE_OCCURRENCE_LOG + " set " +
					   "  " + KEY_OCU_OCCURRENCE + "=" + occu + ", " + KEY_OCU_REMAINNING + "=" + occu + " where " + 
					   KEY_LOG_ID + "=" + objUpdate.logid;

			db.execSQL(SQL_STATEMENT);
		} catch (Exception e) {
			e.printStackTrace();
		}

		
	
	}
	
	/**
	 * Removes counter rows whose log_id belongs to a message with the given active state; callers
	 * must run it before deleting those messages.
	 */
	public boolean deleteOccuranceEntryByMSGType(int type)
	{
		boolean result = false;
		try {
			
			 String SQL_STATEMENT = "Delete FROM " + DATABASE_TABLE_OCCURRENCE_LOG + " where " + KEY_LOG_ID + " in " +
					                "(select " +  KEY_LOG_ID + " from " + DATABASE_TABLE_SINGLE_SMS + " where " + KEY_ACTIVE + " = " + type + ")";
			 
			db.execSQL(SQL_STATEMENT);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			}
		
		return result;
	}


	/**
	 * Creates the tables on first open and upgrades older files; SQLiteOpenHelper decides which of
	 * the two callbacks to run.
	 */
	private static class DBHelper extends SQLiteOpenHelper {
		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		// ---Called when no database exists in disk and the
		// helper class needs
		// to create a new one.---
		@Override
		public void onCreate(SQLiteDatabase db) {

			// Each statement uses IF NOT EXISTS, so running it on a file that already has some
			// tables only adds the missing ones.
			try
			{
				db.execSQL(DATABASE_CREATE_SINGLE_SMS);
				db.execSQL(DATABASE_CREATE_ACCOUNT);
				db.execSQL(DATABASE_CREATE_DELIVERY_LOG);
				db.execSQL(DATABASE_CREATE_TABLE_TEMPLATE);
				
				db.execSQL(DATABASE_CREATE_OCCURRENCE_LOG);
				
				db.execSQL(DATABASE_CREATE_AUTOREPLY_TABLE);
				db.execSQL(DATABASE_CREATE_AUTOFORWARD_TABLE);
				db.execSQL(DATABASE_CREATE_FORWARD);
				db.execSQL(DATABASE_CREATE_TABLE_LIVE_CONTACT);
				
				db.execSQL(DATABASE_CREATE_TABLE_LIVE_CONTACT1);
			} catch (Exception e) {
				e.printStackTrace();
				}
		}

		// ---Called when there is a database version mismatch
		// meaning that
		// the version of the database on disk needs to be
		// upgraded to
		// the current version.---
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try
			{
				// Running onCreate first adds tables introduced after the stored version; existing
				// tables keep their old columns.
				onCreate(db);
			 if(oldVersion < 6)
		      {
				 // Files older than version 6 need the repeatdays column added to singlesms, with
				 // '-' as the default for existing rows; if onCreate just created that table the
				 // column is already there, and the resulting exception is caught below.
				 db.execSQL("ALTER TABLE " + DATABASE_TABLE_SINGLE_SMS + " ADD COLUMN " + KEY_REPEATDAYS
	                                            + " DEFAULT '-'");
		      }				
		      	
			} catch (Exception e) {
				e.printStackTrace();
				}

		}
	}
}
