package com.weldenia.autosmspro;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the tabbed screens (ResheduleSMSFragmentActivity, ContactsFragmentActivity,
 * TemplateScreen); their layouts name it as a view tag and hand it to rey's TabPageIndicator.
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
