/*
 * Holds one drawn shape of a picture, loaded from a database row or built from values. Its
 * geometry exists in two forms: the text in value and a built DrawingPath. The parse methods turn
 * value text into points, paths or rectangles, and buildPathString writes the path's points back
 * as text. offsetValue shifts only the text and addOffsetXY only the path and its samples, so
 * shifting just one leaves the two forms out of step. Bounds and touch tests switch on the path's
 * type, handling POLYGON, RECT, ELLIPSE, ARROW and TEXT each with its own geometry and comparing
 * samples to the touch point within TOUCH_EPSILON.
 */
package dk.brivelia.app.desktop.entity;

import android.database.Cursor;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.util.Pair;

import dk.brivelia.general.SerializablePath;
import dk.brivelia.general.SerializablePointCollection;
import dk.brivelia.general.SerializablePointF;
import dk.brivelia.general.SerializableRectF;
import dk.brivelia.general.view.DrawingPath;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;

/*
 * Data of a single shape drawn on a picture:
 * command - shape type command
 * value - serialized shape geometry
 * color, weight - drawing attributes
 * path - drawing path built from the shape data
 */

public class PolygonData implements Serializable
{
    private static final long serialVersionUID = 3683655467780978647L;

    private static final String TAG = "ScribbleData";
    
    /**
     * Tolerance for every touch test below: a sample counts as hit within this distance, and
     * interpolation splits segments until pieces are shorter than twice this value.
     */
    private static final short TOUCH_EPSILON = 40;
    
  	private int id;
  	private int createdBy;
  		private int updatedBy;
  		private int scribblePictureID;
  	private String clientElementIdentity;
  	private String command;
  	private String value;
  	private String color;
  	private int weight;
  	
  	private String text;
  	private String timestamp;
  	/**
  	 * Built geometry read by every type switch here. Only the no-argument and path-taking
  	 * constructors set it, so after the value or Cursor constructors setPath must run before
  	 * offsetValue, getMarkupRectangle, isTouched, addOffsetXY or buildPathString.
  	 */
  	private DrawingPath path;
  	private String creationDate;
  	/**
  	 * Set only by setCreationDate, which stores the creationDate being replaced here; until the
  	 * first call the getter returns null.
  	 */
  	private String creationDateMillisecs;
  	/**
  	 * Cache of sampled points along an arrow's line, filled by the first arrow touch test and
  	 * shifted by addOffsetXY so it stays on the line after a move.
  	 */
  	private SerializablePointCollection interpolatedPoints;
  	  	
  	 	
  	/**
  	 * Token letters in polygon value text: M starts a subpath at the point and L draws a line to
  	 * it, as in "M10,20 L30,40".
  	 */
  	private static final char MOVE_TOKEN = 'M';
	private static final char LINE_TOKEN = 'L';
  	
  	
  	// Constructor for PolygonData - creating it from given values
  	public PolygonData(int id, int createdBy, int updatedBy, int scribblePictureID, String clientElementIdentity, 
  			String command, String value, String color, int weight, String text, String timestamp,
  			String creationDate)
  	{
  		this.id = id;
  		this.createdBy = createdBy;
  		this.updatedBy = updatedBy;
  		this.scribblePictureID = scribblePictureID;
  		this.clientElementIdentity = clientElementIdentity;
  		this.command = command;
  		this.value = value;
  		this.color = color;
  		this.weight = weight;
  		this.text = text;
  		this.timestamp = timestamp;
  		this.creationDate = creationDate;
  		// isTouched and addOffsetXY iterate this set without a null check, so each constructor
  		// creates it.
  		interpolatedPoints = new SerializablePointCollection();
  		Log.i(TAG, "Created, id = " + String.valueOf(id));
  	}

  	
  	// Constructor for an empty shape with an empty path
  	public PolygonData()
  	{
  		this.id = 0;
  		this.createdBy = 0;
  		this.updatedBy = 0;
  		this.scribblePictureID = 0;
  		this.clientElementIdentity = "";
  		this.command = "";
  		this.value = "";
  		this.color = "";
  		this.weight = 0;
  		this.text = "";
  		this.timestamp = "";
  		this.path = new DrawingPath();
  		this.creationDate = "";
  	  	interpolatedPoints = new SerializablePointCollection();
  	}

    public int getId()
    {
        return id;
    }


    public void setId(int Id)
    {
        this.id = Id;
    }

    public int getCreatedBy()
    {
        return createdBy;
    }
    
    public void setCreatedBy(int createdBy)
    {
        this.createdBy = createdBy;
    }         
    
    public int getUpdatedBy()
    {
        return updatedBy;
    }


    public int getScribblePictureID()
    {
        return scribblePictureID;
    }


    public String getClientElementIdentity()
    {
        return clientElementIdentity;
    }


    public String getCommand()
    {
        return command;
    }

    public void setCommand(String command)
    {
        this.command = command;
    }
    
    
    public String getValue()
    {
        return value;
    }
    
    public void setValue(String value)
    {
        this.value = value;
    }


    public String getColor()
    {
        return color;
    }


    public void setColor(String color)
    {
        this.color = color;
    }


    public int getWeight()
    {
        return weight;
    }


    public void setWeight(int weight)
    {
        this.weight = weight;
    }


    public DrawingPath getPath()
    {
        return path;
    }

	public void setPath(DrawingPath path)
	{
		this.path = path;
	}

    public String getText()
    {
        return text;
    }


    public void setText(String text)
    {
        this.text = text;
    }

    public String getTimestamp()
    {
    	return timestamp;
    }


    public String getCreationDate()
    {
        return creationDate;
    }

    public String getCreationDateMillisecs()
    {
    	return creationDateMillisecs;
    }


    public void setCreationDate(String creationDate)
    {
    	creationDateMillisecs = this.creationDate;
        this.creationDate = creationDate;
    }
    
    public void setClientElementIdentity(String clientElementIdentity)
    {
    	this.clientElementIdentity = clientElementIdentity;
    }
    
    public SerializablePointCollection getInterpolatedPoints()
    {
    	return interpolatedPoints;
    }


	/**
	 * Moves the built path and every cached arrow sample by the same amount, leaving value text
	 * unchanged. For example, a sample at (10,10) moved by (5,-3) ends at (15,7).
	 */
	public void addOffsetXY(float dx, float dy)
	{
		path.addOffsetXY(dx, dy);
		for(SerializablePointF point : interpolatedPoints.getSet())
		{
			point.x += dx;
			point.y += dy;
		}
	}


	public PolygonData(int id, int createdBy, int updatedBy, int scribblePictureID, String clientElementIdentity, 
					   String command, String value, String color, int weight, String text, 
					   String timestamp, DrawingPath path, String creationDate)
	{
		// Delegates to the value constructor, which also creates the sample set, then attaches the
		// already built path.
		this(id, createdBy, updatedBy, scribblePictureID, clientElementIdentity, 
  			command, value, color, weight, text, timestamp, creationDate);
		this.path = path;   
	}
	

	
	// Constructor for PolygonData - creating it from database record
	public PolygonData(Cursor c)
	{
		// Columns are looked up by name. The first exception stops the reads and is printed, and
		// every field not yet read keeps its Java default, including interpolatedPoints, which
		// then stays null. path is never set here.
		try
		{
			id = c.getInt(c.getColumnIndex("ID"));
			createdBy = c.getInt(c.getColumnIndex("CreatedBy_ScribbleUser_ID"));
			updatedBy = c.getInt(c.getColumnIndex("UpdatedBy_ScribbleUser_ID"));
			scribblePictureID = c.getInt(c.getColumnIndex("ScribblePicture_ID"));
			clientElementIdentity = c.getString(c.getColumnIndex("ClientElementIdentity"));
			command = c.getString(c.getColumnIndex("Command"));
			value = c.getString(c.getColumnIndex("Value"));
			color = c.getString(c.getColumnIndex("Color"));
			weight = c.getInt(c.getColumnIndex("Weight"));
			text = c.getString(c.getColumnIndex("Text"));
			timestamp = c.getString(c.getColumnIndex("TimeStamp"));
			creationDate = c.getString(c.getColumnIndex("CreationDate"));
	  		interpolatedPoints = new SerializablePointCollection();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
	/**
	 * Parses "x,y" into an integer Point, so "12,34" gives (12,34). Text without a comma, or with
	 * a non-integer part such as "12.5", is printed and yields null. Anything after a second comma
	 * is ignored.
	 */
	public Point getPoint(String data)
	{
		String[] strings = data.split(",");
		try
		{
			int x = Integer.valueOf(strings[0]);
			int y = Integer.valueOf(strings[1]);
			return new Point(x, y);
		}
		catch(NumberFormatException ex)
		{
			ex.printStackTrace();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Splits the text on single spaces into tokens of one letter followed by "x,y". "M10,20
	 * L30,40" gives a path moved to (10,20) with a line to (30,40), and the list
	 * [(10,20),(30,40)]. Tokens with other letters still add their point to the list but add
	 * nothing to the path. Null or empty text gives an empty path and an empty list.
	 */
	public Pair<SerializablePath, LinkedList<SerializablePointF>> parsePathCommand(String commandString)
	{
		SerializablePath path = new SerializablePath();
		LinkedList<SerializablePointF> points = new LinkedList<SerializablePointF>();
		if (commandString != null && commandString.length() != 0)
		{
			String[] strings = commandString.split(" ");
			for(String s : strings)
			{
				// Each token needs at least one character, because charAt(0) throws on the empty
				// token that two adjacent spaces produce.
				char ch = s.charAt(0);
				String pointString = s.substring(1, s.length());
				Point point = getPoint(pointString);
				points.add(new SerializablePointF(point));
				try
				{
					if(ch == MOVE_TOKEN)
						path.moveTo(point.x, point.y);
					else if(ch == LINE_TOKEN)
						path.lineTo(point.x, point.y);
				}
				catch(NullPointerException ex)
				{
					Log.e(TAG, "Failed to parse scribble 'path' command");
				}
			}
		}
		return new Pair<SerializablePath, LinkedList<SerializablePointF>>(path, points);
	}
	
	
	/**
	 * Writes the path's points in the value format, with coordinates truncated to int and a
	 * trailing space. The first point appears as a move and again as a line: (10.7,20) and (30,40)
	 * give "M10,20 L10,20 L30,40 ". With no points the result is an empty string.
	 */
	public String buildPathString()
	{
		StringBuilder str = new StringBuilder();
		LinkedList<SerializablePointF> points = getPath().getPointCollection();
		if(points.size() > 0)
		{
			str.append(MOVE_TOKEN);
			str.append((int)points.get(0).x);
			str.append(",");
			str.append((int)points.get(0).y);
			str.append(" ");
			for(PointF point : points)
			{
				str.append(LINE_TOKEN);
				str.append((int)point.x);
				str.append(",");
				str.append((int)point.y);
				str.append(" ");				
			}
		}
		return str.toString();
	}
	

	/**
	 * Parses comma-separated numbers into bounds, matching the shape type ignoring case. For
	 * "rectangle" they are left,top,width,height, so "10,20,30,40" gives 10,20,40,60. For
	 * "ellipse" they are centerX,centerY,radiusX,radiusY, so "50,50,10,20" gives 40,30,60,70. For
	 * "arrow" four floats are stored as given. Bad text is printed and returns the rectangle
	 * filled so far; other types return an empty rectangle.
	 */
	public SerializableRectF parseRectBasedCommand(String commandString, String shapeType)
	{
		SerializableRectF rect = new SerializableRectF();
		try
		{
			String[] strings = commandString.split(",");
			if(shapeType.equalsIgnoreCase("rectangle"))
			{
				rect.left = Integer.valueOf(strings[0]);
				rect.top = Integer.valueOf(strings[1]);
				rect.right = rect.left + Integer.valueOf(strings[2]);
				rect.bottom = rect.top + Integer.valueOf(strings[3]);
			}
			else if(shapeType.equalsIgnoreCase("ellipse"))
			{
				rect.left = Integer.valueOf(strings[0]) - Integer.valueOf(strings[2]);
				rect.top = Integer.valueOf(strings[1]) - Integer.valueOf(strings[3]);
				rect.right = rect.left + Integer.valueOf(strings[2]) * 2;
				rect.bottom = rect.top + Integer.valueOf(strings[3]) * 2;
			}
			else if(shapeType.equalsIgnoreCase("arrow"))
			{
				rect.left = Float.valueOf(strings[0]);
				rect.top = Float.valueOf(strings[1]);
				rect.right = Float.valueOf(strings[2]);
				rect.bottom = Float.valueOf(strings[3]);
			}
		}
		catch(NumberFormatException ex)
		{
			ex.printStackTrace();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return rect;
	}
	
	
	/**
	 * Shifts the value text by dx and dy truncated to int, choosing the format by the built path's
	 * type. Polygon tokens keep their letter and move each point. Rectangles and ellipses move
	 * only the first two numbers, the corner or center, and keep size or radii. Arrows move both
	 * end points. For example, RECT "10,20,30,40" shifted by (5,-5) becomes "15,15,30,40".
	 */
	public void offsetValue(float dx, float dy)
	{
		StringBuilder str = new StringBuilder();
		String[] strings;
		switch(path.getType())
		{
			case POLYGON:
				if (this.value != null && this.value.length() != 0)
				{
					strings = this.value.split(" ");
					for(String s : strings)
					{
						char ch = s.charAt(0);
						String pointStr = s.substring(1, s.length());
						Point point = getPoint(pointStr);
						point.offset((int)dx, (int)dy);
						try
						{
							str.append(ch);
							str.append(point.x);
							str.append(",");
							str.append(point.y);
							str.append(" ");				
						}
						catch(NullPointerException ex)
						{
							Log.e(TAG, "Failed to offset scribble 'path' command");
						}
					}
					this.value = str.toString();
				}
				break;
			case RECT:
			case ELLIPSE:
				strings = this.value.split(",");
				str.append(Integer.valueOf(strings[0]) + (int)dx);
				str.append(",");
				str.append(Integer.valueOf(strings[1]) + (int)dy);
				str.append(",");
				str.append(strings[2]);
				str.append(",");
				str.append(strings[3]);
				this.value = str.toString();
				break;
			case ARROW:
				strings = this.value.split(",");
				// Arrow ends are parsed as floats, so the sums are written in float form:
				// "10,20,30,40" shifted by (1,1) becomes "11.0,21.0,31.0,41.0".
				str.append(Float.valueOf(strings[0]) + (int)dx);
				str.append(",");
				str.append(Float.valueOf(strings[1]) + (int)dy);
				str.append(",");
				str.append(Float.valueOf(strings[2]) + (int)dx);
				str.append(",");
				str.append(Float.valueOf(strings[3]) + (int)dy);
				this.value = str.toString();
				break;
			default:
				break;
		}		
	}
	
	/**
	 * Returns selection bounds by path type. Polygons use the path's computed bounds, rectangles
	 * and ellipses a copy of their rectangle, and text its text rectangle. Every type except ARROW
	 * is then grown by half of addPadding on each side, so bounds 0,0,100,50 with padding 10
	 * become -5,-5,105,55.
	 */
	public RectF getMarkupRectangle(float addPadding)
	{
		RectF rect = new RectF();
		switch(path.getType())
		{
			case POLYGON:
				path.getPath().computeBounds(rect, true);
				break;
			case RECT:
			case ELLIPSE:
				rect = new RectF(path.getRectangle());
				break;
			case ARROW:
				// Arrow bounds are the two end points sorted per axis, so the rectangle is ordered
				// whichever way the arrow points. Arrows skip the padding and get the minimum size
				// below instead.
				PointF[] points = new PointF[2];
				points[0] = path.getLineStart();
				points[1] = path.getLineFinish();
				if(points[0].x <= points[1].x)
				{
					rect.left = points[0].x;
					rect.right = points[1].x;
				}
				else
				{
					rect.left = points[1].x;
					rect.right = points[0].x;
				}
				if(points[0].y <= points[1].y)
				{
					rect.top = points[0].y;
					rect.bottom = points[1].y;
				}
				else
				{
					rect.top = points[1].y;
					rect.bottom = points[0].y;
				}
				// Keep a minimum size so the arrow head stays inside the rectangle
				if(Math.abs(rect.bottom - rect.top) < DrawingPath.ARROW_HEAD_SIZE)
				{
					rect.top -= DrawingPath.ARROW_HEAD_SIZE / 2;
					rect.bottom += DrawingPath.ARROW_HEAD_SIZE / 2;
				}
				if(Math.abs(rect.right - rect.left) < DrawingPath.ARROW_HEAD_SIZE)
				{
					rect.left -= DrawingPath.ARROW_HEAD_SIZE / 2;
					rect.right += DrawingPath.ARROW_HEAD_SIZE / 2;
				}
				break;
			case TEXT:
				rect = path.getTextRect();
				break;
			default:
				break;
		}
		if(path.getType() != DrawingPath.DrawingPathType.ARROW)
		{
			rect.left = rect.left - addPadding / 2;
			rect.top = rect.top - addPadding / 2;
			rect.right = rect.right + addPadding / 2;
			rect.bottom = rect.bottom + addPadding / 2;
		}
		return rect;
	}
	
	
	public RectF getMarkupRectangle()
	{
		return getMarkupRectangle(0f);
	}
	
	
	public boolean isTouched(float x, float y)
	{
		boolean touched = false;
		PointF touchPoint = new PointF(x, y);
		switch(path.getType())
		{
			case POLYGON:
				// Samples build up in this one set across segments, so each segment check rescans
				// the samples of earlier segments too.
				SerializablePointCollection pointsSet = new SerializablePointCollection();
				PointF prevPoint = null;
				for(SerializablePointF point : path.getPointCollection())
				{
					// Each vertex is tested first, then the segment from the previous vertex is
					// sampled and checked, so a touch near any vertex or along any edge counts.
					if(point.epsilonEquals(TOUCH_EPSILON, touchPoint))
					{
						touched = true;
						break;
					}
					if(prevPoint != null)
					{
						interpolate(prevPoint, point, TOUCH_EPSILON, pointsSet);
						touched = iteratePointsSet(pointsSet.getSet(), touchPoint, TOUCH_EPSILON);
						if(touched)
							break;
					}
					prevPoint = point;
				}
				break;
			case RECT:
				touched = isOnTheEdge(touchPoint, path.getRectangle(), TOUCH_EPSILON);
				break;
			case ELLIPSE:
				SerializableRectF rect1 = path.getRectangle();
				// The center and half-sizes of the bounds serve as the ellipse's center and radii.
				touched = isOnTheEdge(touchPoint, new PointF(rect1.centerX(), rect1.centerY()),
						rect1.width() / 2, rect1.height() / 2, TOUCH_EPSILON);
				break;
			case ARROW:
				// Samples the arrow line only once and reuses the cache on later touches.
				if(interpolatedPoints.getSet().size() == 0)
					interpolate(path.getLineStart(), path.getLineFinish(), TOUCH_EPSILON, interpolatedPoints);
				touched = iteratePointsSet(interpolatedPoints.getSet(), touchPoint, TOUCH_EPSILON);
				break;
			case TEXT:
				// Text is hit anywhere inside its unpadded bounds, not only near an edge.
				touched = getMarkupRectangle().contains(x, y);
				break;
			default:
				break;
		}
		return touched;
	}
	
	
	/**
	 * Returns true at the first sample within TOUCH_EPSILON of the touch point; an empty set gives
	 * false.
	 */
	private boolean iteratePointsSet(HashSet<SerializablePointF> pointsSet, PointF touchPoint, short epsilon)
	{
		for(SerializablePointF point : pointsSet)
		{
			if(point.epsilonEquals(TOUCH_EPSILON, touchPoint))
				return true;
		}
		return false;
	}
	
	
	/**
	 * True when the touch lies within epsilon of the line of any edge and inside the rectangle
	 * grown by epsilon, so the interior away from the edges misses. With bounds 0,0,100,100 and
	 * epsilon 40, (50,30) falls in the top band while (50,50) is in no band.
	 */
	private boolean isOnTheEdge(PointF touchPoint, RectF rect, short epsilon)
	{
		boolean ifHorizontal, ifVertical, ifInArea;
		ifHorizontal = 
				touchPoint.y >= rect.top - epsilon && touchPoint.y <= rect.top + epsilon ||
				touchPoint.y >= rect.bottom - epsilon && touchPoint.y <= rect.bottom + epsilon;
		ifVertical =
				touchPoint.x >= rect.left - epsilon && touchPoint.x <= rect.left + epsilon ||
				touchPoint.x >= rect.right - epsilon && touchPoint.x <= rect.right + epsilon; 
		ifInArea =
				touchPoint.x >= rect.left - epsilon && touchPoint.x <= rect.right + epsilon &&
				touchPoint.y >= rect.top - epsilon && touchPoint.y <= rect.bottom + epsilon;
		return (ifHorizontal || ifVertical) && ifInArea;
	}
	
	// Samples the ellipse outline in one-degree steps
	private boolean isOnTheEdge(PointF touchPoint, PointF center, float radiusX, float radiusY, short epsilon)
	{
		boolean res = false;
		// Angles 0 through 360 inclusive give 361 points x = cx + rx·cos, y = cy + ry·sin, and the
		// first within TOUCH_EPSILON ends the loop. With center (100,100) and radii 50 and 20,
		// angle 0 gives (150,100) and angle 90 gives (100,120).
		for(int angle = 0; angle <= 360; angle++)
		{
			double x = center.x + (double)radiusX * Math.cos((double)angle * Math.PI / 180);
			double y = center.y + (double)radiusY * Math.sin((double)angle * Math.PI / 180);
			res = new SerializablePointF(x, y).epsilonEquals(TOUCH_EPSILON, touchPoint);
			if(res)
				break;
		}
		return res;
	}
	
	
	// Recursively fills the set with points along the segment, spaced less than 2 * epsilon apart
	private void interpolate(PointF startPoint, PointF finishPoint, short epsilon,
			SerializablePointCollection satisfyingPoints)
 	{
		satisfyingPoints.getSet().add(new SerializablePointF(startPoint));
		satisfyingPoints.getSet().add(new SerializablePointF(finishPoint));
		// Halving stops once a piece is shorter than 2 * epsilon. From (0,0) to (100,0) with
		// epsilon 40, the length 100 is at least 80, so it splits at (50,0); both halves are 50
		// and stop, leaving (0,0), (50,0) and (100,0).
		if(distance(startPoint, finishPoint) >= epsilon * 2)
		{
			float midPointX = (startPoint.x + finishPoint.x) / 2;
			float midPointY = (startPoint.y + finishPoint.y) / 2;
			PointF middlePoint = new PointF(midPointX, midPointY);
			interpolate(startPoint, middlePoint, epsilon, satisfyingPoints);
			interpolate(middlePoint, finishPoint, epsilon, satisfyingPoints);
		}
 	}
	
	
	/**
	 * 	Evaluates length of straight line segment	
	 * @param startPoint start point
	 * @param finishPoint finish point
	 * @return length
	 */
	private float distance(PointF startPoint, PointF finishPoint)
	{
		return (float)Math.sqrt(Math.pow(startPoint.x - finishPoint.x, 2) + 
				Math.pow(startPoint.y - finishPoint.y, 2));
	}
	
}
