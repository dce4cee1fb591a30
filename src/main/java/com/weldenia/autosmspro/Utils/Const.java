/*
 * Central table of shared constants: string keys for saved preferences, names of intent extras and
 * broadcast actions, and small integer codes for message kinds and contact layouts. Nothing here
 * is computed; every member is a compile-time constant that other classes read by name. Stored
 * settings and intent extras are matched by the string value, so changing a value (not the Java
 * name) cuts new code off from anything already saved or sent under the old one.
 */
package com.weldenia.autosmspro.Utils;

import android.annotation.SuppressLint;

@SuppressLint("ParserError")
public class Const {
	/**
	 * Action string for the finished-backup broadcast; the sender and the receiver match only if
	 * both use this exact value.
	 */
	public final static String ACTION_BACKUP_COMPLETE = "action_backup_complete";

	//Activity type
	public static final String INTENT_EXTRA_ACTIVITY_TYPE = "activity_type";
	//pref key
	public final static String PREFKEY_APP_FIRSTTIME = "firsttime";
	public final static String PREFKEY_12TIMEFORMATE = "timeformate";
	public final static String PREFKEY_DATEFORMAT = "dateformate";
	public final static String PREFKEY_ISEMAILSENT = "isemailsent";
	public final static String PREFKEY_RECEIPT = "msgrecept";
	public final static String PREFERENCE_SETTING_CALSYNC = "calsync";
	public final static String PREFERENCE_SETTING_SENT = "key_sent_on_off";
	public final static String PREFERENCE_SETTING_DELIVRED = "key_delivered_on_off";
	public final static String PREFERENCE_SETTING_NOTIFICATION = "notification";
	public final static String PREFKEY_CALLREPLY = "callreply";
	public final static String PREFKEY_ISAPPEND_SMS = "append_sms";
	public final static String PREFKEY_RECEIVEDMESSAGE = "receivedmsg";
	public final static String PREFKEY_AUTOREAD = "autoread";
	public final static String PREFKEY_LANGUAGE = "language";

	/**
	 * Message kind codes 0 to 2. Each value is distinct, so a stored or passed int maps to exactly
	 * one kind.
	 */
	public final static int SMSTYPE_SCHEDULE = 0;
	public final static int SMSTYPE_DELIVERED = 1;
	public final static int SMSTYPE_MESSAGES = 2;

	//extras keys
	public static final String INTENT_EXTRA_CONTACTID = "contactid";
	public static final String INTENT_EXTRA_LOGIDS = "logidstext";
	public static final String INTENT_EXTRA_MESSAGE = "messagetext";
	public static final String INTENT_EXTRA_RECIEPTDETAIL = "receipdetailtext";
	public static final String INTENT_EXTRA_REPEAT = "repeat";
	public static final String INTENT_EXTRA_REPEAT_TEXT = "repeattext";
	public static final String INTENT_EXTRA_REPEATDAYSARRAY = "repeat_array";
	public static final String INTENT_EXTRA_RECEIP = "receiptext";
	public static final String INTENT_EXTRA_SCHEDULETIME = "scheduletime";
	public static final String INTENT_EXTRA_CONTACTNAME = "displayname";
	public static final String INTENT_EXTRA_FILENAME = "filename";

	public static final String INTENT_EXTRA_BACKUPDIALOG = "backupdialog";
	public static final String INTENT_EXTRA_BACKUPSTATUS = "backup_status";
	public static final String INTENT_SINGLE_RECEIPT_SENT = "singlereceiptsent";
	public static final String INTENT_SINGLE_RECEIPT_DELIVERED = "singlereceiptdelivered";
	public static final String INTENT_RECEIPT_NUMBER = "viewreceipnumber";
	public static final String INTENT_RECEIPT_TEXT = "viewreceiptext";
	public static final String INTENT_EXTRA_TYPE = "type";
	public static final String INTENT_EXTRA_TEMPNUMBER = "tempNumber";
	public static final String INTENT_EXTRA_BIRTHDAY = "birthdatetext";
	public static final String INTENT_EXTRA_EMAIL = "emailtext";
	public static final String INTENT_EXTRA_TOTAL = "total";

	/**
	 * Holds the same value "total" as INTENT_EXTRA_TOTAL. The two do not clash as long as one is
	 * read from preferences and the other from intent extras, since those are separate key spaces.
	 */
	public static final String PREFERENCE_TOTAL = "total";
	public static final String PREFERENCE_ACTIVE = "active";
	
	/**
	 * Layout codes run from 1 to 7 with no gaps or repeats, one per contact field kind, so code
	 * that switches on them can tell each field apart.
	 */
	public static final int HOME_LAYOUT = 1;  
	public static final int MOBILE_LAYOUT = 2;
	public static final int WORK_LAYOUT= 3;
	public static final int OTHER_LAYOUT = 4;
	public static final int EMAIL_LAYOUT = 5;
	public static final int BIRTHDATE_LAYOUT = 6;
	public static final int ADDRESS_LAYOUT = 7;

	/**
	 * Fixed text held in code rather than in string resources, so locale resource folders do not
	 * translate it.
	 */
	public static final String  MESSAGE_SET = "Your message is successfully scheduled";

	public static final String DROPBOX_BACKUP_ACTION_ALARM = "dropbox_action_alarm";

	/**
	 * Backup preference keys. The Dropbox prefix exists only in the Java names; the stored values
	 * carry no prefix, so they must stay distinct from other keys such as the value "messages".
	 */
	public static final String PREFKEY_SDCARD_ONOFF = "backup_sdcard";
	public static final String PREFKEY_DROPBOX_SIGNIN = "signin";
	public static final String PREFKEY_DROPBOX_SCHEDULEDSMS = "scheduledsms";
	public static final String PREFKEY_DROPBOX_DELIVEREDSMS = "deliveredsms";
	public static final String PREFKEY_DROPBOX_MESSAGES = "messages";
	public static final String PREFKEY_DROPBOX_BACKUP_REPEAT = "backuprepeat";
	public static final String PREFKEY_DROPBOX_XLSUPLOAD = "xlsupload";
	public static final String PREFKEY_DROPBOX_ONOFF = "backup_dropbox";
}
