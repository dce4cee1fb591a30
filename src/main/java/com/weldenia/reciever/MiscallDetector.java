/*
 * Detects missed calls by watching call state, counting a ring followed directly by idle, with no
 * off-hook in between, as missed. The receiver registers a PhoneStateChangeListener only when it
 * meets a new TelephonyManager object; the listener then uses the enclosing receiver's prev_state,
 * mIncomingNumber, mContext and sharedPreferences. On a missed call from a number whose type
 * contains "mobile", it starts SMSCallReplyService with type miscall, but only while callreply is
 * 0, and then sets callreply to 1.
 */
package com.weldenia.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.weldenia.service.SMSCallReplyService;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class MiscallDetector extends BroadcastReceiver {
	Context mContext;
	SharedPreferences sharedPreferences;
	String mIncomingNumber;
	/**
	 * The first broadcast registers the one call-state listener; later broadcasts find it
	 * registered. This state lives on the receiver instance that listener belongs to.
	 */
	int prev_state = 0;
	// the TelephonyManager the listener is registered with
	static TelephonyManager listening;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// This is a reference comparison: a new listener is registered only when the system
		// returns a different TelephonyManager object than the one held in the static field.
		if (tm != listening) {
			listening = tm;
			PhoneStateChangeListener pscl = new PhoneStateChangeListener();
			tm.listen(pscl, PhoneStateListener.LISTEN_CALL_STATE);
		}

	}

	private class PhoneStateChangeListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (incomingNumber != null && incomingNumber.length() > 0) {
				// An empty number does not overwrite the last one seen, so the idle callback can
				// still use the number from the ringing callback.
				mIncomingNumber = incomingNumber;
			}
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				prev_state = state;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				prev_state = state;
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				// RINGING then IDLE starts the reply; RINGING, OFFHOOK, IDLE does not, because
				// OFFHOOK overwrote prev_state.
				if (prev_state == TelephonyManager.CALL_STATE_RINGING) {
					// Resetting to idle keeps a second IDLE callback from triggering another
					// reply.
					prev_state = state;
					// Phone number
					try {
						if (sharedPreferences.getInt("callreply", 0) == 0) {
							PhoneNumberUtil phoneUtil = PhoneNumberUtil
									.getInstance();
							Phonenumber.PhoneNumber phoneNum = phoneUtil
									.parse(mIncomingNumber, "");
							if (phoneUtil
									.getNumberType(phoneNum)
									.toString()
									.toLowerCase()
									.contains("mobile")) {
								mContext.startService((new Intent(mContext,
										SMSCallReplyService.class))
										.putExtra("receiptext", mIncomingNumber)
										.putExtra("type", "miscall"));
								// Set only after a reply was started, so a non-mobile or
								// unparsable number leaves callreply at 0.
								sharedPreferences.edit().putInt("callreply", 1)
										.commit();
							}
						}
					} catch (Exception ce) {
						ce.printStackTrace();
					}
				}
				break;
			}
		}
	}

}
