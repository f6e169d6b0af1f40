/*
 * Keeps one lazily created PdaScanner in a top-level variable and exposes functions to create,
 * configure, query and release it. The setters create it on demand, so callers need not call
 * initScanner first, and releaseScanner clears it so the next call builds a fresh instance.
 * getScannerConfig turns the scanner's map-based config into a ScannerConfig, with placeholder
 * values when no scanner exists or the map cannot be read. sendTestBroadcast uses that config to
 * send a fake scan intent, and the ByJs functions forward to the plain ones for script callers.
 */
package uts.sdk.modules.funScanCode

import android.content.Context
import android.content.Intent
import android.os.Build
import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.slice
import io.dcloud.uts.toString

var scanner: PdaScanner? = null

// 获取Android上下文
fun getAppContext(): Context {
    // The !! throws when no activity is available, so every function that creates the scanner or
    // broadcasts fails in that state.
    return UTSAndroid.getUniActivity()!!
}

fun initScanner() {
    // Repeat calls keep the existing instance, along with its callback and debug flag.
    if (scanner != null) {
        return
    }
    val context = getAppContext()
    scanner = PdaScanner(context)
    console.log("PDA_SCANNER: 扫描器已初始化")
}

fun setScanCallback(callback: (barcode: String) -> Unit) {
    if (scanner == null) {
        initScanner()
    }
    // Replaces any earlier callback, so only one listener is kept.
    scanner!!.onScanResult = callback
    console.log("PDA_SCANNER: 扫描回调已设置")
}

fun setDebugMode(debug: Boolean) {
    if (scanner == null) {
        initScanner()
    }
    scanner!!.debugMode = debug
    console.log("PDA_SCANNER: 调试模式 ${if (debug) "开启" else "关闭"}")
}

fun releaseScanner() {
    scanner?.release()
    // Clearing the reference lets the next initScanner build a new instance instead of reusing the
    // released one.
    scanner = null
    console.log("PDA_SCANNER: 扫描器已释放")
}

fun getScannerConfig(): ScannerConfig {
    val scan = scanner
    if (scan == null) {
        return ScannerConfig(
            name = "未初始化",
            actions = UTSArray<String>(),
            extraKey = ""
        )
    }
    
    try {
        val config = scan.getCurrentConfig()
        // These casts throw if a key is missing or has another type, and the catch then returns
        // the "错误" placeholder.
        val actions = config["actions"] as List<String>
        val utsActions = UTSArray<String>()
        for (i in 0 until actions.size) {
            utsActions.push(actions[i])
        }
        
        return ScannerConfig(
            name = config["name"] as String,
            actions = utsActions,
            extraKey = config["extraKey"] as String
        )
    } catch (e: Throwable) {
        console.error("PDA_SCANNER: 获取配置失败", e)
        return ScannerConfig(
            name = "错误",
            actions = UTSArray<String>(),
            extraKey = ""
        )
    }
}

fun getDeviceManufacturer(): String {
    return Build.MANUFACTURER
}

fun getDeviceModel(): String {
    return Build.MODEL
}

fun sendTestBroadcast() {
    try {
        val config = getScannerConfig()
        val actions = config.actions
        // The placeholder configs carry an empty extraKey, which falls back to "barcode" here.
        val extraKey = if (config.extraKey == "") "barcode" else config.extraKey
        
        // Uninitialized or failed configs have no actions, so nothing is sent.
        if (numberEquals(actions.length, 0)) {
            console.error("PDA_SCANNER: 无法发送测试广播 - 配置无效")
            return
        }
        
        val action = actions[0]
        val now = Date.now()
        // Keeps the last six digits of the millisecond timestamp, for example 1700000123456 gives
        // "TEST123456".
        val testData = "TEST${now.toString(10).slice(-6)}"
        
        console.log("PDA_SCANNER: 发送测试广播 $action - $extraKey=$testData")
        val intent = Intent(action)
        intent.putExtra(extraKey, testData)
        getAppContext().sendBroadcast(intent)
    } catch (e: Throwable) {
        console.error("PDA_SCANNER: 发送测试广播失败", e)
    }
}

fun initScannerByJs() {
  initScanner()
}

// JS 回调接口
fun setScanCallbackByJs(callback: UTSCallback) {
  // The wrapper is stored on the callback, so registering the same callback again reuses it.
  if (callback.fnJS == null) {
    callback.fnJS = fun(barcode: String) {
      callback.invoke(barcode)
    }
  }
  setScanCallback(callback.fnJS as (barcode: String) -> Unit)
}

fun setDebugModeByJs(debug: Boolean) {
  setDebugMode(debug)
}

fun releaseScannerByJs() {
  releaseScanner()
}

fun getScannerConfigByJs(): ScannerConfig {
  return getScannerConfig()
}

fun getDeviceManufacturerByJs(): String {
  return getDeviceManufacturer()
}

fun getDeviceModelByJs(): String {
  return getDeviceModel()
}

fun sendTestBroadcastByJs() {
  sendTestBroadcast()
}
