/*
 * A SeekBar that replaces the stock drawing with a single rounded line over a fixed background
 * colour, its length set by getProgress() out of 100. onMeasure sizes the stroke to the view
 * height and stores the width that onDraw scales against.
 */
package dk.brivelia.general.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import dk.brivelia.app.desktop.R;

public class SynchronizationProgressBar extends SeekBar {
    private Paint progressPaint;
    private Context context;

    private float seekBarHeight = 0;
    private float seekBarWidth = 0;


    public SynchronizationProgressBar(Context context) {
        this(context, null);
    }
    public SynchronizationProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(context.getResources().getColor(R.color.sync_progress_bar_progress));
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        seekBarHeight = getMeasuredHeight();
        seekBarWidth = getMeasuredWidth();

        // With ROUND caps the ends extend by half the height, so even at progress 0 half a dot
        // shows at the left edge.
        progressPaint.setStrokeWidth(seekBarHeight);
    }

    /**
     * super.onDraw is not called, so the default track and thumb are not drawn; the background
     * colour is applied again on every draw.
     */
    @Override
    synchronized protected void onDraw(Canvas canvas) {
        // Change background
        setBackgroundColor(context.getResources().getColor(R.color.sync_progress_bar_background));

        float currentProcess = getProgress() * seekBarWidth / 100.0f;
        canvas.drawLine(
                0,
                seekBarHeight / 2,
                currentProcess,
                seekBarHeight / 2,
                progressPaint);
    }
}
