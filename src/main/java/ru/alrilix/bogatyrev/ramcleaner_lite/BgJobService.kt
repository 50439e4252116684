/*
 * Runs the periodic job that Widget schedules by starting WidgetService with the "update_widget"
 * extra, so the service refreshes the widget's RAM percentage on each run.
 */
package ru.alrilix.bogatyrev.ramcleaner_lite

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.os.Build

class BgJobService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean = with(applicationContext) {
        val intent = Intent(this, WidgetService::class.java)
        intent.putExtra("extra", "update_widget")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent)
        else
            startService(intent)
        // Returning false marks the job finished at once, because the started service does all the
        // work.
        false
    }

    override fun onStopJob(params: JobParameters?): Boolean = false

}
