package com.weldenia.autosmspro;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup anchored to a view. A subclass builds its content in onCreate() by calling
 * setContentView(View); onCreate() runs once, from this constructor, after anchor is set.
 * A touch outside the popup or the back key closes it.
 */
public class BetterPopupWindow {

	protected final View anchor;
	private final PopupWindow window;
	private View root;

	public BetterPopupWindow(View anchor) {
		this.anchor = anchor;
		this.window = new PopupWindow(anchor.getContext());
		// A background is needed for the outside touch and the back key to close the popup.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		onCreate();
	}

	/**
	 * Subclasses inflate their content here and pass it to setContentView.
	 */
	protected void onCreate() {
	}

	public void setContentView(View root) {
		this.root = root;
		window.setContentView(root);
	}

	/**
	 * Shows the popup centred over the anchor: above it when there is room, otherwise below it.
	 */
	public void showLikeQuickAction() {
		if (root == null) {
			return;
		}
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());

		root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int rootWidth = root.getMeasuredWidth();
		int rootHeight = root.getMeasuredHeight();
		int screenWidth = anchor.getRootView().getWidth();

		int xPos = anchorRect.centerX() - rootWidth / 2;
		if (xPos + rootWidth > screenWidth) {
			xPos = screenWidth - rootWidth;
		}
		if (xPos < 0) {
			xPos = 0;
		}
		int yPos = anchorRect.top - rootHeight;
		if (yPos < 0) {
			yPos = anchorRect.bottom;
		}
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	/**
	 * Shows the popup just below the anchor, like a drop-down menu.
	 */
	public void showLikePopDownMenu() {
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
