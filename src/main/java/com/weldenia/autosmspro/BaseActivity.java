/*
 * Base screen that the app's activities extend to get a shared action bar menu.
 * onCreateOptionsMenu inflates the menu resource and adds an overflow submenu that is always
 * shown; its items share the app, open the About, Help and Setting screens, or view the store
 * page. onOptionsItemSelected handles the language item by opening a grid dialog of language
 * names. A tap sets the app locale, saves the chosen index under "language" in default
 * preferences, and relaunches the app's launch activity so screens redraw in the new language.
 */
package com.weldenia.autosmspro;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.util.Locale;

/**
 * This class is base Activity. It shows menu
 * on option menu
 */

public class BaseActivity extends SherlockActivity {

	/**
	 * Kept from onCreateOptionsMenu: the whole options menu and the overflow submenu added to it.
	 */
	Menu mainMenu;
	SubMenu subMenu1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses call this and then set their own layout, which replaces this main layout.
		setContentView(R.layout.main);
	}

	/**
	 * called when an option menu item has been selected
	 * 
	 * @param item
	 *            is the menu item that was selected
	 * @return boolean return false to allow normal menu processing to proceed,
	 *         true to consume it here
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the language item is handled here, and returning true below marks the event
		// consumed; any other id falls through to the superclass.
		switch (item.getItemId()) {
		case R.id.action_langauge:
			// The dialog is final so the grid's click listener can dismiss it after a choice.
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.langauges_list);
			// Grid cells come from the R.array.lan string array, so the order of that array must
			// match the position cases in the switch below.
			ArrayAdapter<String> objAdapter = new ArrayAdapter<String>(this,
					R.layout.lang_item, getResources().getStringArray(
							(R.array.lan)));
			GridView gv = (GridView) dialog.findViewById(R.id.grid_lang);
			gv.setAdapter(objAdapter);

			((GridView) dialog.findViewById(R.id.grid_lang))
					.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							Configuration config = new Configuration();
							// Position is the tapped grid index; e.g. the third cell (position 2)
							// gives Spanish "es" and stores index 2. Indonesian uses code "in"
							// with country "ID". Any position past 26 falls back to English.
							switch (position) {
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

							// Applies the locale to this activity's resources; passing null
							// metrics keeps the current display metrics.
							getResources().updateConfiguration(config, null);
							SharedPreferences sharedPreferences = PreferenceManager
									.getDefaultSharedPreferences(BaseActivity.this);

							SharedPreferences.Editor edit = sharedPreferences
									.edit();
							// The index, not the locale, is persisted; commit writes synchronously
							// before the restart below.
							edit.putInt("language", position);
							edit.commit();
							dialog.dismiss();
							// Relaunches the package's launch activity. If it is already in the
							// task, FLAG_ACTIVITY_CLEAR_TOP clears the activities above it, so
							// screens are rebuilt with the new locale.
							Intent i = getBaseContext()
									.getPackageManager()
									.getLaunchIntentForPackage(
											getBaseContext().getPackageName());
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
					});
			dialog.show();
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * called only the first time the options menu is displayed
	 * 
	 * @param menu
	 *            is the options menu in which you place the items
	 * @return boolean return true for the menu to be displayed, if you return
	 *         false it will not be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items from R.menu.activity_home, including the language item, come first; the submenu is
		// added after them.
		getSupportMenuInflater().inflate(R.menu.activity_home, menu);

		mainMenu = menu;
		// Empty title because the submenu shows only as an icon in the action bar.
		subMenu1 = menu.addSubMenu("");

		// Each item's listener catches any exception from starting an activity and returns false,
		// letting normal menu handling continue.
		subMenu1.add(getResources().getString(R.string.home_btn_shareapp))
				.setIcon(android.R.drawable.ic_menu_share)
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							public boolean onMenuItemClick(MenuItem item) {
								try {
									// Sends the store link as plain text through a chooser so the
									// user picks the sharing app.
									Intent shareIntent = new Intent(
											android.content.Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent
											.putExtra(
													android.content.Intent.EXTRA_TEXT,
													"https://play.google.com/store/apps/details?id=com.weldenia.autosmspro");
									startActivity(Intent.createChooser(
											shareIntent, "Share..."));
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								return false;
							}
						});

		subMenu1.add(getResources().getString(R.string.home_btn_about))
				.setIcon(R.drawable.ic_lighttheme_white_about)
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							public boolean onMenuItemClick(MenuItem item) {
								try {
									startActivity(new Intent(BaseActivity.this,
											About.class));

								} catch (Exception ex) {
									ex.printStackTrace();
								}
								return false;
							}
						});

		subMenu1.add(getResources().getString(R.string.home_btn_help))
				.setIcon(R.drawable.ic_lighttheme_white_help)
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							public boolean onMenuItemClick(MenuItem item) {
								try {
									startActivity(new Intent(BaseActivity.this,
											Help.class));

								} catch (Exception ex) {
									ex.printStackTrace();
								}
								return false;
							}
						});
		
		subMenu1.add(getResources().getString(R.string.text_setting))
				.setIcon(R.drawable.ic_setting)
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							public boolean onMenuItemClick(MenuItem item) {
								try {
									startActivity(new Intent(BaseActivity.this,
											Setting.class));

								} catch (Exception ex) {
									ex.printStackTrace();
								}
								return false;
							}
						});
		
		subMenu1.add(getResources().getString(R.string.home_btn_rateapp))
				.setIcon(R.drawable.ic_rating)
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							public boolean onMenuItemClick(MenuItem item) {
								try {

									// Opens the app's store page with ACTION_VIEW; the system
									// picks the app that handles it.
									Intent i = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/details?id=com.weldenia.autosmspro"));
									startActivity(i);

								} catch (Exception ex) {
									ex.printStackTrace();
								}
								return false;
							}
						});

		// On a submenu, getItem returns the item that opens it; the overflow icon and
		// SHOW_AS_ACTION_ALWAYS put it on the action bar as a dropdown button.
		MenuItem subMenu1Item = subMenu1.getItem();
		subMenu1Item
				.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_dark);
		subMenu1Item
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
}
