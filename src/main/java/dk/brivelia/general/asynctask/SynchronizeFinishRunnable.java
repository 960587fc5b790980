/*
 * Base for UI-thread callbacks that read the status code set on them just before they are posted.
 */
package dk.brivelia.general.asynctask;

public abstract class SynchronizeFinishRunnable implements Runnable {
	
	public void setStatus(int status)
	{
		this.status = status;
	}
	
	protected int status;
}
