/*
 * Draws status-coloured square markers over a location picture and can save a JPEG copy of the
 * background with the same markers painted in. Each stored marker point is multiplied by a scale,
 * by default screen width divided by the original picture width. If a section is set, the section
 * origin, scaled the same way, is subtracted from it. The marker list, marker type, section and
 * original width are shared by onDraw and saveStatusPicture, so set the original width before
 * either runs. Move touches are handed to an optional parent view instead of being handled here.
 */
package dk.brivelia.general.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import dk.brivelia.app.desktop.database.TB_DeficiencyListField;
import dk.brivelia.app.desktop.database.entity.DeficiencyListLocationSection;
import dk.brivelia.app.desktop.general.Display;
import dk.brivelia.general.LocationMarker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GenericImageView extends ImageView {
	
	private final static String TAG = "DeficiencyImageView";

	public static final float ZOOM_TOLERANCE = 1.25f;
	
	/**
	 * Small-marker sizes are passed to getMarkerRect with scale and zoom of 1, so they stay 30 raw
	 * pixels at any screen density.
	 */
	public static final int DEFICIENCY_SMALL_MARKER_RECT_HEIGHT = 30;
	public static final int DEFICIENCY_SMALL_MARKER_SECTION_WIDTH = 30;
	
	/**
	 * Unlike the small sizes, these are converted from dp to pixels in the constructor to give
	 * markerSize and markerSectionSize.
	 */
	public static final int DEFICIENCY_LARGE_MARKER_RECT_HEIGHT = 24;
	public static final int DEFICIENCY_LARGE_MARKER_SECTION_WIDTH = 24;	
	
	public static final int DEFICIENCY_LIST_HOTSPOT_VALUE_OFFSET_X = -5;
	public static final int DEFICIENCY_LIST_HOTSPOT_VALUE_OFFSET_Y = 6;
	public static final int DEFICIENCY_LIST_HOTSPOT_RADIUS = 6;
	
	private static final int DEFICIENCY_MARKER_FONT_SIZE = 10;
	private static final int DEFICIENCY_MARKER_HOTSPOT_LINE_WIDTH = 2;
	private static final int DEFICIENCY_MARKER_BORDER_LINE_WIDTH = 1;
	
	/**
	 * Applied to the shared border paint on every marker draw.
	 */
	private static final int DEFICIENCY_ACTIVE_MARKER_BORDER_LINE_COLOR = Color.RED;
	
	private Context mContext;
	
	// Internal model data
	private List<LocationMarker> locationMarkers;
	private Paint activeDeficiencyPaint;
	private Paint hotSpotDeficiencyPaint;
	private Paint borderDeficiencyPaint;
	/**
	 * Markers are drawn only while this is 8; clearMarkersData resets it to 8.
	 */
	private int deficiencyMarkerType;
	/**
	 * When non-null, its scaled origin is subtracted from every marker rectangle, so markers sit
	 * relative to the section.
	 */
	private DeficiencyListLocationSection section;

	// Original location picture width, since current display screen could be larger. 
	// This reference point is related for calculating correct marker location,  
	// in comparison to the original location picture width.
	private int originalLocationPictureWidth;
	
	private float textSizePx;
	private Paint valueDeficiencyPaint;
	
	// Generic marker size (can be deficiency or list element marker)
	private float markerSize;
	private float markerSectionSize;
	
	private View parentView;
	
	public float getMarkerSize() 
	{
		return markerSize;
	}

	public float getMarkerSectionSize() 
	{
		return markerSectionSize;
	}

	/**
	 * Keeps the caller's list itself, replacing the list made in the constructor, so later edits
	 * here and by the caller affect the same list.
	 */
	public void initialize(List<LocationMarker> markers, int deficiencyType)
	{
		locationMarkers = markers;
		deficiencyMarkerType = deficiencyType;
	}
	
	public void setOriginalLocationPictureWidth(int width)
	{
		originalLocationPictureWidth = width;
	}

    public void setSectionData(DeficiencyListLocationSection section)
    {
        this.section = section;
    }
	
	public List<LocationMarker> getDeficiencyMarkers()
	{
		return locationMarkers;
	}
	
	public int getDeficiencyMarkerType()
	{
		return deficiencyMarkerType;
	}
	
	public boolean isDeficiencyListNull()
	{
		Log.e("DeficiencyImageView", "DeficiencyImageView");
		if (locationMarkers == null)
		{
			return true;
		}
		else
			return false;
	}
	
	public void setParentView(View view) 
	{
		parentView = view;
	}
	
	public GenericImageView(Context context) {
		this(context, null);
	}

	public GenericImageView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mContext = context;
		// Builds a chain of paints: the hotspot copies the lazily made white fill paint, the value
		// paint copies the hotspot, and the border paint copies the value paint.
		hotSpotDeficiencyPaint = new Paint(getActiveDeficiencyPaint());
		hotSpotDeficiencyPaint.setStrokeWidth(DEFICIENCY_MARKER_HOTSPOT_LINE_WIDTH);
		
		// Create a new deficiency paint, for rendering text
		textSizePx = Display.convertSpToPixel(DEFICIENCY_MARKER_FONT_SIZE, mContext);
		valueDeficiencyPaint = new Paint(hotSpotDeficiencyPaint);
		
		valueDeficiencyPaint.setColor(Color.BLACK);
		valueDeficiencyPaint.setAntiAlias(true);
		valueDeficiencyPaint.setTypeface(Typeface.DEFAULT);
		valueDeficiencyPaint.setTextSize(textSizePx);
		valueDeficiencyPaint.setAlpha(255);
		
		// Create border paint brush for transparent rectangle
		borderDeficiencyPaint = new Paint(valueDeficiencyPaint);
		// Colour and stroke width of this paint are set again before each marker border is drawn.
		borderDeficiencyPaint.setStyle(Paint.Style.STROKE);
		borderDeficiencyPaint.setAntiAlias(false);
		borderDeficiencyPaint.setAlpha(255);
		
		// If there is no list, create a new synchronized list
		if (locationMarkers == null) 
			locationMarkers = Collections.synchronizedList(new LinkedList<LocationMarker>());		
		
		// Retrieve default marker size in DP and convert to pixel size
		markerSize = Display.convertDpToPixel(GenericImageView.DEFICIENCY_LARGE_MARKER_RECT_HEIGHT, mContext);
		markerSectionSize = Display.convertDpToPixel(GenericImageView.DEFICIENCY_LARGE_MARKER_SECTION_WIDTH, mContext);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{ 
		// Pass move events on to the parent view as a new down event
		if (event.getAction() == MotionEvent.ACTION_MOVE) 
		{			
			// The new down event carries the move's raw screen coordinates and an event time 100
			// ms after its down time.
			MotionEvent newEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), 
					SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_DOWN, 
					event.getRawX(), event.getRawY(), 0);
			
			// Dispatch it to the parent view only if one is set
			if(parentView != null)
				parentView.dispatchTouchEvent(newEvent);
			
			// The synthetic event is returned to the MotionEvent pool after use, whether or not a
			// parent received it.
			newEvent.recycle();
			// Consuming the move here means the ImageView's own handling never sees move events.
			return true;
		}

		return super.dispatchTouchEvent(event);
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{		
		super.onDraw(canvas);
		
		if(locationMarkers != null)
		{
			synchronized (canvas) 
			{
				try 
				{
					for(LocationMarker cLocationMarker : locationMarkers)
					{
						// Deleted markers are skipped, and any marker type other than 8 draws
						// nothing.
						if(deficiencyMarkerType == 8 && cLocationMarker.isDeleted() == false)
							drawSmallDeficiencyMarker(cLocationMarker, canvas);
					}
				}
				catch (NullPointerException e) {
					e.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}		
	}	
	
	private float getDefaultScale()
	{
		// With a 1080 px screen and a 540 px original, the scale is 2.0, so a marker stored at
		// (100, 50) is drawn at (200, 100).
		return (float)Display.getScreenWidth(mContext) / originalLocationPictureWidth;
	}
	
	public void drawSmallDeficiencyMarker(LocationMarker cMarker, Canvas canvas)
	{
		float newScale = getDefaultScale();
		drawSmallDeficiencyMarker(cMarker, canvas, newScale);
	}
	
	// Draw a small deficiency marker at the scaled marker location
	public void drawSmallDeficiencyMarker(LocationMarker cMarker, Canvas canvas, float newScale) 
	{
		// The int casts in getDeficiencyLocation truncate, so (33, 17) at scale 1.5 becomes (49,
		// 25).
		Point newMarkerPoint = getDeficiencyLocation(cMarker.getLocation(), newScale);
				
		// Only the position is scaled; with both factors 1.0 the rectangle is always 30 by 30
		// pixels.
		RectF markerRect = getMarkerRect(newMarkerPoint, DEFICIENCY_SMALL_MARKER_RECT_HEIGHT, 
										 DEFICIENCY_SMALL_MARKER_SECTION_WIDTH, 1.0f, 1.0f, newScale);
		
		// Draw marker hotspot with status color
		canvas.drawRect(markerRect, getActiveMarkerPaint(getActiveDeficiencyPaint(), cMarker.getStatus()));
		
		borderDeficiencyPaint.setColor(DEFICIENCY_ACTIVE_MARKER_BORDER_LINE_COLOR);
		borderDeficiencyPaint.setStrokeWidth(DEFICIENCY_MARKER_BORDER_LINE_WIDTH);
		
		// Draw marker border
		canvas.drawRect(markerRect, borderDeficiencyPaint);
	}

	/**
	 * setColor also replaces the alpha, so the source alpha (75 for the active paint) is put back
	 * to keep the fill translucent.
	 */
	private Paint getActiveMarkerPaint(Paint activeDeficiencyPaint, int Status) 
	{
		Paint result = new Paint(activeDeficiencyPaint);
		result.setColor(TB_DeficiencyListField.getStatusColor(mContext, Status));
		result.setAlpha(activeDeficiencyPaint.getAlpha());
		
		return result;
	}

	private static Point getDeficiencyLocation(Point oldPoint, float newScale)
	{
		int x = (int) (oldPoint.x * newScale);
		int y = (int) (oldPoint.y * newScale);	
		
		return new Point(x, y);
	}
	
	/**
	 * The given point is used as the top-left corner. With point (200, 100), section origin (10,
	 * 20), newScale 2, width and height 30 and both factors 1, the result is (180, 60, 210, 90).
	 */
	public RectF getMarkerRect(Point markerCircleCenterPoint, int markerRectHeight, 
			                   int markerSectionWidth, float scaleOftheImage, float zoomFactor, float newScale)
	{		
		Point markerRectPoint = new Point(markerCircleCenterPoint);
		
		// Calculate top-left deficiency position
		// Subtract the scaled section origin, if a section is set
		if (section != null)
		{
			// The compound assignment truncates the float product back to int.
			markerRectPoint.x  -= (section.getX() * newScale);
			markerRectPoint.y -= (section.getY() * newScale); 
		}
		
		RectF result = new RectF(markerRectPoint.x, 
				markerRectPoint.y, 
				(int) (markerRectPoint.x + (markerSectionWidth / scaleOftheImage * zoomFactor)), 
				(int) (markerRectPoint.y + (markerRectHeight / scaleOftheImage * zoomFactor)));
		
		return result;
	}
	
	/**
	 * The marker is removed at the index and a copy with the new location is appended. It moves to
	 * the end of the list and later markers shift down one index. A bad index throws.
	 */
	public void setNewMarkerLocation(Point pLocation, int linePosition)
	{
		LocationMarker oldMarker = locationMarkers.remove(linePosition);
		LocationMarker newMarker = new LocationMarker(oldMarker.getMarkerID(), oldMarker.getDeficiencyID(), 
				oldMarker.getDeficiencyIDFieldValue(), oldMarker.isActive(), 
				pLocation, oldMarker.getStatus(), oldMarker.getNumber());
		
		locationMarkers.add(newMarker);
	}
		
	/**
	 * Clears the list in place, so a list passed to initialize is emptied for its owner too.
	 */
	public void clearMarkersData()
	{
		if(locationMarkers != null)
			locationMarkers.clear();		
		deficiencyMarkerType = 8;
	}
	
	// Active deficiency: white, semi-transparent color
	public Paint getActiveDeficiencyPaint() 
	{
		// Created on first use; the constructor calls this first, so the hotspot paint starts from
		// the white alpha-75 fill.
		if (activeDeficiencyPaint == null) 
		{
			activeDeficiencyPaint = new Paint();		
			activeDeficiencyPaint.setStyle(Paint.Style.FILL);
			activeDeficiencyPaint.setStrokeWidth(1f);
			activeDeficiencyPaint.setColor(Color.WHITE);
			activeDeficiencyPaint.setAlpha(75);
			activeDeficiencyPaint.setAntiAlias(false);		
		}
		
		return activeDeficiencyPaint;
	}
	
	// Save status picture to the given path, including the markers
	public boolean saveStatusPicture(String pictureLocation)
	{
		float newScale = getDefaultScale();		
		return saveStatusPicture(pictureLocation, newScale);
	}
	
	// Save status picture to the given path, including the markers
	public boolean saveStatusPicture(String pictureLocation, float newScale) 
	{				
		try 
		{
			// Uses the view's background rather than its image content. A background that is
			// missing or not a BitmapDrawable throws, and the method returns false.
			BitmapDrawable currentDeficiencyDrawable = (BitmapDrawable) this.getBackground();
			// A mutable RGB_565 copy, with no alpha channel, lets markers be blended onto it
			// without changing the displayed background.
			Bitmap bitmap = currentDeficiencyDrawable.getBitmap().copy(Bitmap.Config.RGB_565, true);			
			
			// Get a canvas for painting
			Canvas canvas = new Canvas(bitmap);

			if(locationMarkers != null)
			{
				for(LocationMarker cLocationMarker : locationMarkers)
				{
					// As in onDraw, deleted markers are skipped.
					if(deficiencyMarkerType == 8 && cLocationMarker.isDeleted() == false)
						drawSmallDeficiencyMarker(cLocationMarker, canvas, newScale);
				}
			}
			
			File file = new File(pictureLocation);
			// If the file already exists, createNewFile does nothing and the stream below
			// overwrites it.
			file.createNewFile();
			
			// Write bitmap to the file as JPEG
			FileOutputStream f = new FileOutputStream(file);
			// JPEG at quality 90. The bitmap is recycled right after, since it is only needed for
			// encoding.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, f);
			bitmap.recycle();
			System.gc();
			
			f.flush();
			f.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
			
			// Return with error
			return false;
		}
		
		// Success!
		return true;
	}	
}
