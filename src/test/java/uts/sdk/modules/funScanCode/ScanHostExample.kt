package uts.sdk.modules.funScanCode

import android.app.Activity
import android.content.Intent
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/**
 * The start: plays the uni-app host (hands over an activity, calls the ...ByJs functions as a page's
 * script would) and the PDA (sets Build.MANUFACTURER, sends the scans of -Dscans as broadcasts).
 * -Dmanufacturer=NAME -Ddebug=true|false -Dscans='action|key=value,...'
 */
@RunWith(RobolectricTestRunner::class)
class ScanHostExample {
    private lateinit var activity: Activity

    @Test
    fun run() {
        System.getProperty("manufacturer")?.let { ShadowBuild.setManufacturer(it) }
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.hostActivity = activity

        initScannerByJs()
        setDebugModeByJs(System.getProperty("debug") == "true")
        setScanCallbackByJs(UTSCallback { println("scanned: ${it[0]}") })
        printConfig()
        println("manufacturer: ${getDeviceManufacturerByJs()}, model: ${getDeviceModelByJs()}")

        val scans = System.getProperty("scans").orEmpty().split(',').filter { it.isNotEmpty() }
        scans.forEach { send(it) }
        sendTestBroadcastByJs()
        pause()

        releaseScannerByJs()
        scans.firstOrNull()?.let { send(it) }
        printConfig()
    }

    private fun printConfig() {
        val config = getScannerConfigByJs()
        println("config: name=${config.name} actions=${config.actions} extraKey=${config.extraKey}")
    }

    // One trigger pull: "action|key=value".
    private fun send(scan: String) {
        val (action, extra) = scan.split('|', limit = 2)
        val (key, value) = extra.split('=', limit = 2)
        println("PDA sends $action with $key=$value")
        activity.sendBroadcast(Intent(action).putExtra(key, value))
        pause()
    }

    // Lets the broadcast arrive, and more than the 100 ms throttle pass.
    private fun pause() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
}
