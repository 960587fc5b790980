/*
 * A list view that takes over a touch gesture only when its own intercept logic agrees and the
 * gesture reads as a mostly vertical scroll.
 */
package dk.brivelia.general.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

public class InterceptableListView extends ListView {
	private GestureDetector gestureDetector;
	
	public InterceptableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new ScrollDetector());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Because of short-circuiting, the detector sees events only after super agrees.
		return super.onInterceptTouchEvent(event) && gestureDetector.onTouchEvent(event);
	}

	private class ScrollDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
			// dx 3, dy 10 counts as vertical.
			return Math.abs(dy) > Math.abs(dx);
		}
	}
}
