/*
 * Shows one received message passed in through intent extras and offers four actions: reply or
 * forward by reopening MainActivity, read aloud with TextToSpeech, or delete it from the SMS
 * provider. The speech engine is created in onCreate, reports readiness through onInit, and is
 * stopped and shut down in onDestroy. One click listener serves all four buttons and tells them
 * apart by comparing the clicked view with each button.
 */
package com.weldenia.autosmspro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.autosmspro.Utils.FunctionsUtil;

import java.util.Locale;

public class MessageOptions extends Activity implements TextToSpeech.OnInitListener {

	/**
	 * Message text, sender number and display name from the intent, kept for the reply, read and
	 * forward actions.
	 */
	String msg =null;
	String recipient =null;
	String recipientDetail =null;
	private TextToSpeech tts;
	/**
	 * The "scheduletime" extra; delete matches it against the SMS date column.
	 */
	long mTime=0;

	/**
	 * False until onInit confirms the engine started and accepts the default locale.
	 */
	boolean isTTSSupported=false;

	
	/** Called when the activity is first created. */
	public void onCreate(Bundle onSavedInstance) {
		super.onCreate(onSavedInstance);
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.receivedmessage);
			
			// The engine initialises asynchronously; onInit sets isTTSSupported once it is
			// ready.
			tts = new TextToSpeech(this, this);
			
			final Bundle extras = this.getIntent().getExtras();
			if (extras != null) {
				msg = extras.getString("messagetext");
				recipient = extras.getString("receiptext");
				recipientDetail = FunctionsUtil.getContactDisplayNameByNumber(recipient, this);				
				mTime =extras.getLong("scheduletime");

				TextView textRecipient = (TextView) findViewById(R.id.text_recipient);
				textRecipient.setText(recipientDetail);
				
				TextView textMsg = (TextView) findViewById(R.id.text_message);
				textMsg.setText(extras.getString("messagetext"));
				
				// Buttons are wired only when extras exist, so without extras the screen shows
				// nothing actionable.
				findViewById(R.id.btn_reply).setOnClickListener( mClickListener );
				findViewById(R.id.btn_delete).setOnClickListener( mClickListener );
				findViewById(R.id.btn_forward).setOnClickListener( mClickListener );
				findViewById(R.id.btn_read).setOnClickListener( mClickListener );
			}
		}
		catch (Exception ce) {
			ce.printStackTrace();
		}
	}
	
	@Override
	public void onInit(int status) {
		 
        if (status == TextToSpeech.SUCCESS) {
 
            int result = tts.setLanguage(Locale.getDefault());
 
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            	isTTSSupported=false;
            }
            else{
            	isTTSSupported=true;
            }
        }
        else{
        	isTTSSupported=false;
        }
	}
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if( v == findViewById(R.id.btn_reply) ) {
				
				try{
					// When FunctionsUtil.containsLetter reports a letter in the sender, such as a
					// named service sender, no reply screen opens and an invalid-recipient toast
					// is shown instead.
					if( FunctionsUtil.containsLetter(recipient) ){
						Toast.makeText(getApplicationContext(), getString(R.string.invalidate_recipient), Toast.LENGTH_LONG).show();
					}
					else{
						finish();
						Intent intent = new Intent( MessageOptions.this, MainActivity.class);	
						intent.putExtra("receiptext", recipient);
						intent.putExtra("receipdetailtext", recipientDetail);
						intent.putExtra("messagetext", msg);
						startActivity(intent);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			if( v == findViewById(R.id.btn_read)){
				try{
					// When speech is unavailable, the dialog offers to launch the engine's data
					// installer rather than speaking.
					if(!isTTSSupported){
						AlertDialog.Builder alert=new AlertDialog.Builder(MessageOptions.this);
						alert.setMessage(getResources().getString(R.string.read_sms_ins));
						alert.setPositiveButton(getResources().getString(R.string.text_download), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try{
									Intent installIntent = new Intent();
	                        		installIntent.setAction(
										TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
									startActivity(installIntent);
								}
								catch (Exception ce) {
									ce.printStackTrace();
								}
							}
								});
						alert.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alert.show();
					}
					else{
						// Any speech in progress is stopped first; QUEUE_FLUSH also drops queued
						// utterances, so only this message is read.
						if(tts.isSpeaking()){
							tts.stop();
						}
						tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
					}
				}
				catch (Exception ce) {
					ce.printStackTrace();
				}
			}
			if( v == findViewById(R.id.btn_delete) ) {			
				try{
					Uri deleteUri = Uri.parse("content://sms");
					// Removes every SMS whose date equals the stored schedule time; the screen
					// closes only when at least one row went.
					int count = getContentResolver().delete(deleteUri,"date=?", new String[]{String.valueOf(mTime)});
					if (count > 0){
						finish();
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_msg_deleted), Toast.LENGTH_LONG).show();
					}
					else{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_msg_cant_deleted), Toast.LENGTH_LONG).show();
					}
				}
				catch (Exception ce) {
					ce.printStackTrace();
				}
			}
			if( v == findViewById(R.id.btn_forward) ) {
				try{
					finish();
					Intent intent = new Intent( MessageOptions.this, MainActivity.class);
					// Forwards the text as shown on screen, trimmed, with no recipient, so the
					// compose screen opens with only the body filled.
					intent.putExtra("messagetext", ((TextView) findViewById(R.id.text_message)).getText().toString().trim());
					startActivity(intent);
				}
				catch (Exception ce) {
					ce.printStackTrace();
				}
			}
		}	
	};
	@Override
	public void onDestroy() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		super.onDestroy();
	}
}
