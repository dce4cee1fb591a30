/*
 * Application subclass that keeps itself as a static context for getContext and runs one-time
 * setup once for each installed version code. When the package version code is above the one
 * stored under "firsttime", it writes each preference back with its current value or a default and
 * stores the new code. It then seeds the database with app-occurrence rows and message templates,
 * creates a folder and a text file on external storage, and sets an alarm for the earliest
 * scheduled entry. Any exception in that sequence is printed and the remaining steps are skipped.
 * "firsttime" is committed before the database work, so a later failure is not retried on the next
 * start.
 */
package com.weldenia.autosmspro;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.PreferenceSetting;
import com.example.database.AutoSMSAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class AutoSMSPro extends Application {
    
    /**
     * Set first in onCreate, so getContext returns null only before the application has been
     * created.
     */
    private static Context mContext;
    
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            mContext = this;
            SharedPreferences mSharede = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Used only as the fallback value for "myringtone".
            Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            PreferenceSetting pref = PreferenceSetting.getInstance(this);
            int vCode = pInfo.versionCode;
            // On a fresh install the stored value is 0, so any version code passes. After the
            // commit the stored value equals vCode, so later launches skip this branch until the
            // version code rises.
            if (vCode > mSharede.getInt("firsttime", 0)) {
                // Writes the current value back through PreferenceSetting, as the setTheme call
                // below also does.
                pref.setLastCheckTime(pref.getLastCheckTime());
                pref.setLiecensedValue("-");
                // The dialog flag is set only when the previously stored code is 26 or 27.
                if (mSharede.getInt("firsttime", 0) == 26 || mSharede.getInt("firsttime", 0) == 27) {
                    pref.setShowDialog(true);
                }
                SharedPreferences.Editor edit = mSharede.edit();
                // Each key is re-read with a default, so existing values are kept and missing keys
                // get the default written.
                edit.putInt("total", mSharede.getInt("total", 0));
                edit.putInt("callreply", mSharede.getInt("callreply", 0));
                edit.putBoolean("notification", mSharede.getBoolean("notification", true));
                edit.putBoolean("isemailsent", mSharede.getBoolean("isemailsent", false));
                edit.putBoolean("active", mSharede.getBoolean("active", false));
                edit.putInt("language", mSharede.getInt("language", 0));
                
                edit.putBoolean("autoread", mSharede.getBoolean("autoread", false));
                pref.setTheme(pref.getTheme());
                edit.putBoolean("calsync", mSharede.getBoolean("calsync", false));
                
                edit.putBoolean("key_sent_on_off", mSharede.getBoolean("key_sent_on_off", true));
                edit.putBoolean("key_delivered_on_off", mSharede.getBoolean("key_delivered_on_off", true));
                
                edit.putInt("backuprepeat", mSharede.getInt("backuprepeat", 0));
                edit.putBoolean("receivedmsg", mSharede.getBoolean("receivedmsg", true));
                edit.putBoolean("deliveredsms", mSharede.getBoolean("deliveredsms", true));
                edit.putBoolean("messages", mSharede.getBoolean("messages", false));
                edit.putBoolean("scheduledsms", mSharede.getBoolean("scheduledsms", true));
                edit.putBoolean("signin", mSharede.getBoolean("signin", false));
                edit.putBoolean("backup_dropbox", mSharede.getBoolean("backup_dropbox", false));
                edit.putBoolean("backup_sdcard", mSharede.getBoolean("backup_sdcard", true));
                edit.putBoolean("timeformate", mSharede.getBoolean("timeformate", true));
                
                edit.putBoolean("xlsupload", mSharede.getBoolean("xlsupload", false));
                edit.putString("myringtone", mSharede.getString("myringtone", ringtone.toString()));
                edit.putInt("dateformate", mSharede.getInt("dateformate", 4));
                
                edit.putInt("firsttime", vCode);
                
                // commit writes every edit, including the new "firsttime", synchronously before
                // the database steps begin.
                edit.commit();
                AutoSMSAdapter objAdapter = new AutoSMSAdapter(getApplicationContext());
                objAdapter.open();
                // These inserts run again on every version upgrade, not only on the first install.
                objAdapter.insertNewAppOccurrenceNotOnce();
                objAdapter.insertNewAppOccurrenceOnce();
                objAdapter.insertTemplateEntry(getResources().getString(R.string.text_temp_goodmong));
                objAdapter.insertTemplateEntry(getResources().getString(R.string.text_temp_goodngt));
                objAdapter.insertTemplateEntry(getResources().getString(R.string.text_temp_callyoulater));
                objAdapter.insertTemplateEntry(getResources().getString(R.string.text_temp_checkitout));
                objAdapter.insertTemplateEntry(getResources().getString(R.string.text_temp_inameeting));
                objAdapter.insertTemplateEntry(getResources().getString(R.string.text_temp_justcheckin));
                objAdapter.insertTemplateEntry(getResources().getString(R.string.text_temp_pleasereply));
                objAdapter.insertTemplateEntry(getResources().getString(R.string.text_temp_whatsapp));
                objAdapter.insertTemplateEntry(getResources().getString(R.string.text_temp_whereareyou));
                objAdapter.insertTemplateEntry(getResources().getString(R.string.text_temp_happynewyear));
                objAdapter.insertTemplateEntry(getResources().getString(R.string.text_temp_xmus));
                // A literal rather than a string resource, so unlike the other templates it is not
                // localized.
                objAdapter.insertTemplateEntry("Happy Diwali");
                
                objAdapter.close();
                // An IOException from here jumps to the catch and skips the alarm setup below.
                createDIR();
                AutoSMSAdapter objAutoSMSAdapter = new AutoSMSAdapter(this);
                objAutoSMSAdapter.open();
                // Finds the earliest scheduled time and sets the alarm only if some entry is
                // stored at exactly that time.
                long minTime = objAutoSMSAdapter.getMinScheduleTime();
                Cursor cursor = objAutoSMSAdapter.getALLEntryByTime(minTime);
                if (cursor.getCount() > 0) {
                    AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    // Request code 0 and flags 0 give the same PendingIntent each time, so setting
                    // it again replaces an earlier alarm for it.
                    PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent("com.weldenia.reciever.SMSReciever.ACTION_ALARM"), 0);
                    // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the time
                    // comes.
                    alarm.set(AlarmManager.RTC_WAKEUP, minTime, pi);
                }
                cursor.close();
                objAutoSMSAdapter.close();
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void createDIR() throws IOException {
        // create the app folder and the whatsapp.txt file on external storage
        
        if (FunctionsUtil.checkStorage()) {
            String path = Environment.getExternalStorageDirectory() + "/AutoSMSPro/";
            File f = new File(path);
            if (!f.exists()) {
                f.mkdirs();
            }
            // Placed at the root of external storage, not inside the AutoSMSPro folder.
            File file = new File(Environment.getExternalStorageDirectory() + "/whatsapp.txt");
            
            if (!file.exists()) {
                // Written only when the file is first created, so the content of an existing file
                // is kept.
                file.createNewFile();
                
                FileWriter fw = new FileWriter(file.getAbsoluteFile());
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write("ROID");
                // Closing the BufferedWriter flushes it and also closes the FileWriter under it.
                bw.close();
                
            }
        }
        
    }
    
    /**
     * Lets code without its own Context, such as the fragment's title lookup, reach the
     * application context.
     */
    public static Context getContext() {
        return mContext;
    }
    
}
