/*
 * A Path subclass marked Serializable, created either empty or as a copy of another Path through
 * Path's copy constructor.
 */
package dk.brivelia.general;

import android.graphics.Path;

import java.io.Serializable;

public class SerializablePath extends Path implements Serializable
{

	private static final long serialVersionUID = 2117063087648531288L;

	public SerializablePath()
	{
		super();
	}
	
	public SerializablePath(Path path)
	{
		super(path);
	}
}
