/*
 * Holds one user-drawn annotation of type polygon, text, ellipse, rectangle or arrow in
 * serializable form: its path, fill and outline paints, text with measured bounds, an anchor
 * position plus a separately accumulated drag offset, and handle rectangles whose first four are
 * mapped to corners for hit testing. Position and text bounds are coupled: setXY stores the anchor
 * and at once recomputes textRect from the paint and text, so both must already be set.
 * buildArrowPath turns two points into an arrow outline, while draw only renders the stored path
 * with its main paint.
 */
package dk.brivelia.general.view;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import dk.brivelia.app.desktop.ImageView_Activity;
import dk.brivelia.general.SerializablePaint;
import dk.brivelia.general.SerializablePath;
import dk.brivelia.general.SerializablePointCollection;
import dk.brivelia.general.SerializablePointF;
import dk.brivelia.general.SerializableRectF;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

public class DrawingPath implements Serializable {
    /** Do not change this! only set new IDs! */
    private static final long serialVersionUID = 546610665976917726L;
    private DrawingPathType type;
    private SerializablePath path;
    private SerializablePaint paint;
    private SerializablePaint outlinePaint;
    private String text;
    private SerializableRectF textRect;
    private SerializablePointF corner;
    private SerializablePointCollection pointCollection;
    /**
     * Anchor point; text bounds are measured from it after truncating to whole pixels.
     */
    private float x;
    private float y;
    /**
     * Accumulated drag offset, kept apart from x and y and not included in textRect.
     */
    private float offsetX;
    private float offsetY;
    private boolean active;
    private boolean editable;
    private SerializableRectF rectangle;
    /**
     * Handle rectangles in corner order; the position of the hit rectangle picks the corner in
     * getActiveScaleArea.
     */
    private LinkedList<SerializableRectF> scaleRects = new LinkedList<SerializableRectF>();
    private boolean outlined;
    private int colorIndex;
    public enum DrawingPathType {NONE, POLYGON, TEXT, ELLIPSE, RECT, ARROW}
    private SerializablePointF lineStart, lineFinish;

    /**Elements of the ARROW type*/
    private SerializablePointCollection arrowElements = new SerializablePointCollection();
    public static int ARROW_HEAD_SIZE = 50, ARROW_BORDER_WIDTH = 1;
    public static int DEFAULT_ELLIPSE_RADIUS = 10, DEFAULT_RECT_WIDTH = 10;

    /**
     * Creates an empty path and point list but no paint or text, so setXY and computeTextBounds
     * cannot be used until both are set.
     */
    public DrawingPath() {
        path = new SerializablePath();
        pointCollection = new SerializablePointCollection();
    }

    /**
     * Leaves path null, so draw needs setPath first.
     */
    public DrawingPath(DrawingPathType type, SerializablePaint paint, String text, int colorIndex) {
        pointCollection = new SerializablePointCollection();
        this.type = type;
        this.paint = paint;
        this.text = text;
        active = false;
        editable = false;
        this.outlined = false;
        this.colorIndex = colorIndex;
    }

    public DrawingPath(DrawingPathType type, SerializablePaint paint, float x, float y, String text, boolean outlined, SerializablePaint outlinePaint, int colorIndex) {
        pointCollection = new SerializablePointCollection();
        this.type = type;
        this.paint = paint;
        this.text = text;
        // Placed after paint and text are assigned because it measures the text with the paint;
        // moving it earlier would throw.
        setXY(x, y);
        active = false;
        editable = false;
        this.outlined = outlined;
        this.outlinePaint = outlinePaint;
        this.colorIndex = colorIndex;
    }

    public DrawingPath(DrawingPathType type, SerializablePath path, SerializablePaint paint, String text, RectF textRect, boolean outlined, SerializablePaint outlinePaint, int colorIndex) {
        pointCollection = new SerializablePointCollection();
        this.type = type;
        this.path = path;
        this.paint = paint;
        this.text = text;
        // The given bounds are copied as they are; unlike setXY, nothing offsets them by x and y,
        // which stay 0 here.
        this.textRect = new SerializableRectF(textRect);
        active = false;
        editable = false;
        this.outlined = outlined;
        this.outlinePaint = outlinePaint;
        this.colorIndex = colorIndex;
    }

    public DrawingPath(DrawingPathType type, SerializablePath path, SerializablePaint paint, int colorIndex) {
        pointCollection = new SerializablePointCollection();
        this.type = type;
        this.path = path;
        this.paint = paint;
        active = false;
        editable = false;
        this.outlined = false;
        this.colorIndex = colorIndex;
    }

    public void setColorIndex(int color) {
        this.colorIndex = color;
    }

    public int getColorIndex() {
        return this.colorIndex;
    }

    public DrawingPathType getType() {
        return type;
    }

    public void setType(DrawingPathType type) {
        this.type = type;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(SerializablePath path) {
        this.path = path;
    }

    public Paint getPaint() {
        return paint;
    }

    public void setPaint(SerializablePaint paint) {
        this.paint = paint;
    }

    public Paint getOutlinePaint() {
        return outlinePaint;
    }

    public void setOutlinePaint(SerializablePaint outlinePaint) {
        this.outlinePaint = outlinePaint;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns the corner of the first handle containing the point, by its position in scaleRects:
     * 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left; a miss, or a hit on a fifth or later
     * handle, gives null.
     */
    public ImageView_Activity.ScaleCorner getActiveScaleArea(float x, float y) {
        int result = -1;
        for (Iterator<SerializableRectF> rIterator = scaleRects.iterator(); rIterator.hasNext();) {
            RectF r = rIterator.next();
            if (r.contains(x, y)) {
                result = scaleRects.indexOf(r);
                break;
            }
        }
        if (result == 0)
            return ImageView_Activity.ScaleCorner.TOP_LEFT;
        else if (result == 1)
            return ImageView_Activity.ScaleCorner.TOP_RIGHT;
        else if (result == 2)
            return ImageView_Activity.ScaleCorner.BOTTOM_RIGHT;
        else if (result == 3)
            return ImageView_Activity.ScaleCorner.BOTTOM_LEFT;
        else
            return null;
    }

    /**
     * Handles must be added in top-left, top-right, bottom-right, bottom-left order for
     * getActiveScaleArea to name them correctly.
     */
    public void addScaleRect(SerializableRectF rectangle) {
        scaleRects.add(rectangle);
    }

    public void clearScaleRects() {
        scaleRects.clear();
    }

    public RectF getTextRect() {
        return textRect;
    }
    
    /**
     * Shifts the caller's Rect in place by the truncated anchor, then stores a copy; e.g. (0, -20,
     * 80, 0) with x 10.7 and y 50 becomes (10, 30, 90, 50).
     */
    public RectF setTextRect(Rect textRect) {
        //Apply the path
        textRect.offset((int)x, (int)y);
        this.textRect = new SerializableRectF(textRect);

        return this.textRect;
    }

    public PointF getCorner() {
        return corner;
    }
    
    public void setCorner(SerializablePointF corner) {
        this.corner = corner;
    }
    
    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setXY(float x, float y) {
        this.x = x;
        this.y = y;
        computeTextBounds();
    }
    
    /**
     * Offsets add up across calls until clearOffsetXY resets them.
     */
    public void addOffsetXY(float x, float y) {
    	offsetX += x;
    	offsetY += y;
    }
    
    public void clearOffsetXY() {
    	offsetX = 0;
    	offsetY = 0;
    }
    
    public float getOffsetX() {
    	return offsetX;
    }
    
    public float getOffsetY() {
    	return offsetY;
    }

    public SerializableRectF getRectangle() {
        return rectangle;
    }

    public void setRectangle(SerializableRectF rectangle) {
        this.rectangle = rectangle;
    }

    public SerializablePointCollection getSerializablePointCollection() {
        return pointCollection;
    }

    public LinkedList<SerializablePointF> getPointCollection() {
        return pointCollection.getList();
    }

    public void setPointCollection(SerializablePointCollection pointCollection) {
        this.pointCollection = pointCollection;
    }

    /**
     * Swaps the list inside the existing collection, so anyone holding
     * getSerializablePointCollection sees the change; the other overload replaces the collection
     * object itself.
     */
    public void setPointCollection(LinkedList<SerializablePointF> pointList) {
        pointCollection.setList(pointList);
    }

    public PointF getLineStart() {
        return lineStart;
    }

    public void setLineStart(SerializablePointF lineStart) {
        this.lineStart = lineStart;
    }

    public PointF getLineFinish() {
        return lineFinish;
    }

    public void setLineFinish(SerializablePointF lineFinish) {
        this.lineFinish = lineFinish;
    }

    public SerializablePointCollection getArrowElements() {
        return this.arrowElements;
    }

    public void computeTextBounds() {
        // String.split drops trailing empty strings, so a text ending in a newline measures as one
        // line fewer than it shows.
        resolveNewlineChars(this.text.split("\n"));
    }

    private void resolveNewlineChars(String[] lines) {
        int maxWidth = 0;
        int totalHeight = 0; //Height of the text field
        Rect bounds = new Rect();

        for (int i = 0; i < lines.length; i++) {
            // bounds is overwritten on each pass, so after the loop it holds the last line's
            // measurements, which give left, top and the line height used below.
            paint.getTextBounds(lines[i], 0, lines[i].length(), bounds);
            maxWidth = (bounds.width() >= maxWidth) ? bounds.width() : maxWidth;
        }

        // A single line counts half its height; several lines count (height + 4) each, e.g. three
        // 20px lines give 72.
        if (lines.length == 1)
            totalHeight = bounds.height() / 2;
        else
            totalHeight = (bounds.height() + 4) * lines.length;

        textRect = new SerializableRectF();
        // Top comes from bounds.top, which is negative for glyphs above the baseline, so the box
        // starts above y; bottom is y plus totalHeight.
        textRect.left = bounds.left + (int)this.x;
        textRect.right = maxWidth + (int)this.x;
        textRect.top = bounds.top + (int)this.y;
        textRect.bottom = totalHeight + (int)this.y;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isOutlined() {
        return outlined;
    }

    public void setOutlined(boolean value) {
        this.outlined = value;
    }

    /**
     * Renders the path with the main paint only, whatever the type; the outline paint and the text
     * are not used here.
     */
    public void draw(Canvas closedCanvas) {
        /** Currently handling only drawing a simple path */
        closedCanvas.drawPath(this.path, this.paint);
    }

    /**
     * NOTES
     * - This builds a path at an angle that yields a shape that looks like an "arrow"
     * - Start and end points will represent the start of the "arrow's" shape
     * @param startPoint PointF
     * @param endPoint PointF
     * @return
     */
    public Path buildArrowPath(PointF startPoint, PointF endPoint, boolean outlined) throws IllegalArgumentException {
        PointF tempEndPoint;
        float distance = 0;
        Path p;
        // Null points are rejected before any path is built.
        if (startPoint == null || endPoint == null)
            throw new IllegalArgumentException("Wrong start/end point");

        p = new Path();

        // Straight-line distance between the points; below ARROW_HEAD_SIZE it is raised so the
        // head always fits, which pushes the tip past a close end point.
        distance = (float)Math.sqrt(Math.pow((startPoint.x - endPoint.x), 2)
                                    + Math.pow((startPoint.y - endPoint.y), 2));
        tempEndPoint = endPoint;
        if (distance < ARROW_HEAD_SIZE)
            distance = ARROW_HEAD_SIZE;

        Float h, w;
        h = (float)ARROW_HEAD_SIZE;
        w = (float)ARROW_HEAD_SIZE;
        // Outlined arrows shrink length and head by ARROW_BORDER_WIDTH, 50 to 49 with the
        // defaults.
        if (outlined) {
            distance = distance - ARROW_BORDER_WIDTH;
            h = h - ARROW_BORDER_WIDTH;
            w = w - ARROW_BORDER_WIDTH;
        }

        // The arrow is built pointing along +x from the start. With w = h = 50 and distance 100,
        // the upper half goes to (55, -12.5), back to (50, -37.5) for the head's outer corner,
        // then to the tip at (100, 0), exactly distance from the start.
        p.moveTo(startPoint.x, startPoint.y);
        p.rLineTo(distance - w + w/10, -h/4); //Line to arrow head
        p.rLineTo(-w/10, -h/2); //Arrow head (tip)
        p.rLineTo(w, w/2+w/4); //Arrow head (first wing)

        // The lower half mirrors the upper one across the x axis and meets it at the tip; the
        // shaft is 2 * h/4 wide at the head and narrows to the start point.
        p.moveTo(startPoint.x, startPoint.y); //Go back to starting point
        p.rLineTo(distance - w + w/10, w/4); //Line to arrow head
        p.rLineTo(-w/10, h/2); //Arrow head (tip)
        p.rLineTo(w, -w/2 - w/4); //Across wing

        //Rotate the path towards the end point
        double angle = Math.atan2(tempEndPoint.y - startPoint.y, tempEndPoint.x - startPoint.x);
        angle = (angle / Math.PI) * 180;
        Matrix m = new Matrix();
        m.preRotate((float)angle, startPoint.x, startPoint.y); //pivot point is the startPoint on the canvas
        p.transform(m);

        return p;
    }
}
