package com.weldenia.autosmspro;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by Home when the stored licence value is "0": tells the user that the app is not
 * licensed. Nothing here changes the stored value.
 */
public class LiecenceScreen extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.liecence);
	}
}
