/*
 * Serializable wrapper whose methods forward to a linked list of PolygonData, so indices follow
 * LinkedList rules. Because PolygonData defines no equals, indexOf and remove by object match only
 * the same instance.
 */
package dk.brivelia.app.desktop.entity;

import java.io.Serializable;
import java.util.LinkedList;

public class PolygonDataCollection implements Serializable
{

	private static final long serialVersionUID = -6050760395418764964L;
	private LinkedList<PolygonData> list;
	
	public PolygonDataCollection()
	{
		list = new LinkedList<PolygonData>();
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy, so changes made through either side show
	 * in both.
	 */
	public PolygonDataCollection(LinkedList<PolygonData> list)
	{
		this.list = new LinkedList<PolygonData>();
		this.list = list;
	}
	
	public LinkedList<PolygonData> getList()
	{
		return list;
	}
	
	public PolygonData get(int index)
	{
		return list.get(index);
	}
	
	public void add(PolygonData polygonData)
	{
		list.add(polygonData);
	}
	
	public int indexOf(PolygonData polygonData)
	{
		return list.indexOf(polygonData);
	}
	
	public void set(int index, PolygonData polygonData)
	{
		list.set(index, polygonData);
	}
	
	public void clear()
	{
		list.clear();
	}
	
	public int size()
	{
		return list.size();
	}
	
	public void remove(int index)
	{
		list.remove(index);
	}
	
	public void remove(PolygonData polygonData)
	{
		list.remove(polygonData);
	}

}
