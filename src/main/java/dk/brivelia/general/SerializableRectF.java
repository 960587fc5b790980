package dk.brivelia.general;

import android.graphics.Rect;
import android.graphics.RectF;

import java.io.Serializable;

/**
 * RectF's left, top, right and bottom are not part of the serialized form. Deserialization runs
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
}
