package uts.sdk.modules.funScanCode

import android.app.Activity
import android.content.Intent
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ScannerJobsTest {
    private lateinit var activity: Activity
    /**
     * Filled by the callback from listen with the first argument of each call, in delivery order;
     * JUnit builds a new instance per test, so it starts empty.
     */
    private val scans = mutableListOf<Any?>()

    @Before
    fun handOverActivity() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.hostActivity = activity
    }

    /**
     * Runs even when a test fails, so a scanner started in one test never leaks into the next.
     */
    @After
    fun release() = releaseScannerByJs()

    private fun listen() = setScanCallbackByJs(UTSCallback { scans.add(it[0]) })

    // A PDA's broadcast, then more than the 100 ms throttle passes.
    private fun send(action: String, vararg extras: Pair<String, Any>) {
        val intent = Intent(action)
        for ((key, value) in extras) {
            // Only strings and byte arrays are expected here: any other value fails the cast.
            // ByteArray needs its own overload so barcodeSources can send raw bytes.
            if (value is ByteArray) intent.putExtra(key, value) else intent.putExtra(key, value as String)
        }
        activity.sendBroadcast(intent)
        // Idling 150 ms both delivers the broadcast and moves the clock past the 100 ms throttle,
        // so back-to-back sends are not dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
    }

    private fun output(block: () -> Unit): String {
        val out = System.out
        val captured = ByteArrayOutputStream()
        // Autoflush puts each println into captured before System.out is restored, and finally
        // restores it even if block throws.
        System.setOut(PrintStream(captured, true, "UTF-8"))
        try {
            block()
        } finally {
            System.setOut(out)
        }
        return captured.toString("UTF-8")
    }

    @Test
    fun startTheScanner() {
        initScannerByJs()
        val config = getScannerConfigByJs()
        assertEquals("Default", config.name)
        assertEquals("com.android.scanner.broadcast", config.actions[0])
        assertEquals("barcode", config.extraKey)

        val first = scanner
        initScannerByJs()
        // The scanner object itself must be the same instance, not just an equal configuration.
        assertSame(first, scanner)
    }

    @Test
    fun receiveScans() {
        // A host that targets Android 14 or newer, where a receiver without an export flag is refused.
        activity.applicationInfo.targetSdkVersion = 35
        // There is no initScannerByJs call here: the test expects registering the callback alone
        // to be enough to receive scans.
        listen()
        send("com.android.scanner.broadcast", "barcode" to "6901234567892")
        assertEquals(listOf("6901234567892"), scans)
    }

    @Test
    fun debugModeShowsTheScannersOwnLog() {
        initScannerByJs()
        setDebugModeByJs(true)
        // Splitting on the release message and subtracting one counts its occurrences: two with
        // debug on, one with it off.
        assertEquals(2, output { releaseScannerByJs() }.split("扫描器已释放").size - 1)
        initScannerByJs()
        setDebugModeByJs(false)
        assertEquals(1, output { releaseScannerByJs() }.split("扫描器已释放").size - 1)
    }

    @Test
    fun readTheConfiguration() {
        assertEquals("未初始化", getScannerConfigByJs().name)
        assertEquals(0, getScannerConfigByJs().actions.size)

        ShadowBuild.setManufacturer("Zebra Technologies")
        initScannerByJs()
        val config = getScannerConfigByJs()
        assertEquals("Zebra", config.name)
        assertEquals(listOf("com.zebra.scannercontrol.intent.action.BARCODE_RECEIVED"), config.actions)
        assertEquals("com.zebra.scannercontrol.intent.extra.data", config.extraKey)

        releaseScannerByJs()
        assertEquals("未初始化", getScannerConfigByJs().name)
        assertEquals(0, getScannerConfigByJs().actions.size)
    }

    @Test
    fun deviceInfo() {
        ShadowBuild.setManufacturer("Honeywell")
        ShadowBuild.setModel("EDA51")
        assertEquals("Honeywell", getDeviceManufacturerByJs())
        assertEquals("EDA51", getDeviceModelByJs())
    }

    @Test
    fun testBroadcastReachesTheCallback() {
        listen()
        sendTestBroadcastByJs()
        // The test broadcast is only delivered once the looper runs; its value must be TEST
        // followed by six digits.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, scans.size)
        assertTrue(scans[0] as String, (scans[0] as String).matches(Regex("TEST\\d{6}")))
    }

    @Test
    fun testBroadcastBeforeTheStartSendsNothing() {
        sendTestBroadcastByJs()
        // Before any init or callback, nothing may be broadcast at all, checked against the
        // activity's recorded intents.
        assertEquals(0, shadowOf(activity).broadcastIntents.size)
    }

    @Test
    fun releasedScannerDeliversNothing() {
        listen()
        releaseScannerByJs()
        send("com.android.scanner.broadcast", "barcode" to "6901234567892")
        assertEquals(0, scans.size)
    }

    @Test
    fun makerPicksItsConfiguration() {
        val makers = mapOf(
            "HONEYWELL" to "Honeywell", "Newland Auto-ID" to "Newland", "seuic" to "Seuic",
            "Datalogic S.p.A." to "Datalogic", "ZEBRA" to "Zebra", "UROVO Tech" to "Urovo", "Acme" to "Default"
        )
        // Case and suffixes differ, as with HONEYWELL or Newland Auto-ID, yet each maker must map
        // to its name, and Acme falls back to Default. Release between rounds, since a repeated
        // init would keep the previous configuration.
        for ((maker, name) in makers) {
            ShadowBuild.setManufacturer(maker)
            initScannerByJs()
            assertEquals(maker, name, getScannerConfigByJs().name)
            releaseScannerByJs()
        }
    }

    @Test
    fun barcodeSources() {
        ShadowBuild.setManufacturer("Datalogic")
        listen()
        val action = "com.datalogic.dec.intent.action.SCANNER_RESULT"
        // This broadcast carries both the configured key and data, and KEY is expected, so the
        // configured key wins.
        send(action, "com.datalogic.dec.intent.extra.data" to "KEY", "data" to "COMMON")
        send(action, "SCAN_BARCODE2" to "COMMON")
        send(action, "decode_data_array" to "ARRAY".toByteArray())
        send(action, "scandata" to "RAW".toByteArray())
        assertEquals(listOf("KEY", "COMMON", "ARRAY", "RAW"), scans)
    }

    @Test
    fun scanWithin100msIsSkipped() {
        listen()
        val looper = shadowOf(Looper.getMainLooper())
        // Timing as traced: A at 0 ms is delivered, B at 50 ms falls inside the 100 ms window and
        // is skipped, and C at 110 ms is delivered.
        activity.sendBroadcast(Intent("com.scanner.broadcast").putExtra("barcode", "A"))
        looper.idleFor(Duration.ofMillis(50))
        activity.sendBroadcast(Intent("com.scanner.broadcast").putExtra("barcode", "B"))
        looper.idleFor(Duration.ofMillis(60))
        activity.sendBroadcast(Intent("com.scanner.broadcast").putExtra("barcode", "C"))
        looper.idle()
        assertEquals(listOf("A", "C"), scans)
    }

    @Test
    fun broadcastWithoutBarcodeCallsNothing() {
        listen()
        send("com.android.scanner.broadcast")
        // Neither a missing barcode extra nor an empty one reaches the callback, even when other
        // extras are present.
        send("com.android.scanner.broadcast", "barcode" to "", "other" to "x")
        assertEquals(0, scans.size)
    }
}
