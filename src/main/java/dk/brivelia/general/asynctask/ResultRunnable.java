/*
 * Base runnable whose subclasses store their output in result for callers to fetch after run; run
 * itself does nothing.
 */
package dk.brivelia.general.asynctask;

public class ResultRunnable implements Runnable
{
	protected Object result;

	public Object getResult()
	{
		return result;
	}

	@Override
	public void run() {
	}

}
