/*
 * Hosts three pager tabs, for contacts, groups and manual recipients, under a toolbar whose
 * navigation button finishes the activity. The "activity_type" extra chooses which broadcast
 * action is sent when the activity stops, telling listeners the recipient selection may have
 * changed. PagerAdapter creates each tab's fragment the first time it is asked for it. It also
 * uses reflection on the support fragment manager to reuse fragments that the manager restored.
 */
package com.weldenia.autosmspro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.rey.material.widget.TabPageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ContactsFragmentActivity extends FragmentActivity {
	/**
	 * Read from the "activity_type" extra and defaults to 1. Values 1 to 4 choose the broadcast
	 * action in onStop; any other value sends nothing.
	 */
	int actType = 1;
	public static ContactsFragmentActivity newInstance(){
		return new ContactsFragmentActivity();
	}
	
	private PagerAdapter mPagerAdapter;
	private CustomViewPager vp;
	private TabPageIndicator tpi;
	private Toolbar mToolbar;

	/**
	 * The order of this array sets the tab order, and PagerAdapter sizes its fragment cache from
	 * its length.
	 */
	private Tab[] mItems = { Tab.CONTACTS, Tab.GROUPS, Tab.MANUALCONTACTS};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		try {		
			setContentView(R.layout.pageviewer);	
			
			if(getIntent().getExtras() != null){
				// Bundle.getInt returns 0 when the key is absent, so extras without
				// "activity_type" set actType to 0 and suppress the broadcast.
				actType = getIntent().getExtras().getInt("activity_type");
			}
			
			mToolbar = (Toolbar)findViewById(R.id.main_toolbar);
			mToolbar.setTitle(getResources().getString(R.string.btn_add_contact));
			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			vp = (CustomViewPager)findViewById(R.id.main_vp);
			mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), mItems);
			vp.setAdapter(mPagerAdapter);

			tpi = (TabPageIndicator)findViewById(R.id.main_tpi);
			tpi.setViewPager(vp);
			tpi.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageSelected(int position) {
					

				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});

			vp.setCurrentItem(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	

	@Override
	public void onStop() {
		super.onStop();
		try{
			if(actType == 1)
			sendBroadcast(new Intent("contact_changed"));
			else if(actType == 2)
				sendBroadcast(new Intent("reply_contact_changed"));
			else if(actType == 3)
				sendBroadcast(new Intent("forward_contact_changed"));
			else if(actType == 4)
				sendBroadcast(new Intent("reshedule_contact_changed"));
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	private static class PagerAdapter extends FragmentStatePagerAdapter {
		Tab[] mTabs;
		Fragment[] mFragments;

		// Reflective access to the fragment manager's active fragments, so restored fragments are reused
		private static final Field sActiveField;
		static {
			// Looks up the manager's private list of active fragments. If the lookup fails,
			// sActiveField stays null and the constructor's reflective read throws inside its own
			// try, so nothing is restored.
			Field f = null;
			try {
				f = Class.forName("android.support.v4.app.FragmentManagerImpl")
						.getDeclaredField("mActive");
				f.setAccessible(true);
			} catch (Exception e) {
			}
			sActiveField = f;
		}

		@SuppressWarnings("unchecked")
		public PagerAdapter(FragmentManager fm, Tab[] tabs) {
			super(fm);
			mTabs = tabs;
			mFragments = new Fragment[mTabs.length];
			try {
				ArrayList<Fragment> mActive = (ArrayList<Fragment>) sActiveField
						.get(fm);
				if (mActive != null) {
					for (Fragment f : mActive) {
						
						    if(f instanceof ContactsFragment)
						    	setFragment(Tab.CONTACTS, f);
						    else if(f instanceof GroupFragment)
						    	setFragment(Tab.GROUPS, f);
						    else if(f instanceof ManualRecipientFragment)
						    	setFragment(Tab.MANUALCONTACTS, f);
					}
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Stores the fragment in the first slot whose tab matches. A tab that is not in mTabs is
		 * ignored.
		 */
		private void setFragment(Tab tab, Fragment f) {
			for (int i = 0; i < mTabs.length; i++) {
				if (mTabs[i] == tab) {
					mFragments[i] = f;
					break;
				}
			}
		}

		@Override
		public Fragment getItem(int position) {
			// Creates a fragment only for an empty slot, so restored and earlier-built fragments
			// are returned as they are.
			if (mFragments[position] == null) {
				switch (mTabs[position]) {
				case CONTACTS:
					mFragments[position] = ContactsFragment
							.newInstance();
					break;
				case GROUPS:
					mFragments[position] = GroupFragment
							.newInstance();
					break;
				case MANUALCONTACTS:
					mFragments[position] = ManualRecipientFragment.newInstance();
					break;
				}
			}
			return mFragments[position];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTabs[position].toString().toUpperCase();
		}

		@Override
		public int getCount() {
			// Equal to the number of tabs, since mFragments is sized from mTabs.
			return mFragments.length;
		}
	}

	public static enum Tab {
		/**
		 * Display names are resolved from the application context when the enum is initialised, so
		 * AutoSMSPro.getContext() must already return a context the first time Tab is used.
		 */
		CONTACTS(AutoSMSPro.getContext().getString(R.string.text_contacts)), GROUPS(AutoSMSPro.getContext().getString(R.string.text_groups).toUpperCase()), MANUALCONTACTS("MANUAL CONTACTS".toUpperCase());

		private final String name;

		private Tab(String s) {
			name = s;
		}

		/**
		 * Compares against the display name rather than the constant name, and returns false for
		 * null.
		 */
		public boolean equalsName(String otherName) {
			return (otherName != null) && name.equals(otherName);
		}

		public String toString() {
			return this.name;
		}
	}
	


}
