/*
 * An AsyncTask that keeps its latest progress value and its result, and replays them to whichever
 * ProgressTracker is attached, so trackers can be swapped while the task runs. It also holds a
 * tag, dialog style, title and message, which a manager reads back to rebuild its display.
 * Parameters stored by setParams are handed to execute by doExecute.
 */
package dk.brivelia.general.async;

import android.os.AsyncTask;

public abstract class Task<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
    /**
     * Left for subclasses to set; getTaskStatus returns null if it was never set.
     */
    protected volatile Integer status;
    private ProgressTracker mProgressTracker;
    private Progress mProgressValue;
    private Result mResult;
    private Integer taskTag;
    private Params[] mParams;
    private int progressStyle;
    private String progressTitle;
    private String progressMessage;


    public void setTaskTag(Integer taskTag)
    {
        this.taskTag = taskTag;
    }


    public Integer getTaskTag()
    {
        return taskTag;
    }


    public void setProgressStyle(int progressStyle)
    {
        this.progressStyle = progressStyle;
    }


    public int getProgressStyle()
    {
        return progressStyle;
    }


    public void setProgressTitle(String progressTitle)
    {
        this.progressTitle = progressTitle;
    }


    public String getProgressTitle()
    {
        return progressTitle;
    }


    public String getProgressMessage()
    {
        return progressMessage;
    }


    public void setProgressMessage(String progressMessage)
    {
        this.progressMessage = progressMessage;
    }


    public Integer getTaskStatus()
    {
        return status;
    }


    /**
     * Call before doExecute, since execute receives whatever array is stored here, or null if none
     * was set.
     */
    public void setParams(Params... params)
    {
        mParams = params;
    }


    public void doExecute()
    {
        execute(mParams);
    }


    /**
     * Replays stored state: first the last progress value, then onComplete if a result exists.
     * onStart is called only when neither exists. Passing null just detaches.
     */
    public void setProgressTracker(ProgressTracker progressTracker)
    {
        mProgressTracker = progressTracker;

        if (mProgressTracker != null)
        {
            if (mProgressValue != null)
            {
                setProgressValue(mProgressValue);
            }

            if (mResult != null)
            {
                mProgressTracker.onComplete();
            }

            if (mProgressValue == null && mResult == null)
            {
                mProgressTracker.onStart();
            }
        }
    }


    /**
     * Progress that is neither a String nor an Integer reaches the tracker as onProgress(Void)
     * with null, so its value is lost.
     */
    @SuppressWarnings("unchecked") protected void setProgressValue(Progress progress)
    {
        if (progress instanceof String)
        {
            mProgressTracker.onProgress((String) progress);
        }
        else if (progress instanceof Integer)
        {
            mProgressTracker.onProgress((Integer) progress);
        }
        else
        {
            mProgressTracker.onProgress((Void) null);
        }
    }


    /**
     * Dropping the tracker stops any further forwarding after cancellation.
     */
    @Override protected void onCancelled()
    {
        mProgressTracker = null;
    }


    /**
     * Only the first published value is kept. It is stored even with no tracker, so a later
     * setProgressTracker can replay it. A null first value clears the stored one and is not
     * forwarded.
     */
    @Override protected void onProgressUpdate(Progress... values)
    {
        if ((mProgressValue = values[0]) != null && mProgressTracker != null)
        {
            setProgressValue(mProgressValue);
        }
    }


    /**
     * A null result is not stored as completion, so a tracker attached later gets progress or
     * onStart instead of onComplete. The tracker is cleared after onComplete, so completion is
     * reported once.
     */
    @Override protected void onPostExecute(Result result)
    {
        super.onPostExecute(result);
        mResult = result;

        if (mProgressTracker != null)
        {
            mProgressTracker.onComplete();
            mProgressTracker = null;
        }
    }
}
