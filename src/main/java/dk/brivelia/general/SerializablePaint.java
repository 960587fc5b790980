/*
 * A Paint subclass marked Serializable, created either empty or as a copy of an existing Paint
 * through Paint's copy constructor.
 */
package dk.brivelia.general;

import android.graphics.Paint;

import java.io.Serializable;

public class SerializablePaint extends Paint implements Serializable
{
	private static final long serialVersionUID = -7980770393930551121L;
	
	public SerializablePaint()
	{
		super();
	}
	
	public SerializablePaint(Paint paint)
	{
		super(paint);
	}
}
