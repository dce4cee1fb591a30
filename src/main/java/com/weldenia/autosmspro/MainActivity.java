package com.weldenia.autosmspro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.example.database.AutoSMSAdapter;
import com.rey.material.widget.TabPageIndicator;

/**
 * Pager host of the fragment screens: compose, its recipients, scheduled, delivery log, messages,
 * auto reply and auto forward. Opened with "receiptext"/"messagetext" it shows the compose page
 * (NewSMSViewFragment reads them), with "type" 1 the delivery log. The refresh broadcasts the
 * pages and their sub screens send are handed to the page that shows that data.
 */
public class MainActivity extends AppCompatActivity {
	private Tab[] mItems = {Tab.SMS, Tab.VIEWCONTACT, Tab.SCHEDULED, Tab.DELIVERYLOG, Tab.MESSAGES,
			Tab.AUTOREPLY, Tab.AUTOFORWARD};
	private PagerAdapter mPagerAdapter;
	private CustomViewPager vp;
	private TabPageIndicator tpi;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Fragment[] f = mPagerAdapter.mFragments;
				// Scheduling from the compose page clears its recipients too.
				if ((intent.getAction().equals("contact_changed") || intent.getAction().equals("scheduled_changed"))
						&& f[1] != null) {
					((ViewRecipientsFragment) f[1]).updateList();
					AutoSMSAdapter objadAdapter = new AutoSMSAdapter(MainActivity.this);
					objadAdapter.open();
					Tab.VIEWCONTACT.name = getString(Tab.VIEWCONTACT.title).toUpperCase() + " (" + objadAdapter.getLiveContantCount() + ")";
					objadAdapter.close();
					mPagerAdapter.notifyDataSetChanged();
				}
				if (intent.getAction().equals("scheduled_changed") && f[2] != null) {
					((SchdeuledSMS) f[2]).updateList();
				} else if (intent.getAction().equals("autoreply_changed") && f[5] != null) {
					// Re-attaching runs the page's onCreateView again, which reloads its profiles.
					getSupportFragmentManager().beginTransaction().detach(f[5]).attach(f[5]).commitAllowingStateLoss();
				} else if (intent.getAction().equals("autoforward_changed") && f[6] != null) {
					getSupportFragmentManager().beginTransaction().detach(f[6]).attach(f[6]).commitAllowingStateLoss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pageviewer);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(mToolbar);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		vp = (CustomViewPager) findViewById(R.id.main_vp);
		// Live contact state is reset here before the pages load (the compose page then stages
		// the recipient it is opened with), and again in onDestroy.
		resetLiveContact();
		Tab.VIEWCONTACT.name = getString(Tab.VIEWCONTACT.title);
		mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), mItems);
		vp.setAdapter(mPagerAdapter);
		tpi = (TabPageIndicator) findViewById(R.id.main_tpi);
		tpi.setViewPager(vp);
		IntentFilter filter = new IntentFilter("contact_changed");
		filter.addAction("scheduled_changed");
		filter.addAction("autoreply_changed");
		filter.addAction("autoforward_changed");
		registerReceiver(mReceiver, filter);
		vp.setCurrentItem(getIntent().getIntExtra("type", 0) == 1 ? 3 : 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		resetLiveContact();
	}

	private void resetLiveContact() {
		AutoSMSAdapter adapter = new AutoSMSAdapter(this);
		adapter.open();
		adapter.resetLiveContact();
		adapter.close();
	}

	public enum Tab {
		SMS(R.string.text_smscount),
		VIEWCONTACT(R.string.text_recepient),
		SCHEDULED(R.string.home_btn_scheduledsms),
		DELIVERYLOG(R.string.home_btn_deliveredlog),
		MESSAGES(R.string.home_btn_messages),
		AUTOREPLY(R.string.text_autoreply),
		AUTOFORWARD(R.string.text_autoforward);

		/** The page's title, also its tab's label. */
		private final int title;
		private String name;

		Tab(int title) {
			this.title = title;
			this.name = AutoSMSPro.getContext().getString(title);
		}

		public String toString() {
			return this.name;
		}
	}

	private class PagerAdapter extends FragmentStatePagerAdapter {
		Tab[] mTabs;
		Fragment[] mFragments;

		public PagerAdapter(FragmentManager fm, Tab[] tabs) {
			super(fm);
			mTabs = tabs;
			mFragments = new Fragment[mTabs.length];
		}

		@Override
		public Fragment getItem(int position) {
			switch (mTabs[position]) {
				case SMS:
					return NewSMSViewFragment.newInstance();
				case VIEWCONTACT:
					return ViewRecipientsFragment.newInstance(1);
				case SCHEDULED:
					return SchdeuledSMS.newInstance();
				case DELIVERYLOG:
					return DeliveryLogFragment.newInstance();
				case MESSAGES:
					return MessagesFragment.newInstance();
				case AUTOREPLY:
					return AutoReplyFragment.newInstance();
				default:
					return AutoForwardFragment.newInstance();
			}
		}

		/**
		 * Keeps the page that exists now, also one the manager restored, for the receiver.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			mFragments[position] = (Fragment) super.instantiateItem(container, position);
			return mFragments[position];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			mFragments[position] = null;
		}

		/**
		 * The pages set the title when their views are built, neighbours of the page shown too:
		 * once they are, the page shown names it.
		 */
		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			setTitle(mTabs[vp.getCurrentItem()].title);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTabs[position].toString().toUpperCase();
		}

		@Override
		public int getCount() {
			return mTabs.length;
		}
	}
}
