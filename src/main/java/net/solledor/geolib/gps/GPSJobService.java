/*
 * Runs as a JobScheduler job that writes a timestamped log entry naming what triggered it and then
 * asks Scheduler to arm the next alarm. All work finishes inside onStartJob, so the job never
 * stays open after that method returns.
 */
package net.solledor.geolib.gps;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import net.solledor.geolib.utils.Scheduler;
import net.solledor.geolib.utils.Utils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GPSJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params)
    {
        Log.d("GPSJobService", "Setting up the job RECEIVED");


        DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        java.sql.Date date = new java.sql.Date(System.currentTimeMillis());
        System.out.println(dateFormatter.format(date));
        String source = "repeating";
        // The source defaults to "repeating" and is replaced only when the job's extras carry a
        // "source" key.
        if ((params.getExtras()!= null) && params.getExtras().containsKey("source")) {
            source = params.getExtras().getString("source");
        }
        Utils.write("Job " + source + ":" + dateFormatter.format(date));
        Scheduler.setNextAlarm(this);

        // Returning false tells JobScheduler that no work is still running elsewhere, so the job
        // ends when this method returns.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Utils.write("Job STOPPED");
        return false;
    }

}
