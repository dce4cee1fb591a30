/*
 * Shows two tabs in a pager, one for rescheduled SMS and one for recipients. onCreate registers a
 * receiver for "reshedule_contact_changed", sets up PagerAdapter and the tab indicator, and resets
 * the live contacts in the database; onDestroy unregisters the receiver and resets them again.
 * When the broadcast arrives, the recipients fragment refreshes and that tab's title is rebuilt
 * with the current live contact count. PagerAdapter stores the fragments it creates in static
 * fields, which the receiver then reads.
 */
package com.weldenia.autosmspro;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.example.database.AutoSMSAdapter;
import com.rey.material.widget.TabPageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ResheduleSMSFragmentActivity  extends AppCompatActivity {
	/**
	 * The order sets the page positions: SMS at 0 and VIEWCONTACT at 1. instantiateItem casts by
	 * these positions, so the two must match.
	 */
	private Tab[] mItems = new Tab[] {
		Tab.SMS,
		Tab.VIEWCONTACT,
	};
	public PagerAdapter mPagerAdapter;
	private TabPageIndicator tpi;
	/**
	 * Both fields are set by PagerAdapter.instantiateItem. Until page 1 exists
	 * mViewRecipeintFragment is null, and the receiver ignores the broadcast.
	 */
	static RescheduleSMSViewFragment mRescheduleSMSFragment;
	static ViewRecipientsFragment mViewRecipeintFragment;
	private CustomViewPager vp;
	@SuppressLint("ValidFragment") 
	public ResheduleSMSFragmentActivity(){}
	public static ResheduleSMSFragmentActivity newInstance() {
        return new ResheduleSMSFragmentActivity();
	}
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi") @Override
		public void onReceive(Context context, Intent intent) {
			// Only this action is handled. It is the same string the filter in onCreate registers.
			if(intent.getAction().equals("reshedule_contact_changed")){
				try{
					if(mViewRecipeintFragment!=null){
						mViewRecipeintFragment.updateList();
						if (vp != null) {
							AutoSMSAdapter objadAdapter=new AutoSMSAdapter(ResheduleSMSFragmentActivity.this);
							objadAdapter.open();
							int liveCount=objadAdapter.getLiveContantCount();
							objadAdapter.close();
							// For a count of 3 the title becomes the upper-cased recipient string
							// followed by " (3)". The private name field can be written here
							// because Tab is nested in this class. Enum constants exist once per
							// process, so the new title stays until it is changed again.
							Tab.VIEWCONTACT.name = AutoSMSPro.getContext().getString(R.string.text_recepient).toUpperCase()+" ("+liveCount+")";
							mPagerAdapter.notifyDataSetChanged();
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	};
	@Override
	public void onStart() {
		super.onStart();
	}

	@SuppressLint("NewApi") @TargetApi(11)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered once, as onDestroy unregisters it once; the contact picker on top sends the
		// broadcast while this screen is stopped.
		registerReceiver(mReceiver, new IntentFilter("reshedule_contact_changed"));
		try{
		setContentView(R.layout.smspageviewer);
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		vp = (CustomViewPager) findViewById(R.id.main_vp);
	    mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), mItems);
	    vp.setAdapter(mPagerAdapter);
		tpi = (TabPageIndicator) findViewById(R.id.main_tpi);
	    tpi.setViewPager(vp);
	    tpi.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
			}
		});
	    AutoSMSAdapter objadAdapter=new AutoSMSAdapter(ResheduleSMSFragmentActivity.this);
		objadAdapter.open();
		// Clears live contact state so the screen starts with none; onDestroy clears it again when
		// the screen closes.
		objadAdapter.resetLiveContact();
		objadAdapter.close();
		vp.setCurrentItem(0);
		}catch(Exception ce){
			ce.printStackTrace();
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
		public void onDestroy() {
			super.onDestroy();
			try{
				unregisterReceiver(mReceiver);
				AutoSMSAdapter adapter=new AutoSMSAdapter(ResheduleSMSFragmentActivity.this);
				adapter.open();
				adapter.resetLiveContact();
				adapter.close();
			}catch(Exception ce){
				ce.printStackTrace();
			}
		}

	/**
	 * このアプリが表示するタブの種類。
	 */
	public enum Tab {
		SMS(AutoSMSPro.getContext().getString(R.string.text_smscount)),
		VIEWCONTACT(AutoSMSPro.getContext().getString(R.string.text_recepient).toUpperCase());

		private String name;

		Tab(String name) {
			this.name = name;
		}

		/**
		 * Returns false for null and otherwise compares with the current name, which may include a
		 * count.
		 */
		public boolean equalsName(String otherName) {
			return otherName != null && name.equals(otherName);
		}

		public String toString() {
			return this.name;
		}
	}

	private static class PagerAdapter extends FragmentStatePagerAdapter {
		// このPagerAdapterが表示するフラグメントはキャッシュされるようにする。
		// そのため、現在どのフラグメントがインスタンス化されているかを外部から取得する方法を提供する。
		// FragmentStatePagerAdapterには本来フラグメントへの参照を取得する方法がないので、
		// リフレクションを用いてFragmentManager内のフラグメント参照一覧を取得する。
		private static final Field sActiveField;
		static {
			// If the lookup fails, sActiveField stays null. The constructor's get call then
			// throws, the exception is caught there, and getItem creates new fragments.
			Field f = null;
			try {
				f = Class.forName("android.support.v4.app.FragmentManagerImpl").getDeclaredField("mActive");
				f.setAccessible(true);
			} catch (Exception e) {
			}
			sActiveField = f;
		}

		Tab[] mTabs;
		Fragment[] mFragments;
		public PagerAdapter(FragmentManager fm, Tab[] tabs) {
			super(fm);
			mTabs = tabs;
			mFragments = new Fragment[mTabs.length];

			try {
				// リフレクションを用いてFragmentManager内のフラグメント参照一覧を取得する。
				ArrayList<Fragment> mActive = (ArrayList<Fragment>)sActiveField.get(fm);
				if (mActive != null) {
					for (Fragment fragment : mActive) {
						if (fragment instanceof RescheduleSMSViewFragment) {
							setFragment(Tab.SMS, fragment);
						} else if (fragment instanceof ViewRecipientsFragment) {
							setFragment(Tab.VIEWCONTACT, fragment);
						}
					}
				}

			} catch (Exception e1) {
			}
		}

		/**
		 * Linear search for the tab's index; a tab not in mTabs is ignored.
		 */
		private void setFragment(Tab tab, Fragment f) {
			for (int i=0; i<mTabs.length; i++) {
				if (mTabs[i] == tab) {
					mFragments[i] = f;
					break;
				}
			}
		}

		@Override
		public Fragment getItem(int position) {
			// mFragmentsにフラグメントが設定されていなかったらnewInstance()する
			if (mFragments[position] == null) {
				switch (mTabs[position]) {
				case SMS:
					mFragments[position] = RescheduleSMSViewFragment.newInstance();
					break;
				case VIEWCONTACT:
					mFragments[position] = ViewRecipientsFragment.newInstance(2);
					break;
				}
			}

			return mFragments[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super returns the fragment it already holds for this position, or otherwise one from
			// getItem. Either way the static fields then point to the live instance.
			final Fragment createdFragment = (Fragment) super.instantiateItem(container, position);

			switch (position) {
			case 0:
				mRescheduleSMSFragment = (RescheduleSMSViewFragment) createdFragment;
				break;

			case 1:
				mViewRecipeintFragment = (ViewRecipientsFragment) createdFragment;
				break;
			}
			return createdFragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Upper-cases again; for VIEWCONTACT this makes no difference, since its name is
			// already upper-case.
			return mTabs[position].toString().toUpperCase();
		}

		@Override
		public int getCount() {
			// The count equals the number of tabs, since mFragments was sized from mTabs.
			return mFragments.length;
		}
	}
}
