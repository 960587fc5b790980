package dk.brivelia.general.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import dk.brivelia.app.desktop.R;

/**
 * Basic page control for scroll views
 */
public class PageControl extends View {
	/**
	 * Dots are drawn 4 radii apart, centre to centre, so adjacent dots are separated by one
	 * diameter.
	 */
	private static final int DOT_RADIUS = 5; // half of the wanted diameter
	private int pageCount; // total number of pages

	private Paint dotPaint;

	private Paint activeDotPaint;

	private int pageNumber;

	private Context context;

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int number) {
		pageNumber = number;
	}

	public PageControl(Context context) {
		this(context, null);
		initializePaints();
	}

	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		pageNumber = 0; // starting page
		initializePaints();
	}

	private void initializePaints() {
		dotPaint = new Paint();
		dotPaint.setAntiAlias(true);
		dotPaint.setColor(context.getResources().getColor(R.color.scribble_slider_page_control_dot));
		dotPaint.setStrokeWidth(DOT_RADIUS);
		dotPaint.setStyle(Paint.Style.FILL);
		dotPaint.setStrokeCap(Paint.Cap.ROUND);
		activeDotPaint = new Paint(dotPaint);
		activeDotPaint.setColor(context.getResources().getColor(R.color.scribble_slider_page_control_active_dot));
	}

	/**
	 * Move to the next page, wrapping around to the first page
	 */
	public void moveNext() {
		// pageCount must be positive before this is called, or % throws ArithmeticException.
		// Example: page 2 of 3 wraps to 0.
		pageNumber = ++pageNumber % pageCount;

	}

	public void movePrevious() {
		// Java's % keeps the dividend's sign. From page 0 of 3, -1 % 3 gives -1, and the next line
		// corrects it to 2.
		pageNumber = --pageNumber % pageCount;
		pageNumber = pageNumber < 0 ? pageNumber + pageCount : pageNumber;

	}

	/**
	 * Swiping left should be possible?
	 */
	public boolean allowSwipeFromLeft() {
		return pageNumber > 0;
	}

	/**
	 * Swiping right should be possible?
	 */
	public boolean allowSwipeFromRight() {
		// With pageCount 0 or 1 this is false from page 0.
		return pageNumber < (pageCount - 1);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int leftStartPos = DOT_RADIUS; // the middle of the first dot
		int dotsYpos = DOT_RADIUS; // the middle of the dots from top border

		// draw the dots, highlighting the active page
		for (int i = 0; i < pageCount; i++) {
			// With DOT_RADIUS 5 the centres fall at x = 5, 25, 45 and so on. The view must be at
			// least that wide to show every dot.
			canvas.drawCircle(leftStartPos + (i * 4) * DOT_RADIUS, dotsYpos, DOT_RADIUS,
					(pageNumber == i ? activeDotPaint : dotPaint));
		}

	}

}
