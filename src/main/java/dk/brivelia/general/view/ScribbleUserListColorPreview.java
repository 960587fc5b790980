/*
 * Paints a rounded swatch in a chosen colour with a one-pixel white border, then lets ImageView
 * draw its image on top.
 */
package dk.brivelia.general.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScribbleUserListColorPreview extends ImageView {
    private int colorFromHex = Color.WHITE;
    private Paint paint;

    public ScribbleUserListColorPreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
    }

    /**
     * Only stores the colour; it appears on the next draw, which this method does not request.
     */
    public void setColorFromHex(int color){
        this.colorFromHex = color;
    }
    @Override
    protected void onDraw(Canvas canvas) {

        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 3, 3, paint);

        paint.setColor(colorFromHex);
        // Inset by 1 pixel on each side so the white rectangle drawn first remains visible as a
        // border.
        canvas.drawRoundRect(new RectF(1, 1, getWidth() - 1, getHeight() - 1), 3, 3, paint);

        super.onDraw(canvas);
    }
}
