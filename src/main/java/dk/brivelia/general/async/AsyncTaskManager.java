/*
 * Runs one Task at a time and mirrors its progress in a single ProgressDialogFragment. setupTask
 * attaches the manager as the task's ProgressTracker and starts it. The task then calls onStart,
 * onProgress and onComplete, and most of these re-add the dialog through pingDialog if it is not
 * already shown. Bundle reports are routed by task tag to UI-thread updates of the message and
 * bar, and can swap a spinner dialog for a horizontal one. retainTask detaches a running task, and
 * handleRetainedTask on another manager reattaches it and restores its title, message and style.
 * onComplete and onCancel clear mAsyncTask and pass the task to the OnTaskCompleteListener.
 */
package dk.brivelia.general.async;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.fragments.ProgressDialogFragment;
import dk.brivelia.app.desktop.general.DeficiencyListSynchronization;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.UploadTask;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Random;

import static dk.brivelia.app.desktop.fragments.ProgressDialogFragment.ProgressDialogFragmentStyle.PROGRESS_FRAGMENT_STYLE_HORIZONTAL;
import static dk.brivelia.app.desktop.fragments.ProgressDialogFragment.ProgressDialogFragmentStyle.PROGRESS_FRAGMENT_STYLE_SPINNER;

/**
 * Cancelling a dialog that this object is registered on cancels the current task and reports it as
 * complete.
 */
@SuppressWarnings({"unchecked", "EmptyMethod"})
public class AsyncTaskManager implements ProgressTracker, DialogInterface.OnCancelListener
{
    // Task tags. onProgress(Bundle) and handleRetainedProgressListener switch on them to decide
    // how a report is read and which listener to rebind, so tags used as switch cases must keep
    // distinct values.
    public static final int ASYNC_TASK_DELETE_FILTER = 12;
    public static final int ASYNC_TASK_LOAD_BLUEPRINTS = 10;
    public static final int ASYNC_TASK_LOAD_STATUS_MAP = 13;
    public static final int ASYNC_TASK_PROJECT_GET_DATA = 34;
    public static final int ASYNC_TASK_PROJECT_SEARCH = 35;
    public static final int ASYNC_TASK_PROJECTUSER_ADD = 32;
    public static final int ASYNC_TASK_PROJECTUSER_INVITE = 31;
    public static final int ASYNC_TASK_PROJECTUSER_UPDATE = 33;
    public static final int ASYNC_TASK_RESEND_PASSWORD = 30;
    public static final int ASYNC_TASK_SYNCHRONIZE_ACCEPT_LICENSE = 27;
    public static final int ASYNC_TASK_SYNCHRONIZE_CHECK_PERMISSIONS = 5;
    public static final int ASYNC_TASK_SYNCHRONIZE_CONTACTS = 24;
    public static final int ASYNC_TASK_SYNCHRONIZE_DEFICIENCY_POSTS = 7;
    public static final int ASYNC_TASK_SYNCHRONIZE_DL_BLUEPRINTS = 3;
    public static final int ASYNC_TASK_SYNCHRONIZE_DL_DEFINITIONS = 0;
    public static final int ASYNC_TASK_SYNCHRONIZE_DL_IMAGE = 2;
    public static final int ASYNC_TASK_SYNCHRONIZE_DL_VALUES = 1;
    public static final int ASYNC_TASK_SYNCHRONIZE_FILTER = 11;
    public static final int ASYNC_TASK_SYNCHRONIZE_GET_FILE_DATA = 17;
    public static final int ASYNC_TASK_SYNCHRONIZE_GET_FILE_SIZE = 16;
    public static final int ASYNC_TASK_SYNCHRONIZE_MP_DATA = 22;
    public static final int ASYNC_TASK_SYNCHRONIZE_MP_LIST = 21;
    public static final int ASYNC_TASK_SYNCHRONIZE_NEW_FILE = 4;
    public static final int ASYNC_TASK_SYNCHRONIZE_NEW_SCRIBBLE = 6;
    public static final int ASYNC_TASK_SYNCHRONIZE_NOTIFICATIONS = 25;
    public static final int ASYNC_TASK_SYNCHRONIZE_NOTIFICATIONS_DETAILS = 36;
    public static final int ASYNC_TASK_SYNCHRONIZE_POST_NEW_FILE = 9;
    public static final int ASYNC_TASK_SYNCHRONIZE_POST_NEW_MESSAGE = 8;
    public static final int ASYNC_TASK_SYNCHRONIZE_PROJECT = 23;
    public static final int ASYNC_TASK_SYNCHRONIZE_SCRIBBLE_PICTURES = 26;
    public static final int ASYNC_TASK_SYNCHRONIZE_SR_CREATE = 20;
    public static final int ASYNC_TASK_SYNCHRONIZE_SR_DATA = 19;
    public static final int ASYNC_TASK_SYNCHRONIZE_SR_LIST = 18;
    public static final int ASYNC_TASK_SYNCHRONIZE_TENDERS = 15;
    public static final int ASYNC_TASK_SYNCHRONIZE_VERSIONS = 28;
    public static final int ASYNC_TASK_SYNCHRONIZE_VERSIONSET = 14;
    public static final int ASYNC_TASK_FIREBASE_TOKEN_UPDATE = 29;
    // Styles for setProgressStyle. Any other value is recorded but leaves the dialog's type
    // unchanged, because the switch has no default.
    public static final int DIALOGSTYLE_HORIZONTAL = 2;
    public static final int DIALOGSTYLE_SPINNER = 1;
    // Receives the task object once it has finished or been cancelled.
    private final OnTaskCompleteListener mTaskCompleteListener;
    private final String TAG = "Async_Task_Manager";
    // Highest blueprint percentage shown so far. It starts at -1 so a first report of 0% is still
    // displayed, and it only rises while a task runs.
    private volatile int progressPercentage = -1;
    private Context context;
    private FragmentManager fragmentManager;
    // The dialog for the current task. A counted Bundle report arriving in spinner style does not
    // reuse it: the old instance is dismissed and replaced by a new horizontal one.
    private ProgressDialogFragment dialog;
    // Null when idle. Volatile, so a thread that did not set it still reads the latest task.
    private volatile Task<?, ?, ?> mAsyncTask;
    // Starts at 0, which matches neither style, so the first call with either style always sets
    // the dialog's type.
    private int currentProgressType;


    // The dialog is created here, so its style, title and message can be set before pingDialog
    // first adds it.
    public AsyncTaskManager (Context context, FragmentManager FragmentManager, OnTaskCompleteListener listener)
    {
        this.context = context;
        fragmentManager = FragmentManager;
        mTaskCompleteListener = listener;
        dialog = ProgressDialogFragment.newInstance();
    }


    // Does nothing when the style is unchanged. For example, two calls with DIALOGSTYLE_HORIZONTAL
    // set the dialog's type only once.
    public void setProgressStyle (int progressStyle)
    {
        if (currentProgressType != progressStyle)
        {
            currentProgressType = progressStyle;

            switch (progressStyle)
            {
                case DIALOGSTYLE_SPINNER:
                    dialog.setType(PROGRESS_FRAGMENT_STYLE_SPINNER);
                    break;
                case DIALOGSTYLE_HORIZONTAL:
                    dialog.setType(PROGRESS_FRAGMENT_STYLE_HORIZONTAL);
                    break;
            }
        }
    }


    // The percentage guard is reset to -1, so a new task's first blueprint report is shown even if
    // the previous task reached 100%. The style goes to both the dialog and the task, so
    // handleRetainedTask can restore it. setProgressTracker runs before doExecute: a fresh task
    // has no progress and no result, so onStart fires and shows the dialog before execution
    // begins.
    @SuppressWarnings({ "SynchronizationOnLocalVariableOrMethodParameter", "SynchronizeOnNonFinalField" })
    public void setupTask (Task<?, ?, ?> task, int progressStyle)
    {
        setProgressStyle(progressStyle);
        task.setProgressStyle(progressStyle);
        progressPercentage = -1;
        synchronized (task)
        {
            // The field is set before doExecute, so callbacks made during the start already find
            // the task and its tag.
            mAsyncTask = task;
            synchronized (mAsyncTask)
            {
                mAsyncTask.setProgressTracker(this);
                mAsyncTask.doExecute();
            }
        }
    }


    // The title is set only after setupTask has started the task, so callbacks made during the
    // start still see the task's earlier title.
    public void setupTask (Task<?, ?, ?> task, String title, int progressStyle)
    {
        setupTask(task, progressStyle);
        task.setProgressTitle(title);
        dialog.setTitle(title);
    }


    // Same as the four-argument form, using the spinner style.
    public void setupSynchronizationTask (Task<?, ?, ?> task, Integer taskTag, String progressMessage)
    {
        setupSynchronizationTask(task, taskTag, progressMessage, DIALOGSTYLE_SPINNER);
    }


    // Unlike setupSynchronizationTask, this always uses the shared uploading text as the message
    // and also sets a title. The tag is set before setupTask, so the first pingDialog can build
    // the fragment tag from it.
    public void setupUploadTask (Task<?, ?, ?> task, Integer taskTag, String progressTitle, int progressStyle)
    {
        task.setTaskTag(taskTag);
        setupTask(task, progressStyle);
        task.setProgressTitle(progressTitle);
        String progressMessage = context.getString(R.string.sync_details_uploading);
        task.setProgressMessage(progressMessage);
        dialog.setMessage(progressMessage);
    }


    // Task and dialog get the same message so handleRetainedTask can restore it. The tag is set
    // before execution starts, so progress reports and pingDialog already see it.
    public void setupSynchronizationTask (Task<?, ?, ?> task, Integer taskTag, String progressMessage, int progressStyle)
    {
        task.setTaskTag(taskTag);
        setupTask(task, progressStyle);
        task.setProgressMessage(progressMessage);

        dialog.setMessage(progressMessage);
        Log.i(TAG, "Setup synchronization task, tag = " + taskTag);
    }


    // Cancels the task with interruption allowed and passes it to the listener before clearing the
    // field, so the listener receives the cancelled task. Task.onCancelled then drops the tracker,
    // so no onComplete follows for this task.
    @Override public void onCancel (DialogInterface dialog)
    {
        Log.i(TAG, "Task cancelled");
        mAsyncTask.cancel(true);
        mTaskCompleteListener.onTaskComplete(mAsyncTask);
        mAsyncTask = null;
        Log.i(TAG, "OnCancel");
    }


    // Adds the dialog fragment only when it is neither showing nor added, so repeated progress
    // calls add it once. The fragment tag is the task tag, or "tag_", followed by a random int:
    // tag 3 with random 42 gives "342". commitAllowingStateLoss lets the add happen after state is
    // saved. An IllegalStateException is only printed.
    private void pingDialog ()
    {
        try
        {
            String tag = "tag_" + new Random().nextInt();
            if (mAsyncTask != null && mAsyncTask.getTaskTag() != null)
            {
                tag = mAsyncTask.getTaskTag().toString() + new Random().nextInt();
            }
            // The isAdded check stops a second add of a fragment whose dialog window does not
            // exist yet. Adding an already added fragment throws.
            if ((dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()) && !dialog.isAdded())
            {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(dialog, tag);
                ft.commitAllowingStateLoss();
            }
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }


    // Task.setProgressTracker calls this when the task has neither a progress value nor a result.
    // It only shows the dialog.
    @Override public void onStart ()
    {
        pingDialog();
        Log.i(TAG, "OnStart");
    }


    // String progress replaces the dialog message.
    @Override public void onProgress (String progressValue)
    {
        pingDialog();
        dialog.setMessage(progressValue);
    }


    // Integer progress only keeps the dialog shown; the value is not displayed.
    @Override public void onProgress (Integer progressValue)
    {
        pingDialog();
    }


    // Progress of any type other than String or Integer arrives here as null and only keeps the
    // dialog shown.
    @Override public void onProgress (Void progressValue)
    {
        pingDialog();
    }


    // Values are read from the Bundle on the calling thread, and the dialog update is posted
    // through the Activity's runOnUiThread, so context must be an Activity. Reports that arrive
    // with no task set, or under a tag without a case, change nothing.
    @Override
    public void onProgress (final Bundle p)
    {
        if (mAsyncTask != null)
        {
            switch (mAsyncTask.getTaskTag())
            {
                case ASYNC_TASK_SYNCHRONIZE_DL_VALUES:
                {
                    final int objectCount = p.getInt("object_count");
                    final int processedCount = p.getInt("processed_count");
                    ((Activity) context).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run ()
                        {
                            synchronized (dialog)
                            {
                                // Nothing is shown until both counts exceed 1, so the first
                                // reports leave the spinner alone. The first later report in
                                // spinner style swaps in a horizontal dialog and also stores that
                                // style and title on the task, so a retained task comes back
                                // horizontal. After that, currentProgressType is horizontal and
                                // only the text and bar change.
                                if (objectCount > 1 && processedCount > 1)
                                {
                                    if (currentProgressType == DIALOGSTYLE_SPINNER)
                                    {
                                        dialog.dismissAllowingStateLoss();
                                        dialog = ProgressDialogFragment.newInstance(PROGRESS_FRAGMENT_STYLE_HORIZONTAL);
                                        String message = context.getString(R.string.deficiency_value_sync_progress_title);
                                        dialog.setTitle(message);
                                        mAsyncTask.setProgressTitle(message);
                                        mAsyncTask.setProgressStyle(AsyncTaskManager.DIALOGSTYLE_HORIZONTAL);
                                        setProgressStyle(AsyncTaskManager.DIALOGSTYLE_HORIZONTAL);
                                        pingDialog();
                                    }
                                    // For example, 5 processed of 40 gives the message followed by
                                    // " 5/40", and the bar is set to 5 of 40.
                                    String text = context.getString(R.string.deficiency_value_sync_progress_message) + " " + processedCount + "/" + objectCount;
                                    dialog.setMessage(text);
                                    dialog.setProgress(processedCount, objectCount);
                                }
                            }
                        }
                    });
                    break;
                }
                case ASYNC_TASK_SYNCHRONIZE_NEW_SCRIBBLE:
                {
                    // Upload reports carry sizes. The message appends HelperFunc.formatSize output
                    // built with the "#.#" pattern (at most one decimal), and the bar uses the raw
                    // values.
                    final int total = p.getInt("TotalSize");
                    final int uploaded = p.getInt("ProcessedSize");
                    ((Activity) context).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run ()
                        {
                            synchronized (dialog)
                            {
                                String sizeText = HelperFunc.formatSize(new DecimalFormat("#.#"), uploaded, total);
                                dialog.setMessage(context.getString(R.string.sync_details_uploading) + " " + sizeText);
                                dialog.setProgress(uploaded, total);
                            }
                        }
                    });
                    break;
                }
                case ASYNC_TASK_SYNCHRONIZE_DL_BLUEPRINTS:
                {
                    // The estimate is the sum of every key starting with "EstimatedSize", so
                    // several parts can each add their own estimate. For example,
                    // EstimatedSize1=300 and EstimatedSize2=700 give 1000.
                    final int processedSize = p.getInt("ProcessedSize");
                    int counts = 0;
                    for (String key : p.keySet())
                    {
                        if (key.startsWith("EstimatedSize"))
                        {
                            counts += p.getInt(key);
                        }
                    }
                    final int estimatedSize = counts;

                    ((Activity) context).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run ()
                        {
                            synchronized (dialog)
                            {
                                pingDialog();
                                // Example: 250 processed of 1000 gives (250/1000)*100 = 25. A
                                // report of 20 after 25 is skipped. The text is capped at 100%. An
                                // estimate of 0 with some progress gives Infinity, which casts to
                                // Integer.MAX_VALUE and shows as 100%.
                                int progress = (int) (((float) processedSize / (float) estimatedSize) * 100f);
                                if (progress > progressPercentage)
                                {
                                    progressPercentage = progress;
                                    String percentage = (progress > 100 ? 100 : progress) + "%";
                                    dialog.setMessage(context.getString(R.string.blueprint_sync_message) + " " + percentage);
                                    dialog.setProgress(processedSize, estimatedSize);
                                }
                            }
                        }
                    });
                    break;
                }
                case ASYNC_TASK_SYNCHRONIZE_SR_DATA:
                {
                    // Handled like the deficiency value case, with the same title and message
                    // strings, so both counts must exceed 1 before anything is shown.
                    final int objectCount = p.getInt("object_count");
                    final int processedCount = p.getInt("processed_count");
                    ((Activity) context).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run ()
                        {
                            synchronized (dialog)
                            {
                                if (objectCount > 1 && processedCount > 1)
                                {
                                    if (currentProgressType == DIALOGSTYLE_SPINNER)
                                    {
                                        dialog.dismissAllowingStateLoss();
                                        dialog = ProgressDialogFragment.newInstance(PROGRESS_FRAGMENT_STYLE_HORIZONTAL);
                                        String message = context.getString(R.string.deficiency_value_sync_progress_title);
                                        dialog.setTitle(message);
                                        mAsyncTask.setProgressTitle(message);
                                        mAsyncTask.setProgressStyle(AsyncTaskManager.DIALOGSTYLE_HORIZONTAL);
                                        setProgressStyle(AsyncTaskManager.DIALOGSTYLE_HORIZONTAL);
                                        pingDialog();
                                    }
                                    String text = context.getString(R.string.deficiency_value_sync_progress_message) + " " + processedCount + "/" + objectCount;
                                    dialog.setMessage(text);
                                    dialog.setProgress(processedCount, objectCount);
                                }
                            }
                        }
                    });
                    break;
                }
                case ASYNC_TASK_SYNCHRONIZE_GET_FILE_DATA:
                {
                    // Sizes arrive as longs. The percentage is computed in float and capped at 100
                    // in the text, and the bar gets both values cast to int. Unlike the blueprint
                    // case, every report is shown, even a lower one, and pingDialog is not called.
                    final long filesEstimatedSize = p.getLong("EstimatedSize");
                    final long filesProcessedSize = p.getLong("ProcessedSize");

                    ((Activity) context).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run ()
                        {
                            synchronized (dialog)
                            {
                                int progress = (int) (((float) filesProcessedSize / (float) filesEstimatedSize) * 100f);
                                String percentage = (progress > 100 ? 100 : progress) + "%";
                                dialog.setMessage(context.getString(R.string.files_download_message) + " " + percentage);
                                dialog.setProgress((int) filesProcessedSize, (int) filesEstimatedSize);
                            }
                        }
                    });
                    break;
                }
                case ASYNC_TASK_SYNCHRONIZE_NEW_FILE:
                {
                    // Shows the same size-based message and bar as the scribble upload.
                    final int total = p.getInt("TotalSize");
                    final int uploaded = p.getInt("ProcessedSize");
                    ((Activity) context).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run ()
                        {
                            synchronized (dialog)
                            {
                                String sizeText = HelperFunc.formatSize(new DecimalFormat("#.#"), uploaded, total);
                                dialog.setMessage(context.getString(R.string.sync_details_uploading) + " " + sizeText);
                                dialog.setProgress(uploaded, total);
                            }
                        }
                    });
                    break;
                }
            }
        }
    }


    // Reached through Task.onPostExecute, or when a tracker is attached to a task that already
    // holds a result. Errors while dismissing are printed and do not stop the listener call. The
    // task is copied to a local and the field cleared first, so the listener already sees
    // isWorking() return false.
    @Override public void onComplete ()
    {
        Log.i(TAG, "OnComplete");
        try
        {
            Log.i(TAG, String.valueOf(mAsyncTask.getTaskTag()));

            try
            {
                // Comparing with Integer.equals avoids unboxing the tag: a null tag is not equal,
                // so every dialog is dismissed. Only the versions sync keeps other dialogs open
                // and closes just this manager's own dialog.
                if (!Integer.valueOf(ASYNC_TASK_SYNCHRONIZE_VERSIONS).equals(mAsyncTask.getTaskTag()))
                {
                    dismissAllDialogs(fragmentManager);
                }
                if (dialog != null)
                {
                    dialog.dismiss();
                    dialog.getDialog().dismiss();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            Task<?, ?, ?> task = mAsyncTask;
            mAsyncTask = null;
            if (mTaskCompleteListener != null)
            {
                mTaskCompleteListener.onTaskComplete(task);
            }
        }
        catch (IllegalStateException e)
        {
            Log.e(TAG, "Tried to dismiss dialog before " + "activity was resumed.");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    // Needs no instance state; onComplete passes in its own manager. The walk is depth-first, so
    // dialogs nested in child fragments are reached too.
    public static void dismissAllDialogs (FragmentManager supportFragmentManager)
    {
        List<Fragment> fragments = supportFragmentManager.getFragments();
        if (fragments == null)
        {
            return;
        }
        //iterate through all the fragments from a given fragment manager
        for (Fragment fragment : fragments)
        {
            if (fragment instanceof DialogFragment)
            {
                //if the current fragment is a dialog fragment, then dismiss it
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
            //then get all the child fragments of this fragment, and iterate again
            FragmentManager fragmentManager = fragment.getChildFragmentManager();
            if (fragmentManager != null)
            {
                dismissAllDialogs(fragmentManager);
            }
        }
    }


    // Closes a showing dialog and sets the task's tracker to null, so callbacks stop reaching this
    // manager while the task keeps running. Returns the task, or null when idle, for
    // handleRetainedTask. In the meantime Task still stores its latest progress and its result,
    // and replays them when a tracker is reattached.
    public Object retainTask ()
    {
        if (mAsyncTask != null)
        {
            try
            {
                if (dialog.getDialog() != null)
                {
                    if (dialog.getDialog().isShowing())
                    {
                        dialog.dismiss();
                        dialog.getDialog().dismiss();
                    }
                }
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            mAsyncTask.setProgressTracker(null);
            Log.i(TAG, "Retain task");
        }
        return mAsyncTask;
    }


    // Anything that is not a Task, including null, is ignored. Style, title and message are
    // restored onto this manager's dialog before setProgressTracker, because that call may at once
    // replay progress, which shows the dialog, or replay completion. The tag-specific listeners
    // are rebound afterwards.
    public void handleRetainedTask (Object retainFragment)
    {
        if (retainFragment instanceof Task)
        {
            mAsyncTask = (Task<?, ?, ?>) retainFragment;
            setProgressStyle(mAsyncTask.getProgressStyle());
            String progressTitle = mAsyncTask.getProgressTitle();
            String progressMessage = mAsyncTask.getProgressMessage();
            if (progressTitle != null)
            {
                dialog.setTitle(progressTitle);
            }
            if (progressMessage != null)
            {
                dialog.setMessage(progressMessage);
            }

            Log.i(TAG, "Retained task");
            mAsyncTask.setProgressTracker(this);
            //Special cases
            handleRetainedProgressListener();
        }
    }


    // Bundle reports come from a background runnable or an UploadTask listener, not from the
    // tracker, so each listed tag recasts the task to its concrete type and points that listener
    // at this manager. The casts depend on each tag being paired with that task class. A null tag
    // or an unlisted tag leaves nothing to rebind.
    private void handleRetainedProgressListener ()
    {
        Integer taskTag = mAsyncTask.getTaskTag();
        if (taskTag == null)
        {
            return;
        }
        switch (taskTag)
        {
            case ASYNC_TASK_SYNCHRONIZE_DL_VALUES:
            {
                DeficiencyListSynchronization.DeficiencyListValuesSynchronizeRunnable runnable = (DeficiencyListSynchronization.DeficiencyListValuesSynchronizeRunnable) ((ServerSynchronizeTask) mAsyncTask).getSynchronizeBackgroundRunnable();
                runnable.setOnProgressListener(this);
                break;
            }
            case ASYNC_TASK_SYNCHRONIZE_DL_BLUEPRINTS:
            {
                DeficiencyListSynchronization.DeficiencyListBlueprintsLoadRunnable runnable = (DeficiencyListSynchronization.DeficiencyListBlueprintsLoadRunnable) ((ServerSynchronizeTask) mAsyncTask).getSynchronizeBackgroundRunnable();
                runnable.setOnProgressListener(this);
                break;
            }
            case ASYNC_TASK_SYNCHRONIZE_NEW_FILE:
            {
                ((UploadTask) mAsyncTask).setOnProgressListener(this);
                break;
            }
            case ASYNC_TASK_SYNCHRONIZE_GET_FILE_DATA:
            {
                DeficiencyListSynchronization.DeficiencyListFilesLoadRunnable runnable = (DeficiencyListSynchronization.DeficiencyListFilesLoadRunnable) ((ServerSynchronizeTask) mAsyncTask).getSynchronizeBackgroundRunnable();
                runnable.setOnProgressListener(this);
                break;
            }
        }
    }


    // Dismisses only a visible dialog. Unlike onComplete, it keeps mAsyncTask and does not notify
    // the listener.
    public void dismissProgressDialog ()
    {
        if (dialog != null && dialog.isVisible())
        {
            dialog.dismiss();
        }
    }


    // True from setupTask or handleRetainedTask until onComplete or onCancel clears the task.
    public boolean isWorking ()
    {
        return (mAsyncTask != null);
    }
}
