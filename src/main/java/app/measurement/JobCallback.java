/*
 * Declares hooks to handle an Intent, finish a job, and check stopping.
 */
package app.measurement;

import android.app.job.JobParameters;
import android.content.Intent;

public interface JobCallback {
    void handleIntent(Intent intent);

    void onJobComplete(JobParameters jobParameters, boolean needsReschedule);

    boolean shouldStopJob(int startId);
}
