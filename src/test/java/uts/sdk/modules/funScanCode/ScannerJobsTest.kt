package uts.sdk.modules.funScanCode

import io.dcloud.uts.UTSAndroid
import android.app.Activity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScannerJobsTest {
    @Before
    fun handOverActivity() {
        UTSAndroid.hostActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun release() = releaseScannerByJs()

    @Test
    fun startTheScanner() {
        initScannerByJs()
        val config = getScannerConfigByJs()
        assertEquals("Default", config.name)
        assertEquals("com.android.scanner.broadcast", config.actions[0])
        assertEquals("barcode", config.extraKey)
    }
}
