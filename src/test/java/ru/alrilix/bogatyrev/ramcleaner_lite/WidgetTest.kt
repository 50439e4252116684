/*
 * Builds a simulated phone on Robolectric and drives the widget, its service and its scheduled job
 * through it. Phone seeds memory, installs packages and places widgets, then turns widget taps and
 * job firings into service intents that run() delivers to WidgetService. The Launcher and Device
 * shadows replace framework calls so widget updates reach the placed views and memory is freed on
 * each kill. Device keeps static state, so every Phone clears it first, and memory() must be set
 * before the service runs.
 */
package ru.alrilix.bogatyrev.ramcleaner_lite

import android.app.ActivityManager
import android.app.Application
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.RemoteViews
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowToast

// Test-side stand-ins for what Robolectric leaves out of a phone:
// Launcher stands in for the home screen, which gets widget updates sent by ComponentName;
// Device stands in for the device's memory, freed as background processes are killed.

@Implements(AppWidgetManager::class)
class Launcher : ShadowAppWidgetManager() {
    /**
     * The ComponentName overload is forwarded to the id-array overload with every id registered
     * for that provider, so the views the tests read get the update.
     */
    @Implementation
    fun updateAppWidget(provider: ComponentName, views: RemoteViews) = updateAppWidget(getAppWidgetIds(provider), views)
}

@Implements(ActivityManager::class)
class Device : ShadowActivityManager() {
    /**
     * Each kill records the package and adds freedPerKill to the free memory. With 1500 MB free
     * and 100 MB per kill, two kills leave 1700 MB.
     */
    @Implementation
    override fun killBackgroundProcesses(packageName: String) {
        killed += packageName
        val info = ActivityManager.MemoryInfo()
        getMemoryInfo(info)
        info.availMem += freedPerKill
        setMemoryInfo(info)
    }

    /**
     * The state is static and survives between tests, so Phone's init resets it. A negative
     * freedPerKill models memory that grows after a kill.
     */
    companion object {
        val killed = mutableListOf<String>()
        var freedPerKill = 0L
    }
}

/** A phone with [total] bytes of RAM, [avail] of them free, and [apps] installed beside this app. */
class Phone(total: Long, avail: Long, freedPerKill: Long, vararg apps: String) {
    val app: Application = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    val jobs: JobScheduler = app.getSystemService(JobScheduler::class.java)!!

    init {
        Device.killed.clear()
        Device.freedPerKill = freedPerKill
        memory(total, avail)
        // Each update rebuilds the view, so getViewFor returns the latest text and click handlers
        // rather than views patched from earlier ones.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        for (name in apps)
            // Packages have to be installed in the package manager, because that list is where the
            // service looks for apps to kill.
            shadowOf(app.packageManager).installPackage(PackageInfo().also {
                it.packageName = name
                it.applicationInfo = ApplicationInfo().also { a -> a.packageName = name }
            })
    }

    /**
     * This replaces the whole MemoryInfo, so it also discards free memory that earlier kills
     * added.
     */
    fun memory(total: Long, avail: Long) = shadowOf(app.getSystemService(ActivityManager::class.java))
        .setMemoryInfo(ActivityManager.MemoryInfo().also { it.totalMem = total; it.availMem = avail })

    /**
     * Placing the widget runs the provider's update, which draws the first percentage and
     * schedules the periodic job.
     */
    fun placeWidget() = widgets.createWidget(Widget::class.java, R.layout.widget)

    fun widgetText(id: Int) = widgets.getViewFor(id)!!.findViewById<TextView>(R.id.tv1)!!.text.toString()

    /** Taps the widget and returns the service intent that the tap sent. */
    fun tap(id: Int): Intent {
        widgets.getViewFor(id)!!.findViewById<android.view.View>(R.id.imageView)!!.performClick()
        // This takes the next intent off the started-service queue, so each tap returns the intent
        // that tap sent.
        return shadowOf(app).nextStartedService
    }

    /** Fires the scheduled job as the system would and returns the service intent it started. */
    fun fireJob(): Intent {
        // The job must return false, meaning its work is finished; that work is starting
        // WidgetService.
        assertFalse(Robolectric.buildService(BgJobService::class.java).create().get().onStartJob(null))
        return shadowOf(app).nextStartedService
    }

    /**
     * The service is created and started with flags 0 and startId 1, and the service instance is
     * returned so its shadow can be inspected.
     */
    fun run(intent: Intent) = Robolectric.buildService(WidgetService::class.java, intent).create().startCommand(0, 1).get()
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Launcher::class, Device::class])
class WidgetTest {

    @Test
    fun placedWidgetShowsRamInUseAndTapAsksToClear() {
        val phone = Phone(4_000_000_000, 1_500_000_000, 0)
        val id = phone.placeWidget()
        // 2500 MB in use out of 4000 MB is 62.5 %, and the widget shows it as 62 %.
        assertEquals("62 %", phone.widgetText(id))
        val intent = phone.tap(id)
        assertEquals(WidgetService::class.java.name, intent.component!!.className)
        assertEquals("clear", intent.getStringExtra("extra"))
    }

    @Test
    fun tapKillsOtherAppsToastsAndRefreshesWidget() {
        // The ramcleaner_pro package is expected to be spared, so only the other two packages are
        // killed.
        val phone = Phone(4_000_000_000, 1_500_000_000, 100_000_000,
            "com.example.a", "com.example.b", "ru.alrilix.bogatyrev.ramcleaner_pro")
        val id = phone.placeWidget()
        val service = phone.run(phone.tap(id))
        val shadow = shadowOf(service)
        assertEquals(101, shadow.lastForegroundNotificationId)
        assertEquals("ram_cleaner_lite_background_service", shadow.lastForegroundNotification.channelId)
        // Sorting makes the check independent of the order in which packages are killed.
        assertEquals(listOf("com.example.a", "com.example.b"), Device.killed.sorted())
        // Two kills free 200 MB, leaving 1700 MB free and 2300 MB in use. That is 57.5 %, shown as
        // 57 %.
        assertEquals("Cleared: 200 MB\nIn use: 2300 / 4000 MB", ShadowToast.getTextOfLatestToast())
        assertEquals("57 %", phone.widgetText(id))
        // After the refresh, the click still sends the clear extra.
        assertEquals("clear", phone.tap(id).getStringExtra("extra"))
        assertTrue(shadow.isStoppedBySelf)
    }

    @Test
    fun growingMemoryClearsNothingAndOtherExtrasOnlyStop() {
        val phone = Phone(4_000_000_000, 1_500_000_000, -100_000_000, "com.example.a")
        val id = phone.placeWidget()
        phone.run(phone.tap(id))
        // The kill lowers free memory to 1400 MB, and the toast reports 0 MB cleared rather than a
        // negative amount.
        assertEquals("Cleared: 0 MB\nIn use: 2600 / 4000 MB", ShadowToast.getTextOfLatestToast())

        Device.killed.clear()
        ShadowToast.reset()
        val service = phone.run(Intent(phone.app, WidgetService::class.java).putExtra("extra", "other"))
        assertTrue(Device.killed.isEmpty())
        assertNull(ShadowToast.getTextOfLatestToast())
        // An unknown extra only refreshes the widget: 2600 MB of 4000 MB is 65 %.
        assertEquals("65 %", phone.widgetText(id))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun scheduledJobRefreshesWidgetUntilLastWidgetIsRemoved() {
        val phone = Phone(4_000_000_000, 1_500_000_000, 0)
        val id = phone.placeWidget()
        val job = phone.jobs.allPendingJobs.single()
        assertEquals(BgJobService::class.java.name, job.service.className)
        // The job repeats every 15 minutes, which is 900000 ms.
        assertEquals(15 * 60 * 1000L, job.intervalMillis)

        phone.memory(4_000_000_000, 800_000_000)
        val intent = phone.fireJob()
        assertEquals("update_widget", intent.getStringExtra("extra"))
        phone.run(intent)
        // 800 MB free leaves 3200 MB in use, which is 80 %.
        assertEquals("80 %", phone.widgetText(id))

        // Removing the last widget sends ACTION_APPWIDGET_DISABLED, and that cancels the job.
        Widget().onReceive(phone.app, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        assertTrue(phone.jobs.allPendingJobs.isEmpty())
    }
}
