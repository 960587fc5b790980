/*
 * A RectF subclass that can be saved with Java serialization. It can be built empty, from an
 * integer Rect, from another RectF, or from four edge values.
 */
package dk.brivelia.general;

import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * RectF's left, top, right and bottom are written and read by writeObject and readObject. Deserialization runs
 * the no-arg RectF constructor.
 */
public class SerializableRectF extends RectF implements Serializable
{
	private static final long serialVersionUID = -5176691882976680668L;

	public SerializableRectF()
	{
		super();
	}

	public SerializableRectF(Rect rect)
	{
		super(rect);
	}

	public SerializableRectF(RectF rectF)
	{
		super(rectF);
	}

	public SerializableRectF(float left, float top, float right, float bottom)
	{
		super(left, top, right, bottom);
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeFloat(left);
		out.writeFloat(top);
		out.writeFloat(right);
		out.writeFloat(bottom);
	}

	/**
	 * Reads the floats in the same order writeObject wrote them: left, top, right, bottom. Any
	 * other order would swap edges on restore.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		left = in.readFloat();
		top = in.readFloat();
		right = in.readFloat();
		bottom = in.readFloat();
	}
}
