/*
 * A PointF subclass that writes and reads its own coordinates under Java serialization, with
 * value-based equality and a tolerance comparison. Because PointF is not Serializable, writeObject
 * and readObject carry x and y explicitly.
 */
package dk.brivelia.general;

import android.graphics.Point;
import android.graphics.PointF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializablePointF extends PointF implements Serializable
{
	private static final long serialVersionUID = 7855049447916007901L;

	public SerializablePointF()
	{
		super();
	}
	
	public SerializablePointF(Point point)
	{
		super(point);
	}
	
	/**
	 * Goes through an integer Point, so fractional parts are truncated: (2.7, -1.5) becomes (2,
	 * -1).
	 */
	public SerializablePointF(PointF pointF)
	{
		super(new Point((int)pointF.x, (int)pointF.y));
	}
	
	public SerializablePointF(float x, float y)
	{
		super(x, y);
	}
	
	public SerializablePointF(double x, double y)
	{
		super((float)x, (float)y);
	}
	
	@Override
	public boolean equals(Object object)
	{
		boolean retVal = false;

		if(object instanceof SerializablePointF)
		{
			SerializablePointF point = (SerializablePointF)object;
			return Float.compare(point.x, x) == 0 && Float.compare(point.y, y) == 0;
		}

		return retVal;
	}

	@Override
	public int hashCode()
	{
		int hash = 17;
		hash = hash + hashFloat(x);
		hash = hash * 31 + hashFloat(y);
		return hash;
	}

	private int hashFloat(float value)
	{
		int bits = Float.floatToIntBits(value);
		return bits ^ (bits >>> 32);
	}
	
	/**
	 * Inclusive box test. With this point at (10,10) and epsilon 2, the point (12, 8.5) matches,
	 * but (12.1, 10) does not.
	 */
	public boolean epsilonEquals(short epsilon, PointF pointF)
	{
		boolean xInRange = false;
		boolean yInRange = false;

		if( pointF.x >= x - epsilon && pointF.x <= x + epsilon)
			xInRange = true;
		if( pointF.y >= y - epsilon && pointF.y <= y + epsilon)
			yInRange = true;
		
		return xInRange && yInRange;
		
	}
	
	@Override
	public String toString()
	{
		return "[ X: " + x + " Y: " + y + " ]";
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeFloat(x);
		out.writeFloat(y);
	}

	/**
	 * Must read the floats in the order writeObject wrote them, x first and then y.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		x = in.readFloat();
		y = in.readFloat();
	}
	
}
