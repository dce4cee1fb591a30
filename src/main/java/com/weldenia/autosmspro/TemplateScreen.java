/*
 * Hosts three template tabs (quick text, contacts, events) in a view pager with a tab indicator,
 * under a toolbar whose navigation icon closes the screen. PagerAdapter maps each pager position
 * to a Tab and creates that tab's fragment on first request. It reuses fragments the
 * FragmentManager already holds, found through reflection on its internal active list. setTemplate
 * routes chosen template text to the new-message or reschedule fragment according to the opener's
 * "reschedule" extra.
 */
package com.weldenia.autosmspro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.rey.material.widget.TabPageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class TemplateScreen extends AppCompatActivity {

	private CustomViewPager vp;
	private TabPageIndicator tpi;
	private PagerAdapter mPagerAdapter;
	/**
	 * This array sets the page order (quick text, contacts, events), independent of the enum's
	 * declaration order.
	 */
	private Tab[] mItems = { Tab.QUICK, Tab.CONTACTS, Tab.EVENTS};
	private Toolbar mToolbar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pageviewer);
		mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
		mToolbar
				.setTitle(getResources().getString(R.string.btn_insert_templates));
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		vp = (CustomViewPager) findViewById(R.id.main_vp);
		mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), mItems);
		vp.setAdapter(mPagerAdapter);

		tpi = (TabPageIndicator) findViewById(R.id.main_tpi);
		tpi.setViewPager(vp);
		tpi.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(final int position) {
			}

			@Override
			public void onPageScrolled(final int position, final float positionOffset,
					final int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(final int state) {

			}
		});
		vp.setCurrentItem(0);
	}

	/**
	 * Hands a chosen template to the screen that opened this one: RescheduleSMSViewFragment passes
	 * "reschedule", NewSMSViewFragment passes nothing.
	 */
	static void setTemplate(Intent opener, String text) {
		if (opener.getBooleanExtra("reschedule", false))
			RescheduleSMSViewFragment.setTemplate(text);
		else
			NewSMSViewFragment.setTemplate(text);
	}

	public static enum Tab {
		/**
		 * Titles are resolved through the application context once, when the enum class is first
		 * loaded; CONTACTS and EVENTS are stored uppercased, QUICK as given.
		 */
		QUICK(AutoSMSPro.getContext().getString(R.string.text_quicktext)), EVENTS(
				AutoSMSPro.getContext().getString(R.string.text_events)
						.toUpperCase()), CONTACTS(AutoSMSPro.getContext()
				.getString(R.string.text_contacts).toUpperCase());

		private final String name;

		private Tab(final String title) {
			name = title;
		}

		public boolean equalsName(final String otherName) {
			// Compares against the stored title exactly, so for CONTACTS and EVENTS only the
			// uppercased text matches.
			return otherName != null && name.equals(otherName);
		}

		public String toString() {
			return name;
		}
	}
	private static class PagerAdapter extends FragmentStatePagerAdapter {
		Tab[] mTabs;
		Fragment[] mFragments;

		public PagerAdapter(final FragmentManager fm, final Tab[] tabs) {
			super(fm);
			mTabs = tabs;
			mFragments = new Fragment[mTabs.length];

			// Fragments the FragmentManager already holds, for example after the activity is
			// recreated, are put in their tab's slot so getItem returns them instead of creating
			// another.
			try {
				final ArrayList<Fragment> mActive = (ArrayList<Fragment>) sActiveField
						.get(fm);
				// If the reflective field was not found, sActiveField is null and get() throws;
				// the catch leaves every slot empty, so getItem creates fresh fragments.
				if (mActive != null) {
					for (final Fragment fragment : mActive) {
						if (fragment instanceof QuickTextFragment) {
							setFragment(Tab.QUICK, fragment);
						} else if (fragment instanceof TemplateContactFragment) {
							setFragment(Tab.CONTACTS, fragment);
						} else if (fragment instanceof EventFragment) {
							setFragment(Tab.EVENTS, fragment);
						}
					}
				}
			} catch (final Exception ignored) {
			}
		}

		// Fragments already held by the support FragmentManager, read via reflection
		private static final Field sActiveField;
		static {
			// Looked up once, when the class loads; any failure leaves the field null.
			Field f = null;
			try {
				f = Class.forName("android.support.v4.app.FragmentManagerImpl")
						.getDeclaredField("mActive");
				f.setAccessible(true);
			} catch (final Exception ignored) {
			}
			sActiveField = f;
		}

		/**
		 * Stores the fragment at the tab's index in mTabs; a tab not in mTabs is ignored.
		 */
		private void setFragment(final Tab tab, final Fragment f) {
			for (int i = 0; i < mTabs.length; i++) {
				if (mTabs[i] == tab) {
					mFragments[i] = f;
					break;
				}
			}
		}

		@Override
		public Fragment getItem(final int position) {
			// Example: position 1 maps to Tab.CONTACTS, so the first call creates a
			// TemplateContactFragment and later calls return that same instance.
			if (mFragments[position] == null) {
				switch (mTabs[position]) {
				case QUICK: {
					mFragments[position] = QuickTextFragment.newInstance();
					break;
				}
				case EVENTS: {
					mFragments[position] = EventFragment.newInstance();
					break;
				}
				case CONTACTS: {
					mFragments[position] = TemplateContactFragment
							.newInstance();
					break;
				}

				}
			}
			return mFragments[position];
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			// Every title is uppercased here, including QUICK's.
			return mTabs[position].toString().toUpperCase();
		}

		@Override
		public int getCount() {
			// One slot per tab, so this equals mTabs.length.
			return mFragments.length;
		}
	}
}
