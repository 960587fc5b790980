/*
 * Draws a brush preview button: a background circle with a filled circle of the brush colour on
 * top, both centred in the view. setPaint must run before the first draw, because onDraw reads
 * both paints.
 */
package dk.brivelia.general.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

import dk.brivelia.app.desktop.R;

public class BrushColorPreview extends ImageButton {

    private static final int BACKGROUND_CIRCLE_RADIUS = 15;

    private Paint backgroundPaint; // Paint for background color circle
    private Paint paint; // Paint for the color circle

    public BrushColorPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BrushColorPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPaint( Context c, Paint p ){
        // Works on a copy, so later changes to the caller's paint do not reach the preview. Alpha
        // is forced to 255 so the inner circle is always opaque.
        paint = new Paint( p );
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAlpha(255);

        backgroundPaint = new Paint( p );
        backgroundPaint.setColor( c.getResources().getColor(R.color.scribble_brush_dialog_background) );
        // This stroke width only holds the background circle's diameter: onDraw halves it, so 15
        // gives a radius of 7.5.
        backgroundPaint.setStrokeWidth(BACKGROUND_CIRCLE_RADIUS);
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    public Paint getPaint(){
        if( paint == null )
            paint = new Paint();
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas){
        canvas.drawCircle( getWidth()/2, getHeight()/2, backgroundPaint.getStrokeWidth()/2, backgroundPaint );
        // The radius is a quarter of the brush stroke width, so a width of 20 draws a circle of
        // radius 5.
        canvas.drawCircle(getWidth()/2, getHeight()/2, paint.getStrokeWidth()/4, paint);
        super.onDraw(canvas);
    }
}
