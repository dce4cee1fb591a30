/*
 * On a connectivity broadcast, when NetworkUtil reports Wi-Fi or mobile data enabled and more than
 * 24 hours have passed since PreferenceSetting's last check time, it may start two services.
 * GetEmailService starts while isemailsent is false, and CheckLiecenseService starts while the
 * stored license value differs from the text_appendpassword string resource.
 */
package com.weldenia.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.weldenia.autosmspro.R;
import com.weldenia.autosmspro.Utils.NetworkUtil;
import com.weldenia.data.PreferenceSetting;
import com.weldenia.service.CheckLiecenseService;
import com.weldenia.service.GetEmailService;

public class NetworkChangeReceiver extends BroadcastReceiver {
	Context mContext;
	@Override
    public void onReceive(final Context context, final Intent intent) {
		try{
		Log.e("network change","receiver");
		mContext = context;
		String status = NetworkUtil.getConnectivityStatusString(context);
		// Only these two exact status strings count; any other text NetworkUtil returns does
		// nothing.
		if (status.equals("Wifi enabled")||status.equals("Mobile data enabled")) {
			PreferenceSetting preferenceSetting = PreferenceSetting.getInstance(context);
			Log.e("network ",""+(System.currentTimeMillis() - preferenceSetting.getLastCheckTime()));
			// 24 * 60 * 60 * 1000 = 86,400,000 ms; a never-set check time of 0 makes the
			// difference the whole current time, so the first connection passes.
			if (System.currentTimeMillis() - preferenceSetting.getLastCheckTime() > (24 * 60 * 60 * 1000)) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				if(!pref.getBoolean("isemailsent", false)){
				context.startService(new Intent(context, GetEmailService.class));
				}
				if (!preferenceSetting.getLiecensedValue().equals(context.getResources().getString(R.string.text_appendpassword))) {
					Log.e("service1","running1");
					context.startService(new Intent(context,CheckLiecenseService.class));
				}
			 }
		}
		} catch (Exception ce) {
			ce.printStackTrace();
		}
    }
}
