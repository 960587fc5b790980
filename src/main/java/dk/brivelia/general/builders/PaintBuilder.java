/*
 * Wraps a Paint and exposes chainable setters for its drawing settings. build hands back the
 * wrapped Paint itself.
 */
package dk.brivelia.general.builders;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

public class PaintBuilder {

    private final static String TAG = "EmailBuilder";
    private Paint paint;

    /**
     * Constructor for paint builder.
     */
    public PaintBuilder() {
        this.paint = new Paint();
        Log.i(TAG, "Initializing...");
    }

    public PaintBuilder(Paint existingPaint) {
        // The Paint copy constructor copies the settings, so the setters below leave existingPaint
        // unchanged.
        this.paint = new Paint(existingPaint);
        Log.i(TAG, "Initializing using existing paint...");

    }

    public PaintBuilder setAntiAlias(boolean antialias) {
        this.paint.setAntiAlias(antialias);
        return this;
    }

    public PaintBuilder setDither(boolean dither) {
        this.paint.setDither(dither);
        return this;
    }

    public PaintBuilder setStyle(Paint.Style style) {
        this.paint.setStyle(style);
        return this;
    }

    public PaintBuilder setStrokeJoin(Paint.Join strokeJoin) {
        this.paint.setStrokeJoin(strokeJoin);
        return this;
    }

    public PaintBuilder setStrokeCap(Paint.Cap strokeCap) {
        this.paint.setStrokeCap(strokeCap);
        return this;
    }

    public PaintBuilder setTypeface(Typeface typeface) {
        this.paint.setTypeface(typeface);
        return this;
    }

    /**
     * Following the Paint rules, a width of 0 draws a one-pixel hairline whatever the canvas
     * scale.
     */
    public PaintBuilder setStrokeWidth(float width) {
        this.paint.setStrokeWidth(width);
        return this;
    }

    /**
     * The color's top byte also sets the alpha, so this call replaces any earlier setAlpha value.
     */
    public PaintBuilder setColor(int aColor) {
        this.paint.setColor(aColor);
        return this;
    }

    /**
     * The alpha runs from 0 to 255. Called after setColor it overrides the color's alpha, so
     * setColor(0x80FF0000) followed by setAlpha(255) gives opaque red.
     */
    public PaintBuilder setAlpha(int anAlpha) {
        this.paint.setAlpha(anAlpha);
        return this;
    }

    public PaintBuilder setTextSize(float textSize) {
        this.paint.setTextSize(textSize);
        return this;
    }

    /**
     * Every call returns the same instance, so setters used after build still change a Paint that
     * has already been handed out.
     */
    public Paint build() {
        Log.i(TAG, "Building...");
        return this.paint;
    }

}
