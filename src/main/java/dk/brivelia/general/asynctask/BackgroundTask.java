/*
 * Runs a ResultRunnable as a background Task and then notifies an optional ResultReceiver that it
 * has finished. The runnable's output is not placed in the bundle; it is read afterwards through
 * getTaskResult.
 */
package dk.brivelia.general.asynctask;

import android.os.Bundle;
import android.os.ResultReceiver;

import dk.brivelia.general.async.Task;

public class BackgroundTask extends Task<Void, Integer, Bundle>
{

	private ResultRunnable resultRunnable;
	private ResultReceiver resultReceiver;
	
	public Object getTaskResult()
	{
		return resultRunnable.getResult();
	}
	
	public BackgroundTask(ResultRunnable resultRunnable, ResultReceiver resultReceiver)
	{
		this.resultRunnable = resultRunnable;
		this.resultReceiver = resultReceiver;
		status = 2;
	}
	
	@Override
	protected Bundle doInBackground(Void... params)
	{
		resultRunnable.run();
		// Returning null means onPostExecute sends a null bundle, so the receiver learns only that
		// the work ended.
		return null;
	}

	@Override
	protected void onPostExecute(Bundle result) 
	{
		super.onPostExecute(result);
		if (resultReceiver != null) {
			resultReceiver.send(0, result);
		}
	}
}
