/*
 * Callbacks for a task's lifecycle: start, progress as String, Integer, nothing or a Bundle, then
 * completion.
 */
package dk.brivelia.general.async;

import android.os.Bundle;

public interface ProgressTracker
{
    void onStart();


    void onProgress(String progressValue);


    void onProgress(Integer progressValue);


    void onProgress(Void progressValue);


    void onProgress(final Bundle progressValue);


    void onComplete();
}
