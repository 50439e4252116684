/*
 * Runs a demonstration of the widget on a simulated 4000 MB phone and prints each step instead of
 * asserting. The widget is placed and the scheduled job is listed, then the widget is tapped to
 * clear memory. After that, free memory is lowered and the job is fired, so the printed widget
 * text shows both refresh paths.
 */
package ru.alrilix.bogatyrev.ramcleaner_lite

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Runs the app with Robolectric as the phone: `mvn -q test -Dtest=HomeScreen`. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Launcher::class, Device::class])
class HomeScreen {
    @Test
    fun start() {
        // The phone has 2500 MB in use and three other apps installed, and each killed app frees
        // 150 MB.
        val phone = Phone(4_000_000_000, 1_500_000_000, 150_000_000, "com.example.mail", "com.example.maps", "com.example.music")
        val id = phone.placeWidget()
        println("Widget placed, it shows: ${phone.widgetText(id)}")
        for (job in phone.jobs.allPendingJobs)
            println("Job scheduled: ${job.service.shortClassName} every ${job.intervalMillis / 60000} min")
        // The tap only yields the service intent; the clearing, toast and widget refresh happen
        // when run starts the service with that intent.
        phone.run(phone.tap(id))
        println("Widget tapped, toast: ${ShadowToast.getTextOfLatestToast()?.replace("\n", " | ")}")
        println("Widget shows: ${phone.widgetText(id)}")
        // With 1000 MB free out of 4000 MB, 3000 MB is in use, which is 75 % before the job
        // refreshes the widget.
        phone.memory(4_000_000_000, 1_000_000_000)
        println("Other apps grow to 3000 MB; the job fires")
        phone.run(phone.fireJob())
        println("Widget shows: ${phone.widgetText(id)}")
    }
}
