/*
 * Reports when a swipe row's side menu opens or closes. doInitialViewsLocation anchors the
 * foreground SwipeLayout at minus the combined width of the share and delete panels.
 * onTranslateChange turns the swipe library's translation callbacks into open and close events for
 * a MenuStateListener. The menuOpen flag makes each event fire once per change of state, and
 * setPosition sets the row index passed with it.
 */
package com.drarirel.drarirel.shared.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.xenione.libs.swipemaker.AbsCoordinatorLayout;
import com.xenione.libs.swipemaker.SwipeLayout;

public class BothSideCoordinatorLayout extends AbsCoordinatorLayout {
	
	private static final String TAG = BothSideCoordinatorLayout.class.getSimpleName();
	
	private int position;
	private boolean menuOpen;
	private MenuStateListener menuStateListener;

	public BothSideCoordinatorLayout(Context context) {
		super(context);
	}

	public BothSideCoordinatorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BothSideCoordinatorLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public BothSideCoordinatorLayout(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void doInitialViewsLocation() {

		SwipeLayout foregroundView = (SwipeLayout) findViewById(R.id.foregroundView);
		LinearLayout llShare = (LinearLayout) findViewById(R.id.llShare);
		LinearLayout llDelete = (LinearLayout) findViewById(R.id.llDelete);
		
		// Widths are read at call time, so before layout both are 0 and so is the offset; after
		// layout, a delete panel of 120 px and a share panel of 100 px give -220.
		int left = -(llDelete.getWidth() + llShare.getWidth());
		
		writeLog(TAG, "doInitialViewsLocation left=" + left);
		foregroundView.anchor(left, 0, 0);
	}

	@Override
	public void onTranslateChange(float globalPercent, int index,
			float relativePercent) {

		writeLog(TAG, "onTranslateChange globalPercent=" + globalPercent + ", index=" + index + ", relativePercent=" + relativePercent);

		// Closed needs exact float matches of 1, 0 and 1 and fires only after an open; menuOpen
		// starts false, so callbacks at the closed rest position report nothing.
		if(isMenuClosed(globalPercent, index, relativePercent) && menuOpen)
		{
			menuOpen = false;
			// Without a listener the flag still changes, so a listener set later sees only later
			// transitions.
			if(this.menuStateListener != null)
			{
				this.menuStateListener.onMenuClosed(this.position);
			}
		}
		
		// Open is the exact 0, 0, 0 case; the flag stops repeated callbacks at that position from
		// notifying again.
		if(isMenuOpen(globalPercent, index, relativePercent) && !menuOpen)
		{
			menuOpen = true;
			if(this.menuStateListener != null)
			{
				this.menuStateListener.onMenuOpen(this.position);
			}
		}
	}
	
	public void setMenuStateListener(MenuStateListener listener)
	{
		this.menuStateListener = listener;
	}
	
	public void setPosition(int position)
	{
		this.position = position;
	}
	
	private void writeLog(String tag, String message)
	{
		DrarirelLogger.getInstance(getContext());
	}
	
	private boolean isMenuClosed(float globalPercent, int index, float relativePercent)
	{
		return globalPercent == 1F && index == 0 && relativePercent == 1F;
	}
	
	private boolean isMenuOpen(float globalPercent, int index, float relativePercent)
	{
		return globalPercent == 0F && index == 0 && relativePercent == 0F;
	}
	
	/**
	 * Both methods receive the index last given to setPosition, which is 0 if it was never set.
	 */
	public interface MenuStateListener
    {
    	void onMenuClosed(int position);
    	
    	void onMenuOpen(int position);
    }

}
