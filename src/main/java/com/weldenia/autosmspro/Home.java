/*
 * Builds the app's main menu screen: on create it lays out seven buttons, asks on KitKat and later
 * to become the default SMS handler when it is not, and wires each button to start another screen.
 * A theme toggle stores a theme code through PreferenceSetting (1 for light, 2 for dark) and
 * repaints the background, text colours and top icons through setLightTheme or setDarkTheme. The
 * stored code is read back on each create to set the toggle. When getLiecensedValue returns "0",
 * this screen ends and LiecenceScreen opens instead.
 */
package com.weldenia.autosmspro;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.weldenia.data.PreferenceSetting;

/**
 * Single activity screen whose setup all happens in onCreate. The two theme methods only touch
 * views inflated from R.layout.home, so they must not run before setContentView.
 */
@SuppressLint("ResourceAsColor")
public class Home extends BaseActivity {
    /**
     * Everything after super.onCreate sits in one try block. An exception at any step, such as a
     * missing view id or font asset, is only printed, and every later step in the block is
     * skipped, leaving the screen partly wired.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Every findViewById below looks in this layout, so this call must come first.
            setContentView(R.layout.home);
            // SDK_INT above JELLY_BEAN_MR2 means API 19 (KitKat) or newer. That is the first level
            // with Telephony.Sms.getDefaultSmsPackage and the change-default intent, which is why
            // the method carries @TargetApi(KITKAT).
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                String myPackageName = getPackageName();
                // No default SMS app may be set, so compare from our own package name
                if (!myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(this))) {
                    // The prompt is rebuilt and shown on every create while another package, or
                    // none, is the default. Recreating or reopening the screen therefore asks
                    // again.
                    final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setMessage(getResources().getString(
                            R.string.text_defaultapp_ins));
                    alert.setPositiveButton(
                            getResources().getString(R.string.btn_continue),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,
                                                    final int id) {
                                    dialog.dismiss();
                                    // Saves the package that is default at this moment before the
                                    // system switch happens. After a successful switch,
                                    // getDefaultSmsPackage would return this app's own package
                                    // instead.
                                    PreferenceSetting preferenceSetting = PreferenceSetting.getInstance(Home.this);
                                    preferenceSetting.setDefaultSMSApp(Telephony.Sms
                                            .getDefaultSmsPackage(Home.this));
                                    // ACTION_CHANGE_DEFAULT with EXTRA_PACKAGE_NAME asks the
                                    // system to show its own confirmation for making this package
                                    // the default SMS app. The user can still refuse there, and
                                    // nothing here checks the outcome.
                                    final Intent intent = new Intent(
                                            Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                                            getApplicationContext().getPackageName());
                                    startActivity(intent);
                                }
                            });
                    // Cancel only closes the prompt and writes no preference, so the same prompt
                    // appears on the next create.
                    alert.setNegativeButton(
                            getResources().getString(R.string.btn_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,
                                                    final int id) {
                                   dialog.dismiss();
                                }
                            });
                    alert.show();
                }
            }
            // One Typeface is loaded from the assets folder and shared by the seven menu buttons;
            // the theme toggle keeps its layout font.
            final Typeface btnfont = Typeface.createFromAsset(getAssets(),
                    "Roboto-Condensed.ttf");
            ((Button) findViewById(R.id.btn_new)).setTypeface(btnfont);
            ((Button) findViewById(R.id.btn_forward)).setTypeface(btnfont);
            ((Button) findViewById(R.id.btn_delivery)).setTypeface(btnfont);
            ((Button) findViewById(R.id.btn_backupandrestore)).setTypeface(btnfont);
            ((Button) findViewById(R.id.btn_history)).setTypeface(btnfont);
            ((Button) findViewById(R.id.btn_scheduled)).setTypeface(btnfont);
            ((Button) findViewById(R.id.btn_autoreply)).setTypeface(btnfont);
            // The "callreply" key in the default shared preferences is reset to 0 on each create.
            // commit writes synchronously, so the value is stored before any button can start
            // another screen.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPreferences.edit().putInt("callreply",0).commit();

            ((ToggleButton) findViewById(R.id.tog_switchtheme)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // Checked means light (code 1) and unchecked means dark (code 2). The code is
                // saved before the repaint, so any later read of PreferenceSetting sees the new
                // choice.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked){
                        PreferenceSetting.getInstance(getApplicationContext()).setTheme(1);
                        setLightTheme();
                    }else {
                        PreferenceSetting.getInstance(getApplicationContext()).setTheme(2);
                        setDarkTheme();
                    }
                }
            });
            // Any stored code other than 2 leaves the toggle checked, which is light. That
            // includes whatever getTheme returns before a choice is saved. The listener is already
            // attached, so setChecked fires it only when the state differs from the layout's
            // initial state. In that case the theme is written back and repainted; otherwise
            // neither theme method runs here.
            PreferenceSetting themesharedPreferences = PreferenceSetting.getInstance(getApplicationContext());
            if(themesharedPreferences.getTheme()==2){
                ((ToggleButton) findViewById(R.id.tog_switchtheme)).setChecked(false);
            }else {
                ((ToggleButton) findViewById(R.id.tog_switchtheme)).setChecked(true);
            }

            // Each menu button starts one screen with an explicit intent. Five of the seven wrap
            // startActivity in try/catch, so a failed launch is only printed and the menu stays
            // open. btn_new and btn_forward have no such guard. The outer try in onCreate does not
            // cover clicks, because they run later.
            findViewById(R.id.btn_new).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(final View v) {
                            startActivity(new Intent(Home.this,
                                    ComposeSingleSMS.class));
                        }
                    });

            findViewById(R.id.btn_forward).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(final View v) {
                            startActivity(new Intent(Home.this,
                                    AutoForwardList.class));
                        }
                    });

            findViewById(R.id.btn_backupandrestore).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(final View v) {
                            try {
                                startActivity(new Intent(Home.this,
                                        BackupAndRestore.class));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

            findViewById(R.id.btn_autoreply).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(final View v) {
                            try {
                                startActivity(new Intent(Home.this,
                                        AutoReplyList.class));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

            findViewById(R.id.btn_delivery).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(final View v) {
                            try {
                                startActivity(new Intent(Home.this,
                                        DeliveryLog.class));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            findViewById(R.id.btn_history).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(final View v) {
                            try {
                                startActivity(new Intent(Home.this,
                                        DisplayMessageThread.class));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            findViewById(R.id.btn_scheduled).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(final View v) {
                            try {
                                // ViewMessages receives an int extra "type" of 1. This is the only
                                // button here that passes data to the screen it opens.
                                startActivity(new Intent(Home.this, ViewMessages.class).
                                        putExtra("type", 1));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            // Checked last, after all wiring. When the value is "0", finish() only marks this
            // activity to close, so the following startActivity still runs, and back from
            // LiecenceScreen does not return to Home. A null value would throw on equals; the
            // outer catch would then print it and leave Home open.
            PreferenceSetting preferenceSetting = PreferenceSetting.getInstance(this);
            if (preferenceSetting.getLiecensedValue().equals("0")) {
                finish();
                startActivity(new Intent(Home.this, LiecenceScreen.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Applies the light look: the mainlayout background, black text on the seven buttons and the
     * toggle, and the light icon set. Each icon goes in the top slot, since
     * setCompoundDrawablesWithIntrinsicBounds takes left, top, right, bottom. runOnUiThread runs
     * the block at once when called on the UI thread, as it is from the toggle listener, and posts
     * it otherwise.
     */
    private void setLightTheme() {
        Home.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.mainlayout).setBackgroundColor(getResources().getColor(R.color.backgroundcolor));
                ((Button) findViewById(R.id.btn_autoreply)).setTextColor(getResources().getColor(R.color.theme_black));
                ((Button) findViewById(R.id.btn_forward)).setTextColor(getResources().getColor(R.color.theme_black));
                ((Button) findViewById(R.id.btn_forward)).setTextColor(getResources().getColor(R.color.theme_black));
                ((Button) findViewById(R.id.btn_forward)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_forward), null, null);
                ((ToggleButton) findViewById(R.id.tog_switchtheme)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_changetheme), null, null);
                ((Button) findViewById(R.id.btn_backupandrestore)).setTextColor(getResources().getColor(R.color.theme_black));
                ((Button) findViewById(R.id.btn_delivery)).setTextColor(getResources().getColor(R.color.theme_black));
                ((Button) findViewById(R.id.btn_scheduled)).setTextColor(getResources().getColor(R.color.theme_black));
                ((Button) findViewById(R.id.btn_history)).setTextColor(getResources().getColor(R.color.theme_black));
                ((Button) findViewById(R.id.btn_new)).setTextColor(getResources().getColor(R.color.theme_black));
                ((ToggleButton) findViewById(R.id.tog_switchtheme)).setTextColor(getResources().getColor(R.color.theme_black));

                ((Button) findViewById(R.id.btn_backupandrestore)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_backuprestore), null, null);
                ((Button) findViewById(R.id.btn_autoreply)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_autoreply), null, null);
                ((Button) findViewById(R.id.btn_scheduled)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_lighttheme_scheduledsms), null, null);
                ((Button) findViewById(R.id.btn_delivery)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_lighttheme_deliverylog), null, null);
                ((Button) findViewById(R.id.btn_history)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_lighttheme_smshistory), null, null);
                ((Button) findViewById(R.id.btn_new)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_lighttheme_newsms), null, null);
            }
        });
    }

    /**
     * Mirror of setLightTheme, using darkbackgroundcolor, white text and the white icon variants.
     * Both methods set the same properties on the same views. A view changed in only one of them
     * would keep the previous theme's look after a switch, so edit the two together.
     */
    private void setDarkTheme() {
        Home.this.runOnUiThread(new Runnable() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void run() {
                findViewById(R.id.mainlayout).setBackgroundColor(getResources().getColor(R.color.darkbackgroundcolor));
                ((Button) findViewById(R.id.btn_forward)).setTextColor(getResources().getColor(R.color.theme_white));
                ((Button) findViewById(R.id.btn_forward)).setTextColor(getResources().getColor(R.color.theme_white));
                ((Button) findViewById(R.id.btn_forward)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_lighttheme_white_forward), null, null);
                ((ToggleButton) findViewById(R.id.tog_switchtheme)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_darkchangetheme), null, null);
                ((Button) findViewById(R.id.btn_autoreply)).setTextColor(getResources().getColor(R.color.theme_white));
                ((Button) findViewById(R.id.btn_backupandrestore)).setTextColor(getResources().getColor(R.color.theme_white));
                ((Button) findViewById(R.id.btn_delivery)).setTextColor(getResources().getColor(R.color.theme_white));
                ((Button) findViewById(R.id.btn_scheduled)).setTextColor(getResources().getColor(R.color.theme_white));
                ((Button) findViewById(R.id.btn_history)).setTextColor(getResources().getColor(R.color.theme_white));
                ((Button) findViewById(R.id.btn_new)).setTextColor(getResources().getColor(R.color.theme_white));
                ((ToggleButton) findViewById(R.id.tog_switchtheme)).setTextColor(getResources().getColor(R.color.theme_white));

                ((Button) findViewById(R.id.btn_backupandrestore)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_lighttheme_white_backupandrestore), null, null);
                ((Button) findViewById(R.id.btn_autoreply)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_lighttheme_white_autoreply), null, null);
                ((Button) findViewById(R.id.btn_scheduled)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_lighttheme_white_scheduledsms), null, null);
                ((Button) findViewById(R.id.btn_delivery)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_lighttheme_white_deliverylog), null, null);
                ((Button) findViewById(R.id.btn_history)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_lighttheme_white_smshistory), null, null);
                ((Button) findViewById(R.id.btn_new)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_lighttheme_white_newsms), null, null);
            }
        });
    }
}
