/*
 * LinkedList of synchronization items; its one-argument constructor starts the list holding that
 * single item.
 */
package dk.brivelia.app.desktop.entity;

import dk.brivelia.general.SynchronizationItem;

import java.util.LinkedList;

public class RegistrationSynchronizationCollection extends LinkedList<SynchronizationItem>
{
	private static final long serialVersionUID = 5151220692040460910L;
	
	public RegistrationSynchronizationCollection()
	{
		
	}
	
	public RegistrationSynchronizationCollection(SynchronizationItem item)
	{
		this.add(item);
	}
}
