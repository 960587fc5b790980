/*
 * Holds an ordered list of serializable points, alongside a set of the same element type, with
 * getters and setters for both. add appends a converted copy of a point to the list only, and size
 * and get read only the list, so the set changes only through getSet or setSet.
 * getCoordinatesCollection flattens the list into x, y pairs, and clone duplicates both
 * containers.
 */
package dk.brivelia.general;

import android.graphics.PointF;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

public class SerializablePointCollection implements Serializable, Cloneable
{
	private static final long serialVersionUID = 5166958618924385591L;
	private LinkedList<SerializablePointF> list;
	private HashSet<SerializablePointF> set;
	
	public SerializablePointCollection()
	{
		list = new LinkedList<SerializablePointF>();
		set = new HashSet<SerializablePointF>();
	}
	
	public LinkedList<SerializablePointF> getList()
	{
		return list;
	}

	public void setList(LinkedList<SerializablePointF> list)
	{
		this.list = list;
	}

	public SerializablePointF get(int index)
	{
		return list.get(index);
	}

	public HashSet<SerializablePointF> getSet()
	{
		return set;
	}

	public void setSet(HashSet<SerializablePointF> set)
	{
		this.set = set;
	}

	public int size()
	{
		return list.size();
	}

	public void add(PointF point)
	{
		list.add(new SerializablePointF(point.x, point.y));
	}
	

	/**
	 * The points (1,2) and (3,4) give the Float objects [1.0, 2.0, 3.0, 4.0], in list order; an
	 * empty list gives an empty array.
	 */
	public Object[] getCoordinatesCollection()
	{
		ArrayList<Float> floatList = new ArrayList<Float>();

		for(SerializablePointF point : list)
		{
			floatList.add(Float.valueOf(point.x));
			floatList.add(Float.valueOf(point.y));
		}
			
		return floatList.toArray();
	}
	
	@Override 
	public SerializablePointCollection clone() throws CloneNotSupportedException
	{
		try 
		{
			SerializablePointCollection clonedPointCollection = (SerializablePointCollection) super.clone();
			// The containers are copied shallowly, so the clone and the original share the same
			// point objects.
			clonedPointCollection.list = (LinkedList<SerializablePointF>)list.clone();
			clonedPointCollection.set = (HashSet<SerializablePointF>)set.clone();
			return clonedPointCollection;
		}
		catch(CloneNotSupportedException ex)
		{
			// super.clone cannot fail here because the class implements Cloneable.
			throw new AssertionError();
		}
	}
}
