/*
 * Loads one stored scheduled SMS by the id in the launching intent, lets the user change its
 * recipients, text, date, time and repeat rule, then writes it back through AutoSMSAdapter and
 * re-arms the alarm for the earliest pending message. Recipients are kept as
 * "name#number#email#birthday" strings in a static set, which the static setters at the end of the
 * class and several click handlers update; those setters also write to static views, so they only
 * work between onCreate and onDestroy. onCreate reads the record and starts LoadTask, which
 * rebuilds the recipient set in the background and then starts LoadContactTask to load phone
 * contacts for the autocomplete field. A repeating AlarmManager broadcast every 9 seconds rotates
 * a hint text until the hint is hidden or the screen is destroyed.
 */
package com.weldenia.autosmspro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.weldenia.autosmspro.Utils.BasicResponse;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.Contact;
import com.weldenia.data.PreferenceSetting;
import com.weldenia.data.SMSDetail;
import com.example.database.AutoSMSAdapter;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class RescheduleSMS extends Activity {
	/**
	 * month is 0-based like Calendar.MONTH; both picker listeners combine these five fields into
	 * scheduleSecond, so each listener must keep the fields the other one did not change.
	 */
	int month, date, year,hour,minute;
	SmsManager sm;
	String strRemaining,strSMSs,strTotalCharcs;
	/**
	 * Each entry has the form "name#number#email#birthday", with "-" for a missing email or
	 * birthday; typed numbers use the number as the name too. Because it is a HashSet, identical
	 * entries collapse into one and iteration order is not fixed.
	 */
	public static HashSet<String> mReceiptList;
	AutoCompleteTextView  editReceipt;

	String mReceiptText;
	static Button  btnViewReceipt;
	private CopyOnWriteArrayList<Contact > mContactList;
	/**
	 * Set after a contact is picked from the suggestions, so that the next focus on the recipient
	 * field clears the picked name once.
	 */
	boolean isContactAdded;
	/**
	 * Filled from string arrays in onCreate; getPostion can search these by value.
	 */
	public static String[] repeatKey,repeattext;
	/**
	 * Static so the repeat screen can set them through GetRepeatValue and GetRepeatDaysValue;
	 * count is the remaining-occurrence number passed to updateMessage.
	 */
	static int repeat,count;
	/**
	 * Scheduled send time in epoch milliseconds; Validate refuses any value earlier than the
	 * current time.
	 */
	long scheduleSecond=0;
	static EditText editMessage;
	Typeface btnfont;
	static TextView tvRepeatValue;
	/**
	 * Takes the values 0, 1 and 2 in turn; changeHintText uses it to pick which of three hint
	 * strings shows next.
	 */
	int hintFlag=0;
	
	SMSDetail objSMSDEDetail;
	AutoSMSAdapter objAdapter;
	/**
	 * repeatDays is "-" when a plain repeat value is chosen, otherwise the day list returned by
	 * the repeat screen.
	 */
	static String repeatDays,textOcce;
	/**
	 * Id of the record being edited, read from the "logidstext" extra; it stays 0 when the
	 * activity starts without extras.
	 */
	int logId=0; 
	static TextView tvOccerance;
	/**
	 * Receives the "changehint" broadcast sent by the repeating alarm set in onCreate, once every
	 * 9 seconds.
	 */
	private BroadcastReceiver mBroadcastReceiver= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				changeHintText();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
		 }	
	 };	 
	 /**
	  * Linear search that returns the first index whose element equals value. It returns 0 both
	  * when the value sits at index 0 and when it is absent, and also when the array is null,
	  * since that exception is caught; for example {"a","b"} with "b" gives 1, and with "c" gives
	  * 0.
	  */
	 public int getPostion(String []repeat,String value){
		 try {
			 
				 for(int i=0;i<repeat.length;i++){
					 if(repeat[i].equals(value))
						 return i;
				 }
		 } catch (Exception e) {
				e.printStackTrace();
		}
		return 0;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// The hint's repeating alarm ends with the screen.
			((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(this, 0, new Intent("changehint"), 0));
			// The static fields are cleared so that they no longer reference this activity's views
			// or data once it is gone.
			repeatKey=null;
			repeattext=null;
			mReceiptList=null;
			editReceipt=null;
			btnViewReceipt=null;
			// The receiver is unregistered only while the hint is still visible, because the hide
			// button has already unregistered it; unregistering a receiver twice throws
			// IllegalArgumentException.
			if (findViewById(R.id.hint_layout).getVisibility() != View.GONE) {
				unregisterReceiver(mBroadcastReceiver);
			}
			btnfont=null;
			objAdapter=null;
			mContactList=null;
			suggestions=null;
			tvOccerance=null;
			mLoadTask=null;
			mContactTask=null;
			objSMSDEDetail=null;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// requestWindowFeature must run before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			PreferenceSetting themesharedPreferences = PreferenceSetting
					.getInstance(getApplicationContext());
			
			
			// A theme value of 1 picks the light layout and any other value the dark one; both
			// layouts must hold the same view ids that are looked up below.
			if (themesharedPreferences.getTheme() == 1) {
				setContentView(R.layout.updatemessage);
			}
			else{
				setContentView(R.layout.darkupdatemessage);
			}
			sm = SmsManager.getDefault();
			// Counter labels are read once here and reused by both places that build the SMS
			// length text.
			strRemaining=getResources().getString(R.string.text_remaining);
			strTotalCharcs=getResources().getString(R.string.text_totalcharacter);
			strSMSs=	getResources().getString(R.string.text_smscount);
			textOcce=getResources().getString(R.string.text_occurance);
			
		
			
			// A fresh set is made for each launch; the field is static, so this also replaces any
			// set left by an earlier instance.
			mReceiptList = new HashSet<String>();
			repeatKey = this.getResources().getStringArray(R.array.repeatvalue);
	        repeattext = this.getResources().getStringArray(R.array.repeattext);
	        editReceipt = (AutoCompleteTextView) findViewById(R.id.edit_receipt);
	        btnViewReceipt = (Button) findViewById(R.id.btn_viewreceip);
	        editMessage = (EditText) findViewById(R.id.edit_message);
	        tvOccerance=(TextView)findViewById(R.id.tv_occurance); 
	        mContactList = new CopyOnWriteArrayList<Contact>();	        
	        // The receiver is registered before the alarm is set, so the first broadcast, which
	        // fires at once, is caught.
	        registerReceiver(mBroadcastReceiver, new IntentFilter("changehint"));
			AlarmManager al=(AlarmManager) getSystemService(ALARM_SERVICE);
			PendingIntent pi=PendingIntent.getBroadcast(this, 0, new Intent("changehint"), 0);
			// RTC does not wake the device; the alarm fires now and then every 9000 ms, and each
			// fire calls changeHintText through the receiver.
			al.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 9000, pi);
			
			 TextSwitcher hintText = (TextSwitcher)findViewById(R.id.text_hint);
			 // The factory must be in place before changeHintText calls setText on this switcher.
			 hintText.setFactory(new HintChange());
			btnfont= Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
			((Button) findViewById(R.id.btn_edit)).setTypeface(btnfont);
			((Button) findViewById(R.id.btn_cancel)).setTypeface(btnfont);
			((Button) findViewById(R.id.btn_clear)).setTypeface(btnfont);
			((Button) findViewById(R.id.btn_delete)).setTypeface(btnfont);
			((Button) findViewById(R.id.btn_templet)).setTypeface(btnfont);
			((Button) findViewById(R.id.btn_viewreceip)).setTypeface(btnfont);
		
			((Button) findViewById(R.id.btn_selectdate)).setTypeface(btnfont);
			((Button) findViewById(R.id.btn_selecttime)).setTypeface(btnfont);
			((EditText) findViewById(R.id.edit_message)).setTypeface(btnfont);
			((EditText) findViewById(R.id.edit_receipt)).setTypeface(btnfont);
			((Button) findViewById(R.id.text_totalinfo)).setTypeface(btnfont);
			((TextView) findViewById(R.id.tvRepeat)).setTypeface(btnfont);
			tvRepeatValue=(TextView)findViewById(R.id.tv_valuerepeat);
			Bundle extras = getIntent().getExtras();
			// Without extras no record is loaded: the date and time fields stay 0, objAdapter
			// stays null, and LoadTask is never started.
			if (extras != null) {
				logId = extras.getInt("logidstext");
				objAdapter=new AutoSMSAdapter(this);
				objAdapter.open();
				// The adapter is opened only around these reads and closed again; the delete
				// button opens the same objAdapter later.
				objSMSDEDetail = objAdapter.getSMSDetail(logId);
				repeatDays=objSMSDEDetail.repeatDays;
				// The remaining-occurrence count comes from the occurrence table, not from the SMS
				// record itself.
				count=	objAdapter.getOccurecneRemaning(logId).occurance;
				tvOccerance.setText(textOcce+":"+count);
				objAdapter.close();
				editMessage.setText(objSMSDEDetail.messge);
				// calculateLength returns the number of SMS parts in [0], the code units used in
				// [1] and the code units left in the current part in [2]; false means the 7-bit
				// encoding is not forced.
				int[] length=SmsMessage.calculateLength(editMessage.getText().toString(), false);
				((Button) findViewById(R.id.text_totalinfo)).setText(strSMSs+": "+length[0]+" "+strTotalCharcs+": "+length[1]+"\n"+strRemaining+": "+length[2]);
				// The stored time is split into the date and time fields, so the pickers open on
				// it and the listeners can rebuild scheduleSecond from it.
				Calendar cal = Calendar.getInstance();
				scheduleSecond=objSMSDEDetail.date;
				cal.setTimeInMillis(objSMSDEDetail.date);
				month = cal.get(Calendar.MONTH);
				date = cal.get(Calendar.DATE);
				year = cal.get(Calendar.YEAR);		 
				minute = cal.get(Calendar.MINUTE);
				hour = cal.get(Calendar.HOUR_OF_DAY);		 
				repeat=objSMSDEDetail.repeat;			
				((Button) findViewById(R.id.btn_selectdate)).setText(FunctionsUtil.convertMillSecondsToOnlyDate(this, scheduleSecond));
				((Button) findViewById(R.id.btn_selecttime)).setText(FunctionsUtil.convertMillSecondsToOnlyTime(this, scheduleSecond));
				tvRepeatValue.setText(FunctionsUtil.setRepeatText(repeat, repeatDays,this));
				// Opens the repeat screen with the current repeat code, label, day list and count.
				tvRepeatValue.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startActivity(new Intent(RescheduleSMS.this,MessageRepeat.class).putExtra("type", 1).putExtra("repeat", repeat).putExtra("repeattext", tvRepeatValue.getText().toString()).putExtra("repeat_array", repeatDays).putExtra("total", count));
					}
				});
				// LoadTask rebuilds mReceiptList from the stored record, then starts the contact
				// load from its onPostExecute.
				mLoadTask = new LoadTask();
				mLoadTask.execute();
				
			}
		
			 SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		 // The time dialog is built only once, with the loaded hour and minute; is24HourView is
		 // the inverse of the "timeformate" preference, so a true preference gives a 12-hour
		 // picker.
		 timePickerDialog = new TimePickerDialog(this, timePickerListener, hour, minute, ! mSharedPreferences.getBoolean("timeformate", false));
		} catch (Exception e) {
			e.printStackTrace();
		}
		((ImageView) findViewById(R.id.btn_hide)).setOnClickListener(new View.OnClickListener()  {
		
			@Override
			public void onClick(View v) {
				try {
					findViewById(R.id.hint_layout).setVisibility(View.GONE);
					unregisterReceiver(mBroadcastReceiver);
					((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(RescheduleSMS.this, 0, new Intent("changehint"), 0));
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
		});

		     // Clears the field only on the first focus after a contact pick, so the picked name
		     // does not stay in front of the next input.
		     editReceipt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					try {
						if(hasFocus){
							if(isContactAdded){
								editReceipt.setText("");
								isContactAdded=false;
							}
						}	
					} catch (Exception ce) {
						ce.printStackTrace();
					}
				}
			});
		     
		  
		     findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						((EditText) findViewById(R.id.edit_message)).setText("");
					} catch (Exception ce) {
						ce.printStackTrace();	
					}				
				}
			});
		     
		     findViewById(R.id.btn_selectdate).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// Ids 0 and 1 are resolved by onCreateDialog into the date and time
						// pickers; the Activity keeps a dialog after it first creates it.
						showDialog(0);
					} catch (Exception e) {
						e.printStackTrace();
							
					}
				}
			});     
		     findViewById(R.id.btn_selecttime).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						showDialog(1);
					} catch (Exception e) {
						e.printStackTrace();
							
					}
				}
			});   
		     findViewById(R.id.btn_templet).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							Intent intent=new Intent(RescheduleSMS.this, ViewTemplate.class);
							intent.putExtra("type", 1);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
								
						}
					}
				});
		     // Splits every recipient into four parallel arrays that share one index. An entry
		     // that does not split into exactly four parts leaves nulls at its slot, but the index
		     // still advances, so the arrays stay aligned; split drops trailing empty strings, so
		     // "a#b##" yields only two parts. For example, "Ann#555#-#-" fills name "Ann", number
		     // "555", email "-" and birthday "-".
		     findViewById(R.id.btn_viewreceip).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							Iterator<String> iterator = mReceiptList.iterator();
							String[] mViewReceipNameArray = new String[mReceiptList.size()];
							String[] mViewReceipNumberArray = new String[mReceiptList.size()];
							String[] mViewReceiptEmail = new String[mReceiptList.size()];
							String[] mViewReceipBday = new String[mReceiptList.size()];
							int index=0;
							while (iterator.hasNext()) {

								String[] temp = iterator.next().split("#");
								if (temp.length == 4) {
									if(!temp[0].equals(null))
									mViewReceipNameArray[index] = temp[0];
									if(!temp[1].equals(null))
									mViewReceipNumberArray[index] = temp[1];
									if(!temp[2].equals(null))
									mViewReceiptEmail[index] = temp[2];
									if(!temp[3].equals(null))
									mViewReceipBday[index] = temp[3];
								}
								index++;
							}
							Intent intent = new Intent(RescheduleSMS.this, ViewReceipt.class);
							intent.putExtra("viewreceipnumber",mViewReceipNumberArray);
							intent.putExtra("viewreceiptext", mViewReceipNameArray);
							intent.putExtra("birthdatetext",mViewReceipBday);
							intent.putExtra("emailtext", mViewReceiptEmail);
							intent.putExtra("type", 1);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
								
						}
					}
				}); 
		     
		     findViewById(R.id.btn_contact).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							Intent contact=new Intent(RescheduleSMS.this,ViewContact.class).putExtra("type", 1);
							startActivity(contact);
						} catch (Exception e) {
							e.printStackTrace();
								
						}
					}
				});
		     
		     // The save path: Validate may add the typed number to the set, then ScheduleSMS
		     // writes the record, re-arms the alarm and finishes.
		     findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
								if (Validate()) {
									ScheduleSMS();
									
								}
						} catch (Exception e) {
							e.printStackTrace();
								
						}
					}
				});		     
		     
     	findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						finish();	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
     	// Removes both the SMS row and its occurrence rows for logId, then opens the message list;
     	// objAdapter exists only when the activity was started with extras.
     	findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					objAdapter.open();
					objAdapter.deleteSMSEntry(logId);
					objAdapter.deleteOccuranceEntry(logId);
					objAdapter.close();
					finish();
					startActivity(new Intent(RescheduleSMS.this,ViewMessages.class));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
 		
     	// A comma at the end, or a newline anywhere, ends a hand-typed number. Spaces become
     	// dashes and the last character is dropped before the phone check; for example "555 1234,"
     	// becomes "555-1234", and if it passes isGlobalPhoneNumber it is stored as
     	// "555-1234#555-1234#-#-". Text of one character is ignored.
     	editReceipt.addTextChangedListener(new TextWatcher() {
 		    public void afterTextChanged(Editable s) {}
 			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
 			public void onTextChanged(CharSequence s, int start, int before, int count) {
 				try {
					if(s.length()>1){
						if(s.charAt(s.length()-1) == ',' || -1 != s.toString().indexOf("\n")){
							String addText = s.toString().replaceAll(" ","-");
							if(PhoneNumberUtils.isGlobalPhoneNumber(addText.substring(0, addText.length()-1))){
								addText=addText.substring(0, addText.length()-1);
								mReceiptList.add(addText+"#"+addText+"#-#-");
								((EditText)findViewById(R.id.edit_receipt)).setText("");
								((Button)findViewById(R.id.btn_viewreceip)).setText(getString(R.string.btn_view_receipt)+" ("+mReceiptList.size()+")");
							}else{
								editReceipt.setError(getResources().getString(R.string.invalidate_recipient));
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
 				
 			}
 		});
		
     	
     	// Every edit refreshes the SMS part and character counter, and a trailing '#' opens the
     	// placeholder popup anchored to the message field.
     	editMessage.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					int[] length=SmsMessage.calculateLength(s, false);
					((Button) findViewById(R.id.text_totalinfo)).setText(strSMSs+": "+length[0]+" "+strTotalCharcs+" "+length[1]+"\n"+strRemaining+": "+length[2]);
					 // When the whole message is a single "#", the recipient field is also
					 // cleared.
					 if(s.length()>0 && s.length()==1 && s.charAt(s.length()-1) == '#'){	
						 ((EditText)findViewById(R.id.edit_receipt)).setText("");
					 }
					if(s.length()>0 && s.charAt(s.length()-1) == '#'){
						 DemoPopupWindow dw = new DemoPopupWindow(findViewById(R.id.edit_message));
			                // Show anchored to the message field
			             dw.showLikeQuickAction();
						 
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	/**
	 * Popup whose buttons each insert a placeholder; only Buttons inside TableRows that are direct
	 * children of the inflated root get this listener.
	 */
	class DemoPopupWindow extends BetterPopupWindow implements View.OnClickListener {
        public DemoPopupWindow(View anchor) {
            super(anchor);
        }
 
        @Override protected void onCreate() {
        	try {
        		  // inflate layout

        		    LayoutInflater inflater =
        		        (LayoutInflater) anchor.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        		    ViewGroup root = (ViewGroup) inflater.inflate(R.layout.popup_grid_layout, null);

        		    // setup button events
        		    for(int i = 0, icount = root.getChildCount(); i < icount; i++) {
        		        View v = root.getChildAt(i);

        		        if(v instanceof TableRow) {
        		            TableRow row = (TableRow)v;

        		            for(int j = 0, jcount = row.getChildCount(); j < jcount; j++) {
        		                View item = row.getChildAt(j);

        		                if(item instanceof Button) {
        		                    Button b = (Button)item;
        		                    b.setOnClickListener(this);
        		                }
        		            }
        		        }
        		    }

        		    // set the inflated view as what we want to display
        		    this.setContentView(root);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
 
        /**
         * Appends the lower-cased button text plus "# " after the '#' the user already typed,
         * highlights the placeholder in yellow and moves the cursor to the end. For "Hi #" and the
         * button "Name" the text becomes "Hi #name# " with length 10, so last = 9, temp = 4 + 2 =
         * 6 and first = 3; the span [3, 9) covers "#name#". Placeholders written this way are the
         * ones ScheduleSMS looks for when it builds the type flags.
         */
        @Override
        public void onClick(View v) {
            try {
            	  Button b = (Button)v;
				
            	  ((EditText) findViewById(R.id.edit_message)).append(b.getText().toString().toLowerCase()+"# ");
            	  int last=((EditText) findViewById(R.id.edit_message)).getText().length()-1;
            	  int temp=b.getText().toString().toLowerCase().length()+2;
            	  int first=last-temp;
            	  Spannable WordtoSpan = ((EditText) findViewById(R.id.edit_message)).getText();  
            	  WordtoSpan.setSpan(new BackgroundColorSpan(Color.YELLOW), first, last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
 
            	  ((EditText)findViewById(R.id.edit_message)).setText(WordtoSpan); 
                ((EditText) findViewById(R.id.edit_message)).setSelection(((EditText) findViewById(R.id.edit_message)).getText().toString().length());
                this.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
          
        }
        
    }
	
/**
 * Called for each hint broadcast: flag 0 shows the location hint and moves to 1, flag 1 shows the
 * message hint and moves to 2, and flag 2 shows the recipient hint and goes back to 0.
 */
public void changeHintText(){
	try {
		if(hintFlag==1){
			hintFlag=2;
			((TextSwitcher) findViewById(R.id.text_hint)).setText(getString(R.string.text_messagetitle_message));
		}else if(hintFlag==0){
			hintFlag=1;
			((TextSwitcher) findViewById(R.id.text_hint)).setText(getString(R.string.text_messagetitle_location));
		}
		else if(hintFlag==2){
			hintFlag=0;
			((TextSwitcher) findViewById(R.id.text_hint)).setText(getString(R.string.text_messagetitle_recepient));
		}
	} catch (Exception e) {
		e.printStackTrace();		
	}
	}
/**
 * Makes the TextViews the TextSwitcher flips between: top-left aligned, black text, using btnfont.
 */
public class  HintChange implements ViewSwitcher.ViewFactory{
	@Override
	public View makeView() {
		TextView tv=null;
		try {
		     tv=new TextView(RescheduleSMS.this);
		    tv.setGravity(Gravity.TOP | Gravity.LEFT);
		    tv.setTypeface(btnfont);
		    tv.setTextColor(Color.parseColor("#000000"));
		   
		} catch (Exception e) {
			e.printStackTrace();
		}
		 return tv;
		
	}
	
}
public void setEditMessage(){
	
	try {
		String[] tempEmail = objSMSDEDetail.editemail.split("\uFFFD");
		String[] tempBday = objSMSDEDetail.editbday.split("\uFFFD");
		String[] tempName = objSMSDEDetail.editname.split("\uFFFD");
		String[] tempNumber = objSMSDEDetail.editnumber.split("\uFFFD");
		for (int i = 0; i < tempEmail.length; i++) {
		
			mReceiptList.add(tempName[i] + "#" +tempNumber[i] + "#" + tempEmail[i] + "#" + tempBday[i]);
		}
		
	} catch (Exception e) {
		e.printStackTrace();
	}
}
	/**
	 * Any text left in the recipient field, with dashes removed, must be a phone number: invalid
	 * text clears the field and fails, while a valid number is added with the field's raw text as
	 * both name and number. After that, the check fails when there are no recipients, when the
	 * message is blank after trimming, or when the schedule time has already passed.
	 */
	public boolean Validate() {
		try {
			String mReceiptEdittext=editReceipt.getText().toString().trim().trim().replaceAll("-", "");
		if((!mReceiptEdittext.equals(""))||(mReceiptEdittext.equals(null)))
		{
			if (!PhoneNumberUtils.isGlobalPhoneNumber(mReceiptEdittext)) {
				editReceipt.setText("");
				Toast.makeText(RescheduleSMS.this, R.string.invalidate_recipient, Toast.LENGTH_LONG).show();
				editReceipt.requestFocus();
				return false;

			}
		
	
		if (PhoneNumberUtils.isGlobalPhoneNumber(mReceiptEdittext)) {
			mReceiptList.add(editReceipt.getText() + "#" + editReceipt.getText() + "#-#-");
		}
		}
		if (mReceiptList.size() == 0) {

			Toast.makeText(RescheduleSMS.this, "Please enter receipt", Toast.LENGTH_LONG).show();

			editReceipt.requestFocus();

			return false;
		}
		if (((EditText) findViewById(R.id.edit_message)).getText().toString().trim().length() == 0) {

			Toast.makeText(RescheduleSMS.this, "Please enter Message", Toast.LENGTH_LONG).show();
			((EditText) findViewById(R.id.edit_message)).requestFocus();
			return false;

		}
		if(scheduleSecond<System.currentTimeMillis()){
			Toast.makeText(RescheduleSMS.this, "Please select future date", Toast.LENGTH_LONG).show();
			return false;
		}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;

	}

	@SuppressLint("ParserError")
	private void ScheduleSMS() {
		try {
			
			
			
			AutoSMSAdapter mAutoSMSAdapter = new AutoSMSAdapter(this);
			mAutoSMSAdapter.open();
			String messageText=((EditText) findViewById(R.id.edit_message)).getText().toString();
			SMSDetail objSMSDetail=new SMSDetail();
			String mEditEmail="";
			String mEditName="";
			String mEditNumber="";
			String mEditBday="";
			objSMSDetail.composeTime=FunctionsUtil.convertMillSecondsToDate(RescheduleSMS.this, System.currentTimeMillis());
			Iterator<String> iterator = mReceiptList.iterator();
			String mContact = "";
			String mEmail = "";
			String mBday = "";

			while (iterator.hasNext()) {

				String mReceipt = iterator.next();

				String[] temp = mReceipt.split("#");
				if (temp.length == 4) {
					if(!temp[0].equals(null)){
					// mReceiptText keeps building from its current field value; the first time it
					// is null, so string concatenation starts it with the text "null".
					mReceiptText=mReceiptText+temp[0]+",";
					mEditName = mEditName + temp[0] + "\uFFFD";
					}
					if(!temp[1].equals(null))
					mEditNumber = mEditNumber + temp[1] + "\uFFFD";
					if(!temp[2].equals(null))
					mEditEmail = mEditEmail + temp[2] + "\uFFFD";
					if(!temp[3].equals(null))
					mEditBday = mEditBday + temp[3] + "\uFFFD";

					String[] tempContact = temp[1].split(",");

					if (tempContact.length > 1) {
						for (int i = 0; i < tempContact.length; i++) {
							if(!tempContact[i].equals(null))
							mContact = mContact + tempContact[i] + ",";
						}
					} else {
						if(!tempContact[0].equals(null))
						mContact = mContact + tempContact[0] + ",";
					}

					String[] tempEmail = temp[2].split(",");
					if (tempEmail.length > 1) {
						for (int i = 0; i < tempEmail.length; i++) {
							if(!tempEmail[i].equals(null))
							mEmail = mEmail + tempEmail[i] + ",";
						}
					} else {
						if(!tempEmail[0].equals(null))
						mEmail = mEmail + tempEmail[0] + ",";
					}
					String[] tempBday = temp[3].split(",");
					if (tempBday.length > 1) {
						for (int i = 0; i < tempBday.length; i++) {
							if(!tempBday[i].equals(null))
							mBday = mBday + tempBday[i] + ",";
						}
					} else {
						if(!tempBday[0].equals(null))
						mBday = mBday + tempBday[0] + ",";
					}
				}

			}

			// Each list ends with one separator after its last item, which these trims remove; an
			// empty list has no separator and is left unchanged.
			if (mContact.contains(",")) {
				
				mContact = mContact.substring(0, mContact.length() - 1);
			}
			if (mReceiptText.contains(",")) {
				
				// Removes the leading "null" text that concatenation gave the first time, when the
				// field was null.
				mReceiptText = mReceiptText.substring(0, mReceiptText.length() - 1).replace("null", "");
			}
			if (mBday.contains(",")) {

				mBday = mBday.substring(0, mBday.length() - 1);

			}
			if (mEmail.contains(",")) {
				

				mEmail = mEmail.substring(0, mEmail.length() - 1).replace("null", "");

			}
			
			if (mEditBday.contains("\uFFFD")) {
				mEditBday = mEditBday.substring(0, mEditBday.length() - 1);

			}

			if (mEditEmail.contains("\uFFFD")) {
				mEditEmail = mEditEmail.substring(0, mEditEmail.length() - 1);

			}
			if (mEditName.contains("\uFFFD")) {
				mEditName = mEditName.substring(0, mEditName.length() - 1);

			}
			if (mEditNumber.contains("\uFFFD")) {
				mEditNumber = mEditNumber.substring(0, mEditNumber.length() - 1);

			}
			
			// Five comma-separated flags, one each for #name#, #email#, #birthdate#, #first name#
			// and #last name#, set to 1 when the message contains that placeholder; for example
			// "Hi #name#" gives "1,0,0,0,0".
			String typeList="";
			
			// logid identifies the existing row that updateMessage changes; active is set to 1.
			objSMSDetail.logid=logId;
			objSMSDetail.active=1;
			objSMSDetail.messge=messageText;
			objSMSDetail.recieptnist=mContact;
			objSMSDetail.date=scheduleSecond;
			objSMSDetail.repeat=repeat;
			objSMSDetail.bday=mBday;
			objSMSDetail.editname=mEditName;
			objSMSDetail.editnumber=mEditNumber;
			objSMSDetail.editbday=mEditBday;
			objSMSDetail.editemail=mEditEmail;
			objSMSDetail.repeatDays=repeatDays;
			objSMSDetail.email=mEmail;
			objSMSDetail.reciptDetail=mReceiptText;
			
			if(messageText.contains("#name#")){
				typeList=typeList+"1,";
			}else{
				typeList=typeList+"0,";
			}
			
			if(messageText.contains("#email#")){
				typeList=typeList+"1,";
			}else{
				typeList=typeList+"0,";
			}
			
			if(messageText.contains("#birthdate#")){
				typeList=typeList+"1,";
			}else{
				typeList=typeList+"0,";
			}
			
			if(messageText.contains("#first name#")){
				typeList=typeList+"1,";
			}else{
				typeList=typeList+"0,";
			}
			if(messageText.contains("#last name#")){
				typeList=typeList+"1";
			}else{
				typeList=typeList+"0";
			}
			objSMSDetail.type=typeList;
			mAutoSMSAdapter.updateMessage(objSMSDetail, count);
			mAutoSMSAdapter.close();
			// Runs after the update has been committed, so the earliest-time query already sees
			// the new schedule.
			ScheduleNewMessage();
			 mReceiptText = "";
			 // finish() only marks the activity to close; the lines after it still run and reset
			 // the recipient state.
			 finish();
			mReceiptList = null;
			mReceiptList = new HashSet<String>();
			btnViewReceipt.setText(getResources().getString(R.string.btn_view_receipt) + mReceiptList.size() + ")");
			((EditText) findViewById(R.id.edit_message)).setText("");
			((EditText) findViewById(R.id.edit_receipt)).setText("");
			Toast.makeText(RescheduleSMS.this, "Message is successfully scheduled",
					Toast.LENGTH_LONG).show();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Gets the earliest scheduled time and the rows at that time, and sets an RTC_WAKEUP alarm
	 * only when at least one row exists. The PendingIntent always uses the same action and request
	 * code 0, so AlarmManager.set replaces any earlier alarm made from it rather than adding a
	 * second one.
	 */
	public void ScheduleNewMessage(){
		try {
			
		
			  AutoSMSAdapter objAutoSMSAdapter=  new AutoSMSAdapter(RescheduleSMS.this);
			  objAutoSMSAdapter.open() ;
		long minTime=	 objAutoSMSAdapter.getMinScheduleTime();	
		Cursor cursor=	 objAutoSMSAdapter.getALLEntryByTime(minTime);
		if(cursor.getCount()>0){
			
			AlarmManager alarm=(AlarmManager) this.getSystemService(ALARM_SERVICE);
			 Intent intent=new Intent("com.weldenia.reciever.SMSReciever.ACTION_ALARM");
			PendingIntent pi=PendingIntent.getBroadcast(RescheduleSMS.this, 0,intent , 0);
			alarm.set(AlarmManager.RTC_WAKEUP, minTime,pi);
				
		}
		cursor.close();
		 objAutoSMSAdapter.close() ;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	public static void SetReceipt(Context context) {
		try {
			String tempSet=PreferenceManager.getDefaultSharedPreferences(context).getString("msgrecept", null);
			if(tempSet!=null){
				String[] receiptDetail=tempSet.split("\uFFFD");
				for(int i=0;i<receiptDetail.length;i++){
					mReceiptList.add(receiptDetail[i]);
				}
				btnViewReceipt.setText(context.getResources().getString(R.string.btn_view_receipt) +" ("+ mReceiptList.size() + ")");
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Takes hs itself as the recipient set, not a copy, so later changes to hs by the caller show
	 * up here.
	 */
	public static void SetReceiptFromViewReceipt(Context context,HashSet<String> hs) {
		try {
			mReceiptList=hs;
			btnViewReceipt.setText(context.getString(R.string.btn_view_receipt) +" ("+ mReceiptList.size() + ")");
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	   public LoadTask mLoadTask;
	

	/**
	 * Shows a progress dialog, rebuilds the recipients in the background, then on code 1 updates
	 * the button count and starts LoadContactTask; code 0 shows the error in a toast.
	 */
	private class LoadTask extends AsyncTask<Void, Void, BasicResponse> {
		/**
		 * Created when new LoadTask() runs on the UI thread in onCreate, before execute.
		 */
		private ProgressDialog dialog = new ProgressDialog(RescheduleSMS.this);

		protected void onPreExecute() {
			try {
				dialog.setMessage("Please wait...");
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected BasicResponse doInBackground(Void... params) {
			BasicResponse bResp = new BasicResponse();
			try {
				setEditMessage();	
				bResp.setCode(1);

			} catch (Exception e) {
				bResp.setCode(0);
				bResp.setDescription(e.getMessage());
				e.printStackTrace();
			}
			return bResp;
		}

		protected void onPostExecute(BasicResponse result) {
			try {
				if (dialog != null) {

					dialog.dismiss();
				}

				if (result.getCode() == 1) {
					btnViewReceipt.setText(getResources().getString(R.string.btn_view_receipt) +" ("+ mReceiptList.size() + ")");
				
					mLoadTask=null;
	              
					mContactTask=new LoadContactTask();
					mContactTask.execute();
				}
				if (result.getCode() == 0) {

					Toast.makeText(getBaseContext(),"Error: " + result.getDescription(),Toast.LENGTH_LONG).show();

				}
				mLoadTask=null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
			

	/**
	 * Reads every phone row, sorted by display name, into Contact objects: name, number with
	 * dashes removed, contact id and phone type. A contact with several numbers yields one entry
	 * for each number.
	 */
	public void FillUpList(){
		try {
			Cursor c = getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE },
					null, null,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " asc");
			if (c.moveToFirst()) {
				do {
					 Contact contact=new Contact(c.getString(1), c.getString(2).replace("-", ""), c.getInt(0), c.getInt(3));
					 mContactList.add(contact); 
				} while (c.moveToNext());

			}
			c.close();	
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	LoadContactTask mContactTask;
	/**
	 * Runs FillUpList off the UI thread, then attaches the suggestion adapter; a clicked item is
	 * looked up by position in suggestions, the list the filter last produced.
	 */
	private class LoadContactTask extends AsyncTask<Void, Void, BasicResponse> {

		protected void onPreExecute() {
		}

		protected BasicResponse doInBackground(Void... params) {
			BasicResponse bResp = new BasicResponse();
			try {
				FillUpList();
				bResp.setCode(1);

			} catch (Exception e) {
				bResp.setCode(0);
			}
			return bResp;
		}

		protected void onPostExecute(BasicResponse result) {
			try {
			
                  mContactTask=null;
				if (result.getCode() == 1) {
					
              try {
            	editReceipt.setAdapter(new AutoContactAdapter(RescheduleSMS.this, R.layout.contact_item, mContactList));
            	editReceipt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            	   @Override
	   				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            		   try {
		            		    GetNumberList(suggestions.get(position));
		            		    
							} catch (Exception ce) {
								ce.printStackTrace();
							}
	    			   }
            	});
            	editReceipt.setText("");
              } catch (Exception ce) {
				ce.printStackTrace();
			                   }
				}
				if (result.getCode() == 0) {
					try {
						Toast.makeText(getBaseContext(),"Error: " + result.getDescription(), Toast.LENGTH_LONG).show();
					} catch (Exception ce) {
						ce.printStackTrace();
					}
                    }
			
		} catch (Exception e) {
			e.printStackTrace();
		                }
			}
	}
	
	/**
	 * items is the list handed to ArrayAdapter, so the adapter's clear and add change it, and the
	 * contact list passed in with it. itemsAll is a clone taken at construction, so filtering
	 * always searches every contact. The constructor also gives the activity a new, empty
	 * suggestions list.
	 */
	public class AutoContactAdapter extends ArrayAdapter<Contact> {

		private CopyOnWriteArrayList<Contact> items;
		private CopyOnWriteArrayList<Contact> itemsAll;
		 
		private int viewResourceId;

		@SuppressWarnings("unchecked")
		public AutoContactAdapter(Context context, int viewResourceId, CopyOnWriteArrayList<Contact> items) {
			super(context, viewResourceId, items);
			this.items = items;
			this.itemsAll = (CopyOnWriteArrayList<Contact>) items.clone();
			RescheduleSMS.this.suggestions = new CopyOnWriteArrayList<Contact>();
			this.viewResourceId = viewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try {
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(viewResourceId, null);
				}
				// Reads from the same list the adapter shows, so positions match the filtered
				// rows.
				Contact contact = items.get(position);
				if (contact != null) {
					TextView tvname = (TextView) v.findViewById(R.id.tvname);
					TextView tvnumber = (TextView) v.findViewById(R.id.tvnumber);
					CheckBox mCheckBox = (CheckBox) v.findViewById(R.id.contact_select);
					// The row layout has a selection checkbox, which is hidden in these
					// suggestions.
					mCheckBox.setVisibility(View.INVISIBLE);
					tvname.setText(contact.getName());
					tvnumber.setText(contact.getNumber());
				}

			} catch (Exception ce) {
				ce.printStackTrace();
			}
			return v;
		}

		@Override
		public Filter getFilter() {
			return nameFilter;
		}

		/**
		 * Case-insensitive, in two passes: names that start with the typed text come first, then
		 * names that only contain it and are not already listed. For "an", "Anna" comes before
		 * "Joan". The results point at the shared suggestions list.
		 */
		Filter nameFilter = new Filter() {
			// Puts the chosen contact's name into the text field.
			public String convertResultToString(Object resultValue) {
				String str = "";
				try {
					str = ((Contact) resultValue).getName();
				} catch (Exception ce) {
					ce.printStackTrace();
				}
				return str;
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results;
				if (constraint != null) {
					results = new FilterResults();
					try {
						suggestions.clear();
						for (Contact customer : itemsAll) {
							if (customer.getName().toLowerCase().startsWith(constraint.toString().toLowerCase()))
								suggestions.add(customer);
						}
						for (Contact customer : itemsAll) {
							if (customer.getName().toLowerCase().contains(constraint.toString().toLowerCase()))
								if (!suggestions.contains(customer))
									suggestions.add(customer);
							results.values = suggestions;
							results.count = suggestions.size();
						}

						return results;
					} catch (Exception ce) {
						ce.printStackTrace();
					}

				} else {
					results = new FilterResults();
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				try {
					CopyOnWriteArrayList<Contact> filteredList = (CopyOnWriteArrayList<Contact>) results.values;
					if (results != null && results.count > 0) {
						clear();
						for (Contact c : filteredList) {
							add(c);
						}
						notifyDataSetChanged();
					}
				} catch (Exception ce) {
					ce.printStackTrace();
				}

			}
		};

	}
	/**
	 * Shared by the filter and the item-click handler; it stays null until LoadContactTask
	 * attaches AutoContactAdapter.
	 */
	private CopyOnWriteArrayList<Contact> suggestions;
	
	
	/**
	 * Looks up the contact's email and birthday event; when a contact has several, the last row
	 * read wins, and "-" is used when there is none. It then adds the four-part entry, refreshes
	 * the count and moves focus to the message. isContactAdded makes the next focus on the
	 * recipient field clear the picked name.
	 */
	public void GetNumberList(Contact contact) {
		String email = "-";
		String birthday = "-";
		Cursor emailCur = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { String.valueOf(contact.contactid) }, null);
		while (emailCur.moveToNext()) {
			email = emailCur.getString(emailCur
					.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

		}

		emailCur.close();

		ContentResolver bd = getContentResolver();

		// The numeric contact id and the constant type values are joined straight into the
		// selection string, so no selection arguments are needed.
		Cursor bdc = bd.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Event.START_DATE }, ContactsContract.CommonDataKinds.Event.CONTACT_ID + " = " + String.valueOf(contact.contactid) + " AND "
				+ ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = " + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY,
				null, ContactsContract.Contacts.DISPLAY_NAME);

		if (bdc.getCount() > 0) {
			while (bdc.moveToNext()) {
				birthday = bdc.getString(0);

			}
		}

		bdc.close();
		mReceiptList.add(contact.getName() + "#" + contact.getNumber() + "#" + email + "#" + birthday);
		((Button) findViewById(R.id.btn_viewreceip)).setText(getString(R.string.btn_view_receipt) + " (" + mReceiptList.size() + ")");
		
		((EditText) findViewById(R.id.edit_message)).requestFocus();
		isContactAdded=true;
		
	
	}
	
	TimePickerDialog timePickerDialog;
	/**
	 * Id 0 builds a date picker from the current date fields; id 1 returns the time dialog built
	 * in onCreate; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog;
		
		switch (id) {
		case 0:
			dialog = new DatePickerDialog(this, datePickerListener, year, month, date);
			break;
		case 1:
			dialog = timePickerDialog;
			break;
			default:
			dialog  = null;
			break;
		}
		return dialog;
	}
	
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
		 
		  // Rebuilds scheduleSecond from the stored date and the new time, with seconds set to 0
		  // and milliseconds left as Calendar.getInstance() had them. For example, the stored day
		  // with 14:30 gives that day at 14:30:00. The dialog and picker are updated too, so the
		  // next opening shows the same time.
		  public void onTimeSet(TimePicker view, int selectedHour,int selectedMinute) {
				  hour = selectedHour;
				  minute = selectedMinute;
				  Calendar c=Calendar.getInstance();
				  c.set(Calendar.YEAR, year);
				  c.set(Calendar.MONTH, month);
				  c.set(Calendar.DATE, date);
				  c.set(Calendar.HOUR_OF_DAY, hour);
				  c.set(Calendar.MINUTE, minute);
				  c.set(Calendar.SECOND, 0);
				  scheduleSecond=c.getTimeInMillis();
				  timePickerDialog.updateTime(selectedHour, selectedMinute);
				  view.setCurrentHour(selectedHour);
				  view.setCurrentMinute(selectedMinute);
				  ((Button) findViewById(R.id.btn_selecttime)).setText(FunctionsUtil.convertMillSecondsToOnlyTime(RescheduleSMS.this, c.getTimeInMillis()));	  
		  }
		 };
	
	/**
	 * The picker reports a 0-based month, which matches Calendar.MONTH; the date is combined with
	 * the stored hour and minute.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener   = new DatePickerDialog.OnDateSetListener() {
		
		// when dialog box is closed, below method will be called.
		  public void onDateSet(DatePicker view, int selectedYear,int selectedMonth, int selectedDay) {
				  year = selectedYear;
				  month = selectedMonth;
				  date = selectedDay;
				  Calendar c=Calendar.getInstance();
				  c.set(Calendar.YEAR, year);
				  c.set(Calendar.MONTH, month);
				  c.set(Calendar.DATE, date);
				  c.set(Calendar.HOUR_OF_DAY, hour);
				  c.set(Calendar.MINUTE, minute);
				  c.set(Calendar.SECOND, 0);
				  scheduleSecond=c.getTimeInMillis();
				  ((Button) findViewById(R.id.btn_selectdate)).setText(FunctionsUtil.convertMillSecondsToOnlyDate(RescheduleSMS.this, c.getTimeInMillis()));
		  }
		 };
		 
		 
/**
 * Called from outside with a plain repeat choice; repeatDays is reset to "-" because this choice
 * has no day list, and the label and occurrence count are refreshed.
 */
public static  void GetRepeatValue(String text,int value,int mCount){
	tvRepeatValue.setText(text);
	repeat=value;
	count=mCount;
	repeatDays="-";
	tvOccerance.setText(textOcce+":"+count);
}
/**
 * Called from outside with a day list; repeat is always set to 99999 in this case, and the list is
 * kept in repeatDays.
 */
public static  void GetRepeatDaysValue(String text,String value,int mCount){
	tvRepeatValue.setText(text);
	repeat=99999;
	repeatDays=value;
	count=mCount;
	tvOccerance.setText(textOcce+":"+count);
}
/**
 * Appends non-empty text at the end of the message; the message watcher then refreshes the counter
 * and reacts to a trailing '#'.
 */
public static void  GetTextFromotherScreen(String text){
	try {
		if(text.length()>0){
			editMessage.append(text);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

}
