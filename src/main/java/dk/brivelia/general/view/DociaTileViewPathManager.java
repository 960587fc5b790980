/*
 * Draws a tile view's overlay: freehand paths scaled by the current zoom, then one labelled
 * rectangle per location marker, then the parent's own drawing. The owning view creates it with a
 * marker list, later swaps that list through setMarkers and invalidates. On each frame, onDraw
 * reads the zoom from the detail manager and passes it to drawLargeDeficiencyMarker, which asks
 * getMarkerRect for screen bounds. The three paints built in the constructor are shared by every
 * marker, so the per-marker code resets their color and width before each use.
 */
package dk.brivelia.general.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.jalralio.tileview.detail.DetailManager;
import com.jalralio.tileview.paths.DrawablePath;
import com.jalralio.tileview.paths.PathManager;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_DeficiencyListField;
import dk.brivelia.app.desktop.general.Display;
import dk.brivelia.general.LocationMarker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DociaTileViewPathManager extends PathManager {

    /** Half the length of the cross which marks the deficiency "hot spot" in the top left corner */
    public static final int DEFICIENCY_LIST_HOTSPOT_RADIUS = 6;
    public static final int DEFICIENCY_LIST_HOTSPOT_VALUE_OFFSET_X = -5;
    public static final int DEFICIENCY_LIST_HOTSPOT_VALUE_OFFSET_Y = 6;
    /** Factor applied to the marker size relative to the view scale */
    public static final float ZOOM_TOLERANCE = 1.25f;
    /** This defines the size of the small squares in the deficiency list */
    public static final int DEFICIENCY_SMALL_MARKER_SECTION_WIDTH = 10;
    public static final int DEFICIENCY_SMALL_MARKER_RECT_HEIGHT = 10;
    public static final int DEFICIENCY_LARGE_MARKER_SECTION_WIDTH = 24;
    public static final int DEFICIENCY_LARGE_MARKER_RECT_HEIGHT = 24;
    public static final int DEFICIENCY_LIST_MARKER_SECTION_STEP = 2;
    private static final int DEFICIENCY_MARKER_BORDER_LINE_COLOR = Color.GRAY;
    private static final int DEFICIENCY_MARKER_BORDER_LINE_WIDTH = 1;
    private static final int DEFICIENCY_ACTIVE_MARKER_BORDER_LINE_WIDTH = 2;
    /**
     * Doubled border width, used when a marker is active and also flagged active in the UI.
     */
    private static final int DEFICIENCY_ACTIVE_MARKER_BORDER_LINE_WIDTH_2X = DEFICIENCY_ACTIVE_MARKER_BORDER_LINE_WIDTH * 2;
    private static final int DEFICIENCY_ACTIVE_MARKER_BORDER_LINE_COLOR = Color.RED;
    private static final int DEFICIENCY_MARKER_HOTSPOT_LINE_WIDTH = 2;
    /**
     * Pixels added to the marker width for each title character beyond the first; see
     * drawLargeDeficiencyMarker.
     */
    public static final int DEFICIENCY_LIST_MARKER_SECTION_DIGIT_EXTRA_WIDTH = 5;
    private Context mContext;
    private static final int DEFICIENCY_MARKER_FONT_SIZE = 14;
    private Paint activeDeficiencyPaint;
    /**
     * Marker font size, converted once from DEFICIENCY_MARKER_FONT_SIZE sp and reapplied to the
     * value paint before every measurement.
     */
    private float textSizePx;

    private DetailManager detailManager;
    private Paint hotSpotDeficiencyPaint;
    private Paint borderDeficiencyPaint;
    private Paint valueDeficiencyPaint;
    /**
     * Reused on every frame and reset with setScale, so drawing allocates no matrix.
     */
    private Matrix matrix = new Matrix();
    /**
     * May be replaced as a whole by setMarkers; onDraw iterates whatever list this references at
     * draw time.
     */
    private List<LocationMarker> deficiencyList;
    /**
     * Marker height and base width in pixels, both converted from the 24dp constants in the
     * constructor.
     */
    private float markerSectionSize, markerSize;
    private int hotSpotActiveColor;
    /**
     * Cleared by disableMarkerValue; nothing in this class sets it back to true, so once hidden,
     * titles stay hidden.
     */
    private boolean drawMarkerValue = true;

    /**
     * Constructor
     * @param context
     */
    public DociaTileViewPathManager(final Context context, DetailManager detailManager, List<LocationMarker> markers) {
        super(context, detailManager);
        // Views skip onDraw while willNotDraw is set, so without this neither paths nor markers
        // would be painted.
        setWillNotDraw(false); //be sure to do this
        this.mContext = context;

        this.detailManager = detailManager;

        // Starts as a copy of the shared fill paint, so it inherits fill style and anti-aliasing
        // off, then gets its own stroke width.
        this.hotSpotDeficiencyPaint = new Paint(getActiveDeficiencyPaint());
        this.hotSpotDeficiencyPaint.setStrokeWidth(DEFICIENCY_MARKER_HOTSPOT_LINE_WIDTH);
        this.hotSpotActiveColor = getResources().getColor(R.color.deficiency_marker_hot_spot_color);


        textSizePx = Display.convertSpToPixel(DEFICIENCY_MARKER_FONT_SIZE, context);
        // Derived from the hot-spot paint but made black, anti-aliased and fully opaque, unlike
        // the translucent fill it descends from.
        this.valueDeficiencyPaint = new Paint(this.hotSpotDeficiencyPaint);
        this.valueDeficiencyPaint.setColor(Color.BLACK);
        this.valueDeficiencyPaint.setAntiAlias(true);
        this.valueDeficiencyPaint.setTypeface(Typeface.DEFAULT);
        this.valueDeficiencyPaint.setTextSize(textSizePx);
        this.valueDeficiencyPaint.setAlpha(255);

        // Copies the text paint and switches to stroke style; its color and width are set again
        // for every marker.
        this.borderDeficiencyPaint = new Paint(this.valueDeficiencyPaint);
        this.borderDeficiencyPaint.setStyle(Paint.Style.STROKE);
        this.borderDeficiencyPaint.setAntiAlias(false); //Critical for drawRect to draw a 1 or 2px thick line
        this.borderDeficiencyPaint.setAlpha(255);

        this.deficiencyList = markers;
        // A null list is replaced by an empty synchronized list, so onDraw has a list to iterate
        // until setMarkers is called.
        if (deficiencyList == null)
            deficiencyList = Collections.synchronizedList(new LinkedList<LocationMarker>());

        this.markerSize = Display.convertDpToPixel(DEFICIENCY_LARGE_MARKER_RECT_HEIGHT, context);
        this.markerSectionSize = Display.convertDpToPixel(DEFICIENCY_LARGE_MARKER_SECTION_WIDTH, context);
    }

    /**
     * Update the list of deficiency items in the view
     * @param markerList
     */
    public void setMarkers(List<LocationMarker> markerList) {
        // Only swaps the reference; the caller must invalidate to get a redraw, as
        // DociaTileView.updatePathManager does.
        this.deficiencyList = markerList;
    }


    /**
     * Disabling the drawing of deficiency icon value stops the rendering of numbers, or simple singular number (1, 2, 3...)
     */
    public void disableMarkerValue() {
        this.drawMarkerValue = false;
    }

    /**
     * Add a path (a freehand draw)
     * @param path
     * @param paint
     * @return
     */
    @Override
    public DrawablePath addPath(Path path, Paint paint){
        DrawablePath drawablePath = new DrawablePath();
        drawablePath.path = path;
        drawablePath.paint = paint;
        return addPath(drawablePath);
    }

    @Override
    public DrawablePath addPath(DrawablePath drawablePath){
        // Paths live in this class's own list, which onDraw walks; each change invalidates so the
        // view repaints.
        paths.add(drawablePath);
        invalidate();
        return drawablePath;
    }

    @Override
    public void removePath(DrawablePath drawablePath) {
        paths.remove(drawablePath);
        invalidate();
    }

    @Override
    public void clear() {
        paths.clear();
        invalidate();
    }

    /**
     * Holds paths in unscaled image coordinates; onDraw scales copies and leaves these untouched.
     */
    private ArrayList<DrawablePath> paths = new ArrayList<DrawablePath>();

    @Override
    public void onDraw(Canvas canvas) {
        // Zoom factor from the detail manager; image coordinates multiplied by it give view
        // pixels, e.g. a point at x 400 at scale 0.5 lands at 200.
        float scale = (float) detailManager.getScale();
        matrix.setScale(scale, scale);

        if (shouldDraw) {
            for (DrawablePath drawablePath : paths) {
                // The stored path is copied into the inherited drawingPath before transforming, so
                // successive frames never compound the scale.
                drawingPath.set(drawablePath.path);
                drawingPath.transform(matrix);
                drawablePath.draw(canvas, drawingPath);
            }
        }

        if (this.deficiencyList != null) {
            // Markers are drawn while holding the canvas monitor.
            synchronized (canvas) {
                // Any exception while drawing a marker is printed and ends the marker pass for
                // this frame; super.onDraw still runs afterwards.
                try {
                    for (LocationMarker deficiencyItem : deficiencyList) {
                        // Deleted markers stay in the list but are not drawn.
                        if(deficiencyItem.isDeleted())
                            continue;

                        drawLargeDeficiencyMarker(deficiencyItem, canvas, scale);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs after paths and markers, so whatever the parent draws lands on top of them.
        super.onDraw(canvas);
    }

    /**
     * Draws one marker: a status-colored translucent rectangle sized to its title, a border whose
     * color and width show the active state, the centered title and an X-shaped hot spot on the
     * top-left corner, which sits at the marker's location.
     */
    public void drawLargeDeficiencyMarker(LocationMarker deficiencyItem, Canvas canvas, float scale) {
        RectF deficiencyMarkerRect;
        String markerTitle, markerSubTitle;
        markerTitle = String.valueOf(deficiencyItem.getDeficiencyIDFieldValue());
        markerSubTitle = String.valueOf(deficiencyItem.getNumber());
        // A positive number is appended after a dot, e.g. ID 12 with number 3 gives "12.3"; a
        // number of 0 or below leaves just "12".
        if(deficiencyItem.getNumber() > 0)
            markerTitle = markerTitle + "." + markerSubTitle;


        int deficiencyActiveMarkerBorderWidth = DEFICIENCY_ACTIVE_MARKER_BORDER_LINE_WIDTH;
        boolean isActive = deficiencyItem.isActive();

        Point deficiencyMarkerXY = deficiencyItem.getLocation();
        //Find out how many characters in the deficiency number (to number padding)

        //Extra space for 2 or more digits, because of the decimal point
        int markerTitleExtraWidth = markerTitle.length()+1 - 2; //more than 1 digit minus 2 places for decimal
        // Counts title characters beyond the first: "12.3" has length 4 and gives 3, a
        // one-character title gives 0; the clamp only matters for an empty title.
        if (markerTitleExtraWidth < 0)
            markerTitleExtraWidth = 0;

        // E.g. a 60px section with "12.3" gives 60 + 3 * 5 = 75px before the zoom tolerance is
        // applied.
        int markerWidth = (int)markerSectionSize + markerTitleExtraWidth * DEFICIENCY_LIST_MARKER_SECTION_DIGIT_EXTRA_WIDTH;
        // Passing the same scale that getMarkerRect reads internally makes the two cancel, so the
        // marker keeps a fixed on-screen size at any zoom while its position follows the zoom.
        deficiencyMarkerRect = getMarkerRect(deficiencyMarkerXY, (int)markerSize, markerWidth, scale, ZOOM_TOLERANCE);

        //Draw rectangle representing the deficiency - filled and border
        canvas.drawRect(deficiencyMarkerRect, getActiveMarkerPaint(getActiveDeficiencyPaint(), deficiencyItem.getStatus()));
        //Draw border sized depending on active status
        if(isActive) {
            // An active marker that is also active in the UI gets a border twice as thick, 4px
            // instead of 2px.
            if(deficiencyItem.isActiveUI())
                deficiencyActiveMarkerBorderWidth = DEFICIENCY_ACTIVE_MARKER_BORDER_LINE_WIDTH_2X;

            // Both branches set color and width because this paint is shared by all markers and
            // still holds the previous marker's values.
            borderDeficiencyPaint.setColor(DEFICIENCY_ACTIVE_MARKER_BORDER_LINE_COLOR);
            borderDeficiencyPaint.setStrokeWidth(deficiencyActiveMarkerBorderWidth);
        }
        else {
            borderDeficiencyPaint.setStrokeWidth(DEFICIENCY_MARKER_BORDER_LINE_WIDTH);
            borderDeficiencyPaint.setColor(DEFICIENCY_MARKER_BORDER_LINE_COLOR);
        }
        canvas.drawRect(deficiencyMarkerRect, borderDeficiencyPaint);

        // Reset on each call so the measured width matches what drawText uses.
        valueDeficiencyPaint.setTextSize(textSizePx);
        // Half the measured width is subtracted from the center to center the title horizontally;
        // adding half the text size to centerY lowers the baseline so the glyphs sit roughly
        // mid-rectangle.
        float textWidth = valueDeficiencyPaint.measureText(markerTitle);

        if(drawMarkerValue)
            canvas.drawText(markerTitle, deficiencyMarkerRect.centerX() - textWidth / 2, deficiencyMarkerRect.centerY() + textSizePx/2, valueDeficiencyPaint);


        //Draw the hot spot cross in the top left corner
        hotSpotDeficiencyPaint.setStrokeWidth(DEFICIENCY_MARKER_HOTSPOT_LINE_WIDTH);
        //Change the color of the hot spot according to status
        if(isActive) hotSpotDeficiencyPaint.setColor(DEFICIENCY_ACTIVE_MARKER_BORDER_LINE_COLOR);
        else hotSpotDeficiencyPaint.setColor(hotSpotActiveColor);
        // Two diagonals of half-length 6 through the rectangle's top-left corner form an X: this
        // one runs from lower left to upper right, the next from upper left to lower right.
        canvas.drawLine(deficiencyMarkerRect.left -DEFICIENCY_LIST_HOTSPOT_RADIUS,
                        deficiencyMarkerRect.top + DEFICIENCY_LIST_HOTSPOT_RADIUS,
                        deficiencyMarkerRect.left + DEFICIENCY_LIST_HOTSPOT_RADIUS,
                        deficiencyMarkerRect.top - DEFICIENCY_LIST_HOTSPOT_RADIUS,
                        hotSpotDeficiencyPaint);
        canvas.drawLine(deficiencyMarkerRect.left -DEFICIENCY_LIST_HOTSPOT_RADIUS,
                        deficiencyMarkerRect.top - DEFICIENCY_LIST_HOTSPOT_RADIUS,
                        deficiencyMarkerRect.left + DEFICIENCY_LIST_HOTSPOT_RADIUS,
                        deficiencyMarkerRect.top + DEFICIENCY_LIST_HOTSPOT_RADIUS,
                        hotSpotDeficiencyPaint);
    }

    /**
     * Create a standard paint style used to fill marker rectangles
     * @return
     */
    public Paint getActiveDeficiencyPaint() {
        // Created lazily on the first call, which comes from the constructor; the same instance is
        // returned afterwards, so callers copy it before changing it, as the constructor and
        // getActiveMarkerPaint do.
        if (this.activeDeficiencyPaint == null) {
            this.activeDeficiencyPaint = new Paint();
            this.activeDeficiencyPaint.setStyle(Paint.Style.FILL);
            this.activeDeficiencyPaint.setStrokeWidth(1);
            this.activeDeficiencyPaint.setColor(Color.WHITE);
            this.activeDeficiencyPaint.setAlpha(75);
            this.activeDeficiencyPaint.setAntiAlias(false); //Critical for drawRect to draw a 1 or 2px thick line
        }

        return this.activeDeficiencyPaint;
    }

    /**
     * Create a copy of the given paint, colored according to the deficiency status
     * @return
     */
    private Paint getActiveMarkerPaint(Paint paintDeficiencyDefaultStyle, int deficiencyStatus) {
        // A fresh copy per marker keeps the shared fill paint unchanged.
        Paint paint = new Paint(paintDeficiencyDefaultStyle);
        paint.setColor(TB_DeficiencyListField.getStatusColor(mContext, deficiencyStatus));
        // setColor also replaces alpha, so the base alpha of 75 is restored to keep the fill
        // translucent.
        paint.setAlpha(paintDeficiencyDefaultStyle.getAlpha());

        return paint;
    }

    /**
     * @param deficiencyMarkerXY
     * @param size
     * @param markerWidth
     * @param viewScale
     * @param zoomTolerance
     * @return
     */
    public RectF getMarkerRect(Point deficiencyMarkerXY, int size, int markerWidth, float viewScale, float zoomTolerance){
        RectF deficiencyMarkerRect;
        // This scale positions the rectangle, while viewScale only divides its size, so the two
        // cancel when equal.
        float scale = (float)detailManager.getScale();

        // With location x 100, scale 0.5, width 60 and tolerance 1.25: left 50, right (int)((100 +
        // 60 / 0.5 * 1.25) * 0.5) = 125, a 75px wide box. The bottom edge is cast to int before
        // scaling, the right edge after.
        deficiencyMarkerRect = new RectF(deficiencyMarkerXY.x * scale, //left/x1
                                        deficiencyMarkerXY.y * scale, //top/y1
                (int)((deficiencyMarkerXY.x + markerWidth / viewScale * zoomTolerance) * scale), //right/x2
                (int)(deficiencyMarkerXY.y + size / viewScale * zoomTolerance) * scale); //bottom/y2

        return deficiencyMarkerRect;
    }

}
