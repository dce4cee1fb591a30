/*
 * Shows the app's help text: fifteen text views get their help strings and one of two bundled
 * Roboto fonts, and a dark colour scheme is applied when the stored theme is 2. Four title buttons
 * share one click listener, and each closes this screen and opens another. Setup and clicks sit in
 * try blocks, so any exception is only printed and the screen stays open with whatever was set
 * before the failure.
 */
package com.weldenia.autosmspro;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.weldenia.data.PreferenceSetting;

public class Help extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Everything below runs inside one try. If loading a font or looking up a view throws,
		// none of the later texts, fonts, listeners or theme colours are applied.
		try {
			setContentView(R.layout.help);
			// Both fonts are loaded once from the app assets and reused for all fifteen views.
			// Views 1, 6, 8 and 14 get bold and the rest get regular.
			Typeface robotoregular = Typeface.createFromAsset(getAssets(),
					"Roboto-Regular.ttf");
			Typeface robotobold = Typeface.createFromAsset(getAssets(),
					"Roboto-Bold.ttf");
			((TextView) findViewById(R.id.text1))
					.setText(getString(R.string.text_help1));
			((TextView) findViewById(R.id.text2))
					.setText(getString(R.string.text_help2));
			((TextView) findViewById(R.id.text3))
					.setText(getString(R.string.text_help3));
			((TextView) findViewById(R.id.text4))
					.setText(getString(R.string.text_help4));
			((TextView) findViewById(R.id.text5))
					.setText(getString(R.string.text_help5));
			((TextView) findViewById(R.id.text6))
					.setText(getString(R.string.text_help6));
			((TextView) findViewById(R.id.text7))
					.setText(getString(R.string.text_help7));
			((TextView) findViewById(R.id.text8))
					.setText(getString(R.string.text_help8));
			((TextView) findViewById(R.id.text9))
					.setText(getString(R.string.text_help9));
			((TextView) findViewById(R.id.text10))
					.setText(getString(R.string.text_help10));
			((TextView) findViewById(R.id.text11))
					.setText(getString(R.string.text_help11));
			((TextView) findViewById(R.id.text12))
					.setText(getString(R.string.text_help12));
			((TextView) findViewById(R.id.text13))
					.setText(getString(R.string.text_help13));
			((TextView) findViewById(R.id.text14))
					.setText(getString(R.string.text_help14));
			((TextView) findViewById(R.id.text15))
					.setText(getString(R.string.text_help15));
			((TextView) findViewById(R.id.text1)).setTypeface(robotobold);
			((TextView) findViewById(R.id.text2)).setTypeface(robotoregular);
			((TextView) findViewById(R.id.text3)).setTypeface(robotoregular);
			((TextView) findViewById(R.id.text4)).setTypeface(robotoregular);
			((TextView) findViewById(R.id.text5)).setTypeface(robotoregular);
			((TextView) findViewById(R.id.text6)).setTypeface(robotobold);
			((TextView) findViewById(R.id.text7)).setTypeface(robotoregular);
			((TextView) findViewById(R.id.text8)).setTypeface(robotobold);
			((TextView) findViewById(R.id.text9)).setTypeface(robotoregular);
			((TextView) findViewById(R.id.text10)).setTypeface(robotoregular);
			((TextView) findViewById(R.id.text11)).setTypeface(robotoregular);
			((TextView) findViewById(R.id.text12)).setTypeface(robotoregular);
			((TextView) findViewById(R.id.text13)).setTypeface(robotoregular);
			((TextView) findViewById(R.id.text14)).setTypeface(robotobold);
			((TextView) findViewById(R.id.text15)).setTypeface(robotoregular);

			((ImageButton) findViewById(R.id.btn_newsmstitle))
					.setOnClickListener(mClickListener);
			((ImageButton) findViewById(R.id.btn_schedulesmstitle))
					.setOnClickListener(mClickListener);
			((ImageButton) findViewById(R.id.btn_smshistorytitle))
					.setOnClickListener(mClickListener);
			((ImageButton) findViewById(R.id.btn_smslogtitle))
					.setOnClickListener(mClickListener);

			// onCreate already runs on the UI thread, so runOnUiThread executes this Runnable
			// right away, before onCreate returns. An exception thrown inside it therefore reaches
			// the surrounding catch.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PreferenceManager.getDefaultSharedPreferences(Help.this);
					// The theme comes from the PreferenceSetting singleton, built from the
					// application context. Only the value 2 changes anything; any other value
					// keeps the colours defined in the layout.
					PreferenceSetting themesharedPreferences = PreferenceSetting
							.getInstance(getApplicationContext());
					if (themesharedPreferences.getTheme() == 2) {
						// In the dark theme, the whole layout background is darkened first, then
						// every text view gets white text.
						findViewById(R.id.mainlayout).setBackgroundColor(
								getResources().getColor(
										R.color.darkbackgroundcolor));
						((TextView) findViewById(R.id.text1)).setTextColor(getResources().getColor(R.color.theme_white));
						((TextView) findViewById(R.id.text2)).setTextColor(getResources().getColor(R.color.theme_white));
						((TextView) findViewById(R.id.text3)).setTextColor(getResources().getColor(R.color.theme_white));
						((TextView) findViewById(R.id.text4)).setTextColor(getResources().getColor(R.color.theme_white));
						((TextView) findViewById(R.id.text5)).setTextColor(getResources().getColor(R.color.theme_white));
						((TextView) findViewById(R.id.text6)).setTextColor(getResources().getColor(R.color.theme_white));
						((TextView) findViewById(R.id.text7)).setTextColor(getResources().getColor(R.color.theme_white));
						((TextView) findViewById(R.id.text8)).setTextColor(getResources().getColor(R.color.theme_white));
						((TextView) findViewById(R.id.text9)).setTextColor(getResources().getColor(R.color.theme_white));
						((TextView) findViewById(R.id.text10)).setTextColor(getResources().getColor(R.color.theme_white));
						((TextView) findViewById(R.id.text11)).setTextColor(getResources().getColor(R.color.theme_white));
						((TextView) findViewById(R.id.text12)).setTextColor(getResources().getColor(R.color.theme_white));
						((TextView) findViewById(R.id.text13)).setTextColor(getResources().getColor(R.color.theme_white));
						((TextView) findViewById(R.id.text14)).setTextColor(getResources().getColor(R.color.theme_white));
						((TextView) findViewById(R.id.text15)).setTextColor(getResources().getColor(R.color.theme_white));

						// Each of the fifteen text views also gets its own background, fetched
						// from resources separately for each view.
						findViewById(R.id.text1).setBackgroundDrawable(
								getResources().getDrawable(
										R.drawable.darkimageviewbackgroundshape));
						findViewById(R.id.text2).setBackgroundDrawable(
								getResources().getDrawable(
										R.drawable.darkimageviewbackgroundshape));
						findViewById(R.id.text3).setBackgroundDrawable(
								getResources().getDrawable(
										R.drawable.darkimageviewbackgroundshape));
						findViewById(R.id.text4).setBackgroundDrawable(
								getResources().getDrawable(
										R.drawable.darkimageviewbackgroundshape));
						findViewById(R.id.text5).setBackgroundDrawable(
								getResources().getDrawable(
										R.drawable.darkimageviewbackgroundshape));
						findViewById(R.id.text6).setBackgroundDrawable(
								getResources().getDrawable(
										R.drawable.darkimageviewbackgroundshape));
						findViewById(R.id.text7).setBackgroundDrawable(
								getResources().getDrawable(
										R.drawable.darkimageviewbackgroundshape));
						findViewById(R.id.text8).setBackgroundDrawable(
								getResources().getDrawable(
										R.drawable.darkimageviewbackgroundshape));
						findViewById(R.id.text9).setBackgroundDrawable(
								getResources().getDrawable(
										R.drawable.darkimageviewbackgroundshape));
						findViewById(R.id.text10).setBackgroundDrawable(
								getResources().getDrawable(
										R.drawable.darkimageviewbackgroundshape));
						findViewById(R.id.text11).setBackgroundDrawable(
								getResources().getDrawable(
										R.drawable.darkimageviewbackgroundshape));
						findViewById(R.id.text12).setBackgroundDrawable(
								getResources().getDrawable(
										R.drawable.darkimageviewbackgroundshape));
						findViewById(R.id.text13).setBackgroundDrawable(
								getResources().getDrawable(
										R.drawable.darkimageviewbackgroundshape));
						findViewById(R.id.text14).setBackgroundDrawable(
								getResources().getDrawable(
										R.drawable.darkimageviewbackgroundshape));
						findViewById(R.id.text15).setBackgroundDrawable(
								getResources().getDrawable(
										R.drawable.darkimageviewbackgroundshape));

					}
				}
			});
		} catch (Exception e) {
			// The exception is only printed. The activity is neither finished nor reported to the
			// user.
			e.printStackTrace();
		}
	}

	/**
	 * This adds nothing to the base class's onDestroy.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * One listener serves all four title buttons. It finds the clicked button by comparing
	 * references with findViewById, so each id must stay unique in the help layout.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {

				// Each branch calls finish() and then startActivity. The new screen still starts
				// after finish(), and because Help is gone from the back stack, Back from the new
				// screen does not return here.
				if (v == findViewById(R.id.btn_newsmstitle)) {
					finish();
					startActivity(new Intent(Help.this,
							ComposeSingleSMS.class));
				}

				if (v == findViewById(R.id.btn_schedulesmstitle)) {
					finish();
					// ViewMessages is opened with the int extra "type" set to 1. The branch for
					// btn_smslogtitle is the only one that differs in target besides this extra.
					startActivity(new Intent(Help.this,
							ViewMessages.class).putExtra(
							"type", 1));
				}

				if (v == findViewById(R.id.btn_smshistorytitle)) {
					finish();
					startActivity(new Intent(Help.this,
							DisplayMessageThread.class));
				}

				if (v == findViewById(R.id.btn_smslogtitle)) {
					finish();
					startActivity(new Intent(Help.this,
							DeliveryLog.class));
				}
			} catch (Exception e) {
				// A failure while starting a screen is only printed. Because finish() has already
				// run, this screen still closes.
				e.printStackTrace();
			}
		}
	};
}
