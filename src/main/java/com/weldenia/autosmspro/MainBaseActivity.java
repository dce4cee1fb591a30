/*
 * Serves as a Sherlock action-bar base activity that shows the main layout and a menu with a
 * language item. Choosing that item opens a title-less dialog with a grid of language names.
 * Tapping one sets the locale, saves the tapped position under "language" in the default shared
 * preferences and restarts the app's launch activity. The position itself is stored rather than a
 * locale code, so the grid order, this switch and any code that reads "language" must keep the
 * same numbering.
 */
package com.weldenia.autosmspro;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Locale;

public class MainBaseActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		// The menu is inflated before super is called, so items added by the base class come after
		// these.
		inflater.inflate(R.menu.activity_home, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Only the language item is handled here. Every other item falls through to super.
		case R.id.action_langauge:
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.langauges_list);
			// The grid rows come from the string array lan. Its order must match the case numbers
			// below, since the tapped position picks the locale and is also what gets saved.
			ArrayAdapter<String> objAdapter = new ArrayAdapter<String>(this, R.layout.lang_item, getResources().getStringArray(R.array.lan));
			((GridView) dialog.findViewById(R.id.grid_lang)).setAdapter(objAdapter);
			((GridView) dialog.findViewById(R.id.grid_lang)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					final Configuration config = new Configuration();
					// The position picks the locale. Position 20 is Indonesian, language "in" and
					// country "ID", as BaseActivity and Setting set it.
					switch (position) {
					// Positions 0 to 26 each map to a language. Any other position, for example
					// 27, falls to the default case and gets English.
					case 0:
						config.locale = Locale.ENGLISH;
						break;
					case 1:
						config.locale = Locale.ITALIAN;
						break;
					case 2:
						config.locale = new Locale("es");
						break;
					case 3:
						config.locale = Locale.SIMPLIFIED_CHINESE;
						break;
					case 4:
						config.locale = Locale.JAPANESE;
						break;
					case 5:
						config.locale = new Locale("ar");
						break;
					case 6:
						config.locale = Locale.KOREAN;
						break;
					case 7:
						config.locale = Locale.GERMAN;
						break;
					case 8:
						config.locale = new Locale("nl");
						break;
					case 9:
						config.locale = new Locale("pt");
						break;
					case 10:
						config.locale = new Locale("ru");
						break;
					case 11:
						config.locale = Locale.FRENCH;
						break;
					case 12:
						config.locale = new Locale("tr");
						break;
					case 13:
						config.locale = new Locale("uk");
						break;
					case 14:
						config.locale = new Locale("th");
						break;
					case 15:
						config.locale = new Locale("nb");
						break;
					case 16:
						config.locale = new Locale("hu");
						break;
					case 17:
						config.locale = new Locale("ro");
						break;
					case 18:
						config.locale = new Locale("sv");
						break;
					case 19:
						config.locale = new Locale("sk");
						break;
					case 20:
						config.locale = new Locale("in", "ID");
						break;
					case 21:
						config.locale = new Locale("el");
						break;
					case 22:
						config.locale = new Locale("cs");
						break;
					case 23:
						config.locale = new Locale("vi");
						break;
					case 24:
						config.locale = new Locale("da");
						break;
					case 25:
						config.locale = new Locale("fi");
						break;
					case 26:
						config.locale = new Locale("pl");
						break;
					default:
						config.locale = Locale.ENGLISH;
						break;
					}
					// A fresh Configuration carrying only the chosen locale is applied to this
					// activity's resources, with no display metrics passed.
					getResources().updateConfiguration(config, null);
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainBaseActivity.this);
					SharedPreferences.Editor edit = sharedPreferences.edit();
					// The position is saved, for example 20 for Indonesian, not the locale.
					// commit() writes synchronously, so the value is stored before the relaunch
					// below reads it.
					edit.putInt("language", position);
					edit.commit();
					dialog.dismiss();
					// The app restarts through the package's launch intent.
					// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above that activity if it is
					// already in the task, so screens inflated with the old locale are dropped.
					Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
			dialog.show();
			// Returning true marks the language item as handled, so super never sees it.
			return true;

		default:
			break;
		}
		// Unhandled items are passed to SherlockActivity's default handling.
		return super.onOptionsItemSelected(item);
	}
}
