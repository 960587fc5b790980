/*
 * Callback that receives the task object after it finishes or is cancelled.
 */
package dk.brivelia.general.async;

public interface OnTaskCompleteListener
{
    void onTaskComplete(Object task);
}
