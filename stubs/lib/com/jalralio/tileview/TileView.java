// Stand-in for the com.jalralio.tileview library (not served by any registry): the tiled drawing viewer.
package com.jalralio.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import com.jalralio.tileview.detail.DetailLevel;
import com.jalralio.tileview.detail.DetailManager;
import com.jalralio.tileview.graphics.BitmapDecoder;
import com.jalralio.tileview.paths.PathManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows a large drawing cut into tiles. The view scrolls over the scaled drawing (drag, fling) and
 * zooms (pinch). It draws the tiles of the detail level picked for the current scale, decoding each
 * visible tile once with the decoder, and lays the path layer and the marker views over them.
 * Coordinates given to and reported by the view are in drawing pixels times the scale (listeners)
 * or in drawing pixels (markers, moveToAndCenter).
 */
public class TileView extends ViewGroup {

    protected DetailManager detailManager = new DetailManager();
    protected PathManager pathManager;

    private final ArrayList<TileViewEventListener> listeners = new ArrayList<TileViewEventListener>();
    private final ScaleGestureDetector scaleGestureDetector;
    private final GestureDetector gestureDetector;
    private final OverScroller scroller;
    private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF tileRect = new RectF();

    private BitmapDecoder decoder;
    /** Tiles drawn in the last frame by file name; null marks a tile the decoder could not give. */
    private HashMap<String, Bitmap> tiles = new HashMap<String, Bitmap>();
    /** Tiles that left the viewport, kept for reuse while the cache is enabled. */
    private LruCache<String, Bitmap> cache;

    private double minScale = 0;
    private double maxScale = 1;
    private boolean scaleToFit = true;
    private boolean ignoreTouchEvents;
    /** Set by clear(): no tiles are decoded or drawn until resume(). */
    private boolean suspended;
    private int viewportPadding;
    /** Marker offsets as fractions of the marker's size; the default puts the bottom centre on the point. */
    private float anchorX = -0.5f;
    private float anchorY = -1.0f;
    /** A centre asked for before the view had a size, in drawing pixels. */
    private double[] pendingCenter;
    private float lastX;
    private float lastY;

    public TileView(Context context) {
        super(context);
        setWillNotDraw(false);
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new FlingListener());
        scroller = new OverScroller(context);
        pathManager = new PathManager(context, detailManager);
        addView(pathManager);
        setCacheEnabled(true);
    }

    public void setDecoder(BitmapDecoder decoder) {
        this.decoder = decoder;
        releaseTiles();
        invalidate();
    }

    /**
     * Size of the drawing at scale 1, in pixels.
     */
    public void setSize(int width, int height) {
        detailManager.setSize(width, height);
        requestLayout();
        invalidate();
    }

    public void addDetailLevel(float scale, String pattern, String downsample, int tileWidth, int tileHeight) {
        detailManager.addDetailLevel(scale, pattern, downsample, tileWidth, tileHeight);
        invalidate();
    }

    public DetailManager getDetailManager() {
        return detailManager;
    }

    public PathManager getPathManager() {
        return pathManager;
    }

    public int getScaledWidth() {
        return (int) (detailManager.getWidth() * detailManager.getScale());
    }

    public int getScaledHeight() {
        return (int) (detailManager.getHeight() * detailManager.getScale());
    }

    public void setScaleLimits(double min, double max) {
        minScale = min;
        maxScale = max;
        setScale(detailManager.getScale());
    }

    /**
     * When on, the scale never goes below the one at which the drawing fills the view.
     */
    public void setScaleToFit(boolean scaleToFit) {
        this.scaleToFit = scaleToFit;
        setScale(detailManager.getScale());
    }

    /**
     * Sets the scale, keeping the drawing point at the view's top left corner in place.
     */
    public void setScale(double scale) {
        applyScale(scale, 0, 0);
    }

    /**
     * Sets the scale, keeping the drawing point at the view's centre in place.
     */
    public void setScaleFromCenter(double scale) {
        applyScale(scale, getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * Scrolls so that the given drawing point is in the middle of the view (as far as the edges allow).
     */
    public void moveToAndCenter(double x, double y) {
        if (getWidth() == 0 || getHeight() == 0) {
            pendingCenter = new double[] { x, y };
            return;
        }
        double scale = detailManager.getScale();
        scrollTo((int) (x * scale - getWidth() / 2d), (int) (y * scale - getHeight() / 2d));
    }

    /**
     * Tiles this many pixels outside the view are drawn too, so they are ready when scrolled in.
     */
    public void setViewportPadding(int padding) {
        viewportPadding = padding;
        invalidate();
    }

    public void setCacheEnabled(boolean enabled) {
        if (!enabled) {
            cache = null;
        } else if (cache == null) {
            cache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
        }
    }

    /**
     * Offsets of every marker view from its point, as fractions of the marker's width and height.
     */
    public void setMarkerAnchorPoints(float anchorX, float anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        requestLayout();
    }

    /**
     * Places a view on the drawing point (x, y) in drawing pixels; it moves with the drawing.
     */
    public View addMarker(View view, double x, double y) {
        addView(view, new MarkerLayoutParams(x, y));
        return view;
    }

    /**
     * While on, touches neither scroll nor zoom the view; listeners still get them.
     */
    public void setIgnoreTouchEvents(boolean ignore) {
        ignoreTouchEvents = ignore;
    }

    public void addTileViewEventListener(TileViewEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Releases the tile bitmaps and stops drawing tiles until resume().
     */
    public void clear() {
        suspended = true;
        scroller.forceFinished(true);
        releaseTiles();
        invalidate();
    }

    public void resume() {
        suspended = false;
        invalidate();
    }

    /**
     * Releases the tiles for good; the view draws no tiles and reports no events afterwards.
     */
    public void destroy() {
        clear();
        decoder = null;
        cache = null;
        listeners.clear();
    }

    /**
     * Also redraws the path layer and the markers, which keep their own drawings.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).invalidate();
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(Math.max(0, Math.min(x, getScaledWidth() - getWidth())),
                Math.max(0, Math.min(y, getScaledHeight() - getHeight())));
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getScaledWidth();
        int height = getScaledHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLayoutParams() instanceof MarkerLayoutParams)
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            else
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        double scale = detailManager.getScale();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            if (child.getLayoutParams() instanceof MarkerLayoutParams) {
                MarkerLayoutParams params = (MarkerLayoutParams) child.getLayoutParams();
                int x = (int) (params.x * scale + anchorX * width);
                int y = (int) (params.y * scale + anchorY * height);
                child.layout(x, y, x + width, y + height);
            } else {
                child.layout(0, 0, width, height);
            }
        }
        if (pendingCenter != null && getWidth() > 0 && getHeight() > 0) {
            double[] center = pendingCenter;
            pendingCenter = null;
            moveToAndCenter(center[0], center[1]);
        } else {
            // keeps the scroll inside the (possibly new) bounds
            scrollTo(getScrollX(), getScrollY());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (scaleToFit)
            setScale(detailManager.getScale());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        DetailLevel level = detailManager.getCurrentDetailLevel();
        if (suspended || decoder == null || level == null)
            return;

        HashMap<String, Bitmap> visible = new HashMap<String, Bitmap>();
        // size of one level pixel on screen
        float relative = (float) (detailManager.getScale() / level.getScale());

        if (!TextUtils.isEmpty(level.getDownsample())) {
            Bitmap downsample = getTile(level.getDownsample(), visible);
            if (downsample != null) {
                tileRect.set(0, 0, getScaledWidth(), getScaledHeight());
                canvas.drawBitmap(downsample, null, tileRect, tilePaint);
            }
        }

        // the canvas is already scrolled, so the visible area is in scaled drawing pixels
        float tileWidth = level.getTileWidth() * relative;
        float tileHeight = level.getTileHeight() * relative;
        int left = Math.max(0, getScrollX() - viewportPadding);
        int top = Math.max(0, getScrollY() - viewportPadding);
        int right = Math.min(getScaledWidth(), getScrollX() + getWidth() + viewportPadding);
        int bottom = Math.min(getScaledHeight(), getScrollY() + getHeight() + viewportPadding);
        for (int row = (int) (top / tileHeight); row * tileHeight < bottom; row++) {
            for (int col = (int) (left / tileWidth); col * tileWidth < right; col++) {
                Bitmap tile = getTile(level.getTilePath(row, col), visible);
                if (tile == null)
                    continue;
                // edge tiles may be smaller than the tile size
                tileRect.set(col * tileWidth, row * tileHeight, col * tileWidth + tile.getWidth() * relative, row * tileHeight + tile.getHeight() * relative);
                canvas.drawBitmap(tile, null, tileRect, tilePaint);
            }
        }

        // tiles no longer drawn go to the cache, or are let go when it is off
        if (cache != null) {
            for (Map.Entry<String, Bitmap> entry : tiles.entrySet()) {
                if (entry.getValue() != null && !visible.containsKey(entry.getKey()))
                    cache.put(entry.getKey(), entry.getValue());
            }
        }
        tiles = visible;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!ignoreTouchEvents) {
            scaleGestureDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastX = event.getX();
                lastY = event.getY();
                for (TileViewEventListener listener : listeners)
                    listener.onFingerDown(getDrawingX(event, 0), getDrawingY(event, 0));
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                for (TileViewEventListener listener : listeners)
                    listener.onPinchStart(getDrawingX(event, event.getActionIndex()), getDrawingY(event, event.getActionIndex()));
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // dragging goes on with a finger that stays down
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!ignoreTouchEvents && event.getPointerCount() == 1 && !scaleGestureDetector.isInProgress())
                    scrollBy((int) (lastX - event.getX()), (int) (lastY - event.getY()));
                lastX = event.getX();
                lastY = event.getY();
                for (TileViewEventListener listener : listeners)
                    listener.onDrag(getDrawingX(event, 0), getDrawingY(event, 0));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                for (TileViewEventListener listener : listeners)
                    listener.onFingerUp(getDrawingX(event, 0), getDrawingY(event, 0));
                break;
        }
        return true;
    }

    private int getDrawingX(MotionEvent event, int pointerIndex) {
        return (int) event.getX(pointerIndex) + getScrollX();
    }

    private int getDrawingY(MotionEvent event, int pointerIndex) {
        return (int) event.getY(pointerIndex) + getScrollY();
    }

    /**
     * Sets the scale within the limits, keeping the drawing point under (focusX, focusY) in place,
     * and tells the listeners when it changed.
     */
    private void applyScale(double scale, float focusX, float focusY) {
        double min = minScale;
        if (scaleToFit && getWidth() > 0 && getHeight() > 0 && detailManager.getWidth() > 0 && detailManager.getHeight() > 0)
            min = Math.max(min, Math.max((double) getWidth() / detailManager.getWidth(), (double) getHeight() / detailManager.getHeight()));
        scale = Math.max(min, Math.min(maxScale, scale));

        double old = detailManager.getScale();
        if (scale == old)
            return;
        detailManager.setScale(scale);
        scrollTo((int) ((getScrollX() + focusX) * scale / old - focusX), (int) ((getScrollY() + focusY) * scale / old - focusY));
        requestLayout();
        invalidate();
        for (TileViewEventListener listener : listeners)
            listener.onScaleChanged(scale);
    }

    /**
     * Takes the tile from the last frame, the cache or the decoder, and records it as drawn.
     */
    private Bitmap getTile(String fileName, HashMap<String, Bitmap> visible) {
        Bitmap tile;
        if (tiles.containsKey(fileName))
            tile = tiles.get(fileName);
        else if (cache != null && cache.get(fileName) != null)
            tile = cache.get(fileName);
        else
            tile = decoder.decode(fileName, getContext());
        visible.put(fileName, tile);
        return tile;
    }

    private void releaseTiles() {
        tiles.clear();
        if (cache != null)
            cache.evictAll();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            for (TileViewEventListener listener : listeners)
                listener.onZoomStart(detailManager.getScale());
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            applyScale(detailManager.getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (scaleGestureDetector.isInProgress())
                return false;
            for (TileViewEventListener listener : listeners)
                listener.onFling(getScrollX(), getScrollY(), (int) velocityX, (int) velocityY);
            scroller.fling(getScrollX(), getScrollY(), (int) -velocityX, (int) -velocityY,
                    0, Math.max(0, getScaledWidth() - getWidth()), 0, Math.max(0, getScaledHeight() - getHeight()));
            postInvalidateOnAnimation();
            return true;
        }
    }

    private static class MarkerLayoutParams extends ViewGroup.LayoutParams {
        final double x;
        final double y;

        MarkerLayoutParams(double x, double y) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Touch and scale events. Touch positions are in scaled drawing pixels (the view's scroll
     * included), so dividing by the scale gives drawing pixels.
     */
    public interface TileViewEventListener {
        void onFingerDown(int x, int y);

        void onFingerUp(int x, int y);

        void onDrag(int x, int y);

        void onPinchStart(int x, int y);

        void onZoomStart(double scale);

        /** Scroll position when the fling starts and the finger's speed in pixels per second. */
        void onFling(int scrollX, int scrollY, int velocityX, int velocityY);

        void onScaleChanged(double scale);
    }

    /**
     * Listener that ignores every event; subclasses override the ones they need.
     */
    public static class TileViewEventListenerImplementation implements TileViewEventListener {
        @Override
        public void onFingerDown(int x, int y) {
        }

        @Override
        public void onFingerUp(int x, int y) {
        }

        @Override
        public void onDrag(int x, int y) {
        }

        @Override
        public void onPinchStart(int x, int y) {
        }

        @Override
        public void onZoomStart(double scale) {
        }

        @Override
        public void onFling(int scrollX, int scrollY, int velocityX, int velocityY) {
        }

        @Override
        public void onScaleChanged(double scale) {
        }
    }

}
