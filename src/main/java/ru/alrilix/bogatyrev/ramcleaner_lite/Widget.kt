package ru.alrilix.bogatyrev.ramcleaner_lite

import android.app.ActivityManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.RemoteViews

/**
 * Implementation of App Widget functionality.
 */
class Widget : AppWidgetProvider() {

    // One id for the periodic BgJobService job, so that onDisabled cancels what onEnabled scheduled.
    private val jobId = 1

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for(appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    fun log(msg: String) {
        Log.d("d", "### Widget:$msg")
    }

    internal fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Construct the RemoteViews object from the package name and the layout resource ID.
        val views = RemoteViews(context.packageName, R.layout.widget)
        // Request code 0 is shared, so every widget instance reuses one PendingIntent that asks
        // WidgetService to clear.
        views.setOnClickPendingIntent(R.id.imageView, createPendingIntent(context, 0))
        // Get RAM memory usage and show it in the widget
        val memInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memInfo)
        // Converts bytes to decimal MB. For example, totalMem 4,000,000,000 and availMem
        // 1,500,000,000 give ram 4000 and used 2500, shown as 62 % after integer division
        // truncates.
        val bytesPerMb = 1000000L
        val ram = memInfo.totalMem / bytesPerMb
        val ramUsed = ram - memInfo.availMem / bytesPerMb
        views.setTextViewText(R.id.tv1, (ramUsed * 100 / ram).toInt().toString() + " %")
        // Tell the AppWidgetManager to perform an update on the current app widget.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    internal fun createPendingIntent(context: Context, requestCode: Int): PendingIntent {
        val backgroundIntent = Intent(context, WidgetService::class.java)
        backgroundIntent.putExtra("extra", "clear")
        // Android O and later need a foreground-service PendingIntent, matching startForeground in
        // WidgetService.onCreate.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            PendingIntent.getForegroundService(context, requestCode, backgroundIntent, 0)
        else
            PendingIntent.getService(context, requestCode, backgroundIntent, 0)
    }

    // The first widget schedules BgJobService to refresh the widgets every 15 minutes, the
    // platform's shortest period; the last one removed cancels it.
    override fun onEnabled(context: Context) {
        val job = JobInfo.Builder(jobId, ComponentName(context, BgJobService::class.java)).setPeriodic(15 * 60 * 1000L).build()
        (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
    }

    override fun onDisabled(context: Context) {
        (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).cancel(jobId)
    }

}
