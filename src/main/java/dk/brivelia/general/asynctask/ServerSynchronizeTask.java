/*
 * Runs a synchronization runnable in the background and hands its numeric status to a finish
 * runnable on the UI handler. Connectivity is checked first; with no connection the work is
 * skipped and 10 is reported. The copy constructor takes every collaborator from another task, so
 * the same synchronization can be started again with a fresh task.
 */
package dk.brivelia.general.asynctask;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.general.async.Task;

public class ServerSynchronizeTask extends Task<Void, Integer, Integer> {

	public static final String TAG = "ServerSynchronizeTask";
	
	private Handler UIHandler;
	private SynchronizeFinishRunnable onFinishRunnable;
	private SynchronizeFinishRunnable onForbiddenRunnable;
	private SynchronizeBackgroundRunnable synchronizeBackgroundRunnable;
	private Context context;

    public Context getContext() {
        return context;
    }

	public Handler getUIHandler() {
		return UIHandler;
	}

	public SynchronizeFinishRunnable getOnFinishRunnable() {
		return onFinishRunnable;
	}

	public SynchronizeFinishRunnable getOnForbiddenRunnable() {
		return onForbiddenRunnable;
	}

	public SynchronizeBackgroundRunnable getSynchronizeBackgroundRunnable() {
		return synchronizeBackgroundRunnable;
	}

	public ServerSynchronizeTask(Context context, Handler UIHandler,
			SynchronizeBackgroundRunnable synchronizeBackgroundRunnable,
								 SynchronizeFinishRunnable onFinishRunnable) {
		// The default forbidden handler shows a short toast using the constructor's context.
		this.onForbiddenRunnable = new SynchronizeFinishRunnable() {
			@Override
			public void run() {
				Toast.makeText(context, "Password should be changed!", Toast.LENGTH_SHORT).show();
			}
		};
		this.onFinishRunnable = onFinishRunnable;
		this.synchronizeBackgroundRunnable = synchronizeBackgroundRunnable;
		this.UIHandler = UIHandler;
        this.context = context;
	}

    public ServerSynchronizeTask(ServerSynchronizeTask task) {
        this.onForbiddenRunnable = task.getOnForbiddenRunnable();
        this.onFinishRunnable = task.getOnFinishRunnable();
        this.synchronizeBackgroundRunnable = task.getSynchronizeBackgroundRunnable();
        this.UIHandler = task.getUIHandler();
        this.context = task.getContext();
    }

    /**
     * Only sets the runnable's volatile flag. Whether the work actually stops depends on the
     * runnable checking isInterrupted.
     */
    public void interruptRunnable()
    {
    	synchronizeBackgroundRunnable.interrupt();
    }
	
	@Override
	protected Integer doInBackground(Void... params) {
		Log.i(TAG, "doInBackground");
		boolean isConnected = BO_ServerComm.isConnected(context);
		int status;
		if (isConnected) {
			synchronizeBackgroundRunnable.run();
			// The runnable's status after run becomes the task result; the base runnable's run
			// sets it to 2.
			status = synchronizeBackgroundRunnable.getStatus();
			Log.i(TAG, "status = " + status);
		} else {
			// no network connection
			status = 10;
		}
		
		return status;
	}

	@Override
	protected void onPostExecute(Integer result) {
		try {
			Log.i(TAG, "onPostExecute, status = " + result);
			// Copies the result into the inherited status field before anything is posted.
			status = result;
			if (onFinishRunnable != null) {
				onFinishRunnable.setStatus(result);
				// The finish runnable is posted only when both it and a handler exist. Without a
				// handler, its status is set but it never runs.
				if (UIHandler != null) {
					UIHandler.post(onFinishRunnable);
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.e(TAG, "onPostExecute, status = Null");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached even when posting threw, because both exception branches above are caught
		// locally.
		super.onPostExecute(result);
	}	
}
