/*
 * Shows a static about screen: it inflates the layout, makes the toolbar's navigation button close
 * the activity, and fills four text views from string resources. Any exception during this setup
 * is printed, and the screen keeps whatever was set before it.
 */
package com.weldenia.autosmspro;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

public class About extends Activity {
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);	
		try
		{
			setContentView(R.layout.about);
			Toolbar mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
			// The toolbar's back arrow just finishes this activity and returns to the previous
			// screen.
			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
					
				}
			});
			((TextView)findViewById(R.id.abouttext1)).setText(getString(R.string.text_about1));
			((TextView)findViewById(R.id.abouttext2)).setText(getString(R.string.text_about2));
			((TextView)findViewById(R.id.abouttext3)).setText(getString(R.string.text_about3));
			((TextView)findViewById(R.id.abouttext4)).setText(getString(R.string.text_about4));
			
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();	
		
	}

}
