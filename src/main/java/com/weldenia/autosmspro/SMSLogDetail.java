/*
 * Shows the details of one logged SMS: the send time, the message text, the recipient text and the
 * sent and delivered status, all taken from the launching intent's extras. onCreate applies fonts,
 * fills the fields and, for theme 2, swaps in dark backgrounds and white text. One click listener
 * is shared by the four title buttons, and each button closes this screen and opens another one.
 * Every step of the setup runs inside a single try block, so the first exception skips all of the
 * steps after it.
 */
package com.weldenia.autosmspro;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.PreferenceSetting;

public class SMSLogDetail extends BaseActivity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		try {

			// Both fonts are loaded before setContentView. If a font asset is missing, the
			// exception goes to the catch, the layout is never set and the screen stays empty.
			Typeface robotoregular = Typeface.createFromAsset(getAssets(),
					"Roboto-Regular.ttf");
			Typeface robotobold = Typeface.createFromAsset(getAssets(),
					"Roboto-Bold.ttf");

			setContentView(R.layout.viewlogdetail);

			((TextView) findViewById(R.id.tvtime)).setTypeface(robotoregular);
			((TextView) findViewById(R.id.tvmessage)).setTypeface(robotoregular);
			((TextView) findViewById(R.id.tvreceipt)).setTypeface(robotoregular);
			((TextView) findViewById(R.id.tvtitledelivered))
					.setTypeface(robotoregular);
			((TextView) findViewById(R.id.tvtitlesent))
					.setTypeface(robotoregular);

			((TextView) findViewById(R.id.tvtimettitle)).setTypeface(robotobold);
			((TextView) findViewById(R.id.tvmessagetitle))
					.setTypeface(robotobold);
			((TextView) findViewById(R.id.tvreceipttitle))
					.setTypeface(robotobold);

			// Without extras only the fonts are applied, so the buttons get no listeners and the
			// theme is not applied.
			Bundle extras = getIntent().getExtras();

			if (extras != null) {

				((TextView) findViewById(R.id.tvtime))
						.setText(FunctionsUtil.convertMillSecondsToDate(this,
								Long.parseLong(extras.getString("scheduletime"))));
				((TextView) findViewById(R.id.tvmessage)).setText(extras
						.getString("messagetext"));
				((TextView) findViewById(R.id.tvreceipt)).setText(extras
						.getString("receiptext"));

				// The delivered status has three cases: 1 shows the online icon, 0 shows the
				// offline icon, and any other value (for example -1) hides both the label and the
				// icon. A missing key falls back to 0, so it shows as offline rather than hidden.
				if (extras.getInt("singlereceiptdelivered", 0) == 1)
					((ImageView) findViewById(R.id.delivered))
							.setBackgroundResource(R.drawable.ic_online);
				else if (extras.getInt("singlereceiptdelivered", 0) == 0)
					((ImageView) findViewById(R.id.delivered))
							.setBackgroundResource(R.drawable.ic_offline);
				else {
					((TextView) findViewById(R.id.tvtitledelivered))
							.setVisibility(View.INVISIBLE);
					((ImageView) findViewById(R.id.delivered))
							.setVisibility(View.INVISIBLE);
				}

				// The sent status uses the same three-way rule and default as the delivered
				// status.
				if (extras.getInt("singlereceiptsent", 0) == 1)
					((ImageView) findViewById(R.id.sent))
							.setBackgroundResource(R.drawable.ic_online);
				else if (extras.getInt("singlereceiptsent", 0) == 0)
					((ImageView) findViewById(R.id.sent))
							.setBackgroundResource(R.drawable.ic_offline);
				else {
					((TextView) findViewById(R.id.tvtitlesent))
							.setVisibility(View.INVISIBLE);
					((ImageView) findViewById(R.id.sent))
							.setVisibility(View.INVISIBLE);
				}
				((ImageButton) findViewById(R.id.btn_newsmstitle))
						.setOnClickListener(mClickListener);
				((ImageButton) findViewById(R.id.btn_schedulesmstitle))
						.setOnClickListener(mClickListener);
				((ImageButton) findViewById(R.id.btn_smshistorytitle))
						.setOnClickListener(mClickListener);
				((ImageButton) findViewById(R.id.btn_smslogtitle))
						.setOnClickListener(mClickListener);

				PreferenceSetting sharedPreferences = PreferenceSetting
						.getInstance(getApplicationContext());

				// Only theme value 2 changes anything here. Any other value keeps the colours from
				// the layout.
				if (sharedPreferences.getTheme() == 2) {
					findViewById(R.id.mainlayout).setBackgroundColor(
							getResources().getColor(
									R.color.darkbackgroundcolor));

					findViewById(R.id.reportlayout).setBackgroundColor(
							getResources().getColor(
									R.color.darkbackgroundcolor));
					((TextView) findViewById(R.id.tvtime))
							.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.darkimageviewbackgroundshape));
					((TextView) findViewById(R.id.tvmessage))
							.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.darkimageviewbackgroundshape));
					((TextView) findViewById(R.id.tvreceipt))
							.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.darkimageviewbackgroundshape));
					((TextView) findViewById(R.id.tvtimettitle))
							.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.darkimageviewbackgroundshape));
					((TextView) findViewById(R.id.tvmessagetitle))
							.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.darkimageviewbackgroundshape));
					((TextView) findViewById(R.id.tvreceipttitle))
							.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.darkimageviewbackgroundshape));
					
					
					((TextView) findViewById(R.id.tvtime)).setTextColor(getResources().getColor(
								R.color.theme_white));
					
					((TextView) findViewById(R.id.tvmessage)).setTextColor(getResources().getColor(
							R.color.theme_white));
					
					((TextView) findViewById(R.id.tvreceipt)).setTextColor(getResources().getColor(
							R.color.theme_white));
					

					((TextView) findViewById(R.id.tvtimettitle))
							.setTextColor(getResources().getColor(
									R.color.theme_white));
					
					((TextView) findViewById(R.id.tvmessagetitle))
							.setTextColor(getResources().getColor(
									R.color.theme_white));
					((TextView) findViewById(R.id.tvreceipttitle))
							.setTextColor(getResources().getColor(
									R.color.theme_white));


					((TextView) findViewById(R.id.tvtitledelivered))
							.setTextColor(getResources().getColor(
									R.color.theme_white));

					((TextView) findViewById(R.id.tvtitlesent))
							.setTextColor(getResources().getColor(
									R.color.theme_white));

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One listener serves all four title buttons. It finds the clicked button by comparing view
	 * identity with findViewById. The extra "type" on the ViewMessages intents picks the scheduled
	 * list (1) or the history list (0).
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View pV) {
			try {

				if (pV == SMSLogDetail.this.findViewById(R.id.btn_newsmstitle)) {
					// finish() runs before startActivity, so pressing back in the new screen does
					// not return here. The same order is used in each branch.
					SMSLogDetail.this.finish();
					startActivity(new Intent(SMSLogDetail.this,
							ComposeSingleSMS.class));
				}

				if (pV == SMSLogDetail.this
						.findViewById(R.id.btn_schedulesmstitle)) {
					SMSLogDetail.this.finish();
					startActivity(new Intent(SMSLogDetail.this,
							ViewMessages.class).putExtra("type", 1));
				}

				if (pV == SMSLogDetail.this
						.findViewById(R.id.btn_smshistorytitle)) {
					SMSLogDetail.this.finish();
					startActivity(new Intent(SMSLogDetail.this,
							ViewMessages.class).putExtra("type", 0));
				}

				if (pV == SMSLogDetail.this.findViewById(R.id.btn_smslogtitle)) {
					SMSLogDetail.this.finish();
					startActivity(new Intent(SMSLogDetail.this,
							DeliveryLog.class));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

	}
}
