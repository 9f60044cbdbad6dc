/*
 * Slides a panel up into view and back down, and tells the registered listeners about each change.
 * toggle flips isOpen and animates over the view's current height. On open, it also starts a
 * five-second timer that closes the panel unless preventAutoColapse has turned auto-collapse off.
 * The panel is set to GONE only when the close animation ends, so it stays visible while it slides
 * away.
 */
package br.com.alsavel.gloobplay.support.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class SlidingPanel extends LinearLayout {

	private static final int EVENT_CLOSE = 2;
	private static final int EVENT_OPEN = 1;
	private int speed = 300;
	public boolean isOpen = false;
	private boolean autoColapse = true;
	
	ArrayList<OnStateChangeListener> stateListeners = new ArrayList<OnStateChangeListener>();

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		final int[] CUSTOM_ATTRS = { 0, 1 };
		TypedArray layoutAttrs = context.obtainStyledAttributes(attrs, CUSTOM_ATTRS, 0, 0);
		int index = 0;
		// The animation duration comes from the first entry of the custom attribute array, with
		// 300 ms as the default.
		speed = layoutAttrs.getInt(index++, 300);
		layoutAttrs.recycle();		
	}
	
	public void toggle() {
		
		// isOpen is flipped before the listeners fire, so they already see the new state.
		isOpen = !isOpen;
				
		TranslateAnimation anim;

		if(isOpen)
		{
			setVisibility(View.VISIBLE);
		  // The panel starts one full height below its place and slides up to its resting
		  // position.
		  anim = new TranslateAnimation(0.0f, 0.0f, getHeight(), 0.0f);
			if (autoColapse){
				// Each open restarts the closePanel timer, dropping the one still pending.
				startAutoColapseTimer();
			}
			
			fireStateChangeEvent(EVENT_OPEN);
		} 
		else 
		{
		  anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, getHeight());
			anim.setAnimationListener(collapseListener);
			fireStateChangeEvent(EVENT_CLOSE);
		}

		anim.setDuration(speed);
		anim.setInterpolator(new AccelerateInterpolator(1.0f));
		startAnimation(anim);
	}
	
		
	private Runnable closePanel = new Runnable() {
		
		@Override
		public void run() {
			Log.d("SlidingPanel", "closePanel");
			if (isOpen && autoColapse)
			{
				// isOpen is already true here. toggle then flips it to false and runs the closing
				// path.
				isOpen = true;
				toggle();
			}
		}
	};

	Animation.AnimationListener collapseListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}
		public void onAnimationRepeat(Animation animation) {}
		public void onAnimationStart(Animation animation) {}
	};

	public void startAutoColapseTimer()
	{
		// Calling this turns auto-collapse back on, even after preventAutoColapse.
		autoColapse = true;
		removeCallbacks(closePanel);
		postDelayed(closePanel, 5000);
	}
	
	public void preventAutoColapse()
	{
		// A closePanel already posted stays queued, but it does nothing when it runs because it
		// checks this flag.
		autoColapse = false;
	}
	
	public void setOnStateChangeListener(OnStateChangeListener listener) {
		// Listeners are added, not replaced. A listener added twice is called twice for each
		// event.
		stateListeners.add(listener);
	}
	
	private void fireStateChangeEvent(final int event) {
		for (OnStateChangeListener listener : stateListeners) {
			switch (event) {
			case EVENT_OPEN:
				listener.onOpen(this);
				break;
				
			case EVENT_CLOSE:
				listener.onClose(this);
				break;

			default:
				break;
			}
		}
		
	}
	
	public interface OnStateChangeListener {
		public void onOpen(SlidingPanel panel);
		public void onClose(SlidingPanel panel);
	}

	
}
