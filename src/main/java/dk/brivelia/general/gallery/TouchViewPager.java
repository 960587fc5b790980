/*
 * Extends the support ViewPager so that, when a swipe lands on a TouchView, that view decides
 * whether it can still pan by dx before the pager turns the page. Other children get the default
 * check.
 */
package dk.brivelia.general.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A very simple subclass of {@link ViewPager} which handles certain cases which cause crashes.
 */
public class TouchViewPager extends ViewPager {

	private static final String TAG = "ImageViewTouchViewPager";

	private static final int PAGE_MARGIN = 25;

	public TouchViewPager (Context context, AttributeSet attrs ){
		super(context, attrs);
		// The gap between pages, in pixels.
		setPageMargin( PAGE_MARGIN );
	}
	
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// If the TouchView check throws a NullPointerException, it is logged and the default
		// ViewPager check decides instead.
		try {
			if( v instanceof TouchView )
				return ((TouchView) v).canScroll(dx);
		} catch ( NullPointerException e ) {
			e.printStackTrace();
			Log.e(TAG, "Failed to scroll ! Probably image doesnt exist." );
		}
		return super.canScroll(v, checkV, dx, x, y);
	}

	public interface OnPageSelectedListener{
		void onPageSelected( int page );
	}
}
