/*
 * A short-lived foreground service that handles one command per start: "clear" kills the
 * background processes of other installed apps, toasts the freed and used megabytes, and refreshes
 * the widget, while "update_widget" only refreshes the widget. onCreate posts the ongoing
 * notification before any command runs, which meets the startForegroundService requirement.
 * ramBefore is written by clear and read by showToast, so the toast is only meaningful after
 * clear's first measurement. Every command ends with stopSelf.
 */
package ru.alrilix.bogatyrev.ramcleaner_lite

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews
import android.widget.Toast

import androidx.core.app.NotificationCompat

/**
 * Foreground service that frees RAM by killing background processes and updates the widget.
 */
class WidgetService : Service() {

    /**
     * Decimal megabytes, the same factor Widget uses, so both compute the same percentage.
     */
    private val bytesPerMb: Long = 1000000

    private var cleared: Long = 0
    private var ramBefore: Long = 0
    private var ramAfter: Long = 0

    override fun onBind(intent: Intent): IBinder? {
        // TODO: Return the communication channel to the service.
        TODO("Return the communication channel to the service.")
    }

    override fun onCreate() {
        super.onCreate()
        // Channels exist only from Android O, so older versions skip creating one.
        val CHANNEL_ID = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannel() else ""
        val notification = NotificationCompat.Builder(this, CHANNEL_ID).setOngoing(true).setSmallIcon(R.drawable.icon).setPriority(NotificationCompat.PRIORITY_MIN).setCategory(NotificationCompat.CATEGORY_SERVICE).build()
        // This runs in onCreate because a service started with startForegroundService must call
        // startForeground promptly; 101 is the notification id.
        startForeground(101, notification)
    }

    private fun createNotificationChannel(): String{
        val channelId = "ram_cleaner_lite_background_service"
        // IMPORTANCE_NONE gives the channel the lowest importance, keeping the required
        // notification out of view.
        val channel = NotificationChannel(channelId, "RAM Cleaner Lite Background Service", NotificationManager.IMPORTANCE_NONE)
        channel.lightColor = Color.YELLOW
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        return channelId
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // An extra matching neither value skips both branches, and the service only stops.
        if (intent.getStringExtra("extra") == "clear")
            clear()
        if (intent.getStringExtra("extra") == "update_widget") {
            val memInfo = ActivityManager.MemoryInfo()
            (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memInfo)
            val ram = memInfo.totalMem / bytesPerMb
            ramAfter = ram - memInfo.availMem / bytesPerMb
            // Example: 4000 MB total and 1000 MB available give 3000 MB used and 3000 * 100 / 4000
            // = 75 %; the integer division truncates.
            updateWidget((ramAfter * 100 / ram).toInt())
        }
        stopSelf()
        // With START_NOT_STICKY the system does not restart the service after killing it, so each
        // command runs once.
        return START_NOT_STICKY
    }

    /**
     * Kills the background processes of all installed apps except the cleaner itself,
     * then reports the freed memory.
     */
    private fun clear() {
        val memInfo = ActivityManager.MemoryInfo()
        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memInfo)
        // Each figure is truncated to whole MB before subtracting.
        ramBefore = memInfo.totalMem / bytesPerMb - memInfo.availMem / bytesPerMb
        val packages = packageManager.getInstalledApplications(0)
        val am = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (appInfo in packages){
            // Skips the lite and pro cleaner packages so the cleaner does not kill itself.
            if (appInfo.packageName == "ru.alrilix.bogatyrev.ramcleaner_pro" || appInfo.packageName == "ru.alrilix.bogatyrev.ramcleaner_lite")
                continue;
            am.killBackgroundProcesses(appInfo.packageName)
        }
        showToast()
    }

    fun showToast() {
        val memInfo = ActivityManager.MemoryInfo()
        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memInfo)
        val ram = memInfo.totalMem / bytesPerMb
        ramAfter = ram - memInfo.availMem / bytesPerMb
        cleared = ramBefore - ramAfter
        // Memory can grow between the two readings, e.g. 3000 MB before and 3100 MB after gives
        // -100, which is clamped to 0.
        if (cleared < 0 )
            cleared = 0
        Toast.makeText(this, "${getString(R.string.cleared)}: ${cleared} MB\n${getString(R.string.use)}: ${ramAfter} / ${ram} MB", Toast.LENGTH_SHORT).show()
        updateWidget((ramAfter * 100 / ram).toInt())
    }

    fun updateWidget(percent: Int) {
        val appWidgetManager = AppWidgetManager.getInstance(this)
        val appWidgetView = RemoteViews(packageName, R.layout.widget)
        // Updating by component pushes the same views to every placed instance of Widget.
        val widgetComponent =  ComponentName(this, Widget::class.java)
        appWidgetView.setTextViewText(R.id.tv1, "$percent %")
        // The full update replaces the widget's views, so they need the tap again.
        appWidgetView.setOnClickPendingIntent(R.id.imageView, Widget().createPendingIntent(this, 0))
        appWidgetManager.updateAppWidget(widgetComponent, appWidgetView)
    }

}
