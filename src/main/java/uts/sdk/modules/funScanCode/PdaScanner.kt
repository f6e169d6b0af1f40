/*
 * Listens for barcode broadcasts from PDA scanner apps and passes each decoded string to
 * onScanResult. Construction first picks a DeviceConfig by matching the device manufacturer
 * against deviceConfigs, falling back to defaultConfig. It then registers scanReceiver for that
 * config's actions; currentConfig must be set first because the receiver reads it. Each broadcast
 * is throttled, then searched under the configured extra key and after that under commonKeys.
 * release unregisters the receiver, and the instance then stops receiving.
 */
package uts.sdk.modules.funScanCode

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock
import io.dcloud.uts.console
import java.util.Locale

/**
 * PDA扫描器管理类
 * 提供自动设备检测、广播监听和条码解析功能
 */
class PdaScanner(private val context: Context) {
    
    // 设备配置数据类
    private data class DeviceConfig(
        val name: String,
        val actions: List<String>,
        val extraKey: String
    )
    
    // 当前使用的配置
    private lateinit var currentConfig: DeviceConfig
    
    // 节流控制
    private var lastScanTime: Long = 0
    
    // 调试模式
    var debugMode = false
    
    // 扫描结果回调
    var onScanResult: ((String) -> Unit)? = null
    
    // 广播接收器
    private val scanReceiver = object : BroadcastReceiver() {
        // registerReceiver is called without a Handler, so this runs on the main thread, and
        // onScanResult runs there too.
        override fun onReceive(context: Context, intent: Intent) {
            try {
                console.log("PDA_SCANNER: 收到广播 Action: ${intent.action ?: "unknown"}")
                
                // 节流处理
                val currentTime = SystemClock.elapsedRealtime()
                // A broadcast arriving within 100 ms of the last accepted one is dropped before
                // parsing. For broadcasts at 5000, 5050 and 5120 ms, the one at 5050 is skipped
                // and the one at 5120 passes, since 120 ≥ 100.
                if (currentTime - lastScanTime < 100) {
                    console.log("PDA_SCANNER: 节流跳过")
                    return
                }
                // The time is stored before parsing, so a broadcast that yields no barcode still
                // starts a new 100 ms window.
                lastScanTime = currentTime
                
                // 首先尝试使用当前设备配置的extraKey
                var barcode = getStringExtraSafely(intent, currentConfig.extraKey)
                
                // Each success invokes the callback once and returns, so at most one barcode is
                // reported per broadcast.
                if (barcode.isNotEmpty()) {
                    console.log("PDA_SCANNER: 使用键[${currentConfig.extraKey}]解析到条码: $barcode")
                    onScanResult?.invoke(barcode)
                    return
                }
                
                // 如果当前配置未找到，遍历所有可能的键
                for (key in commonKeys) {
                    // setOf keeps insertion order, so keys are tried as listed and the first
                    // non-empty hit wins, even if a later key holds different data.
                    barcode = getStringExtraSafely(intent, key)
                    if (barcode.isNotEmpty()) {
                        console.log("PDA_SCANNER: 使用键[$key]解析到条码: $barcode")
                        onScanResult?.invoke(barcode)
                        return
                    }
                }
                
                // 如果未找到条码，打印所有广播数据供调试
                console.log("PDA_SCANNER: 未识别条码，打印广播数据:")
                // This is reached only when no key produced a barcode. Every extra is logged
                // whatever debugMode is set to, and a value whose printing throws is skipped.
                val extras = intent.extras
                if (extras != null) {
                    for (key in extras.keySet()) {
                        try {
                            console.log("PDA_SCANNER:   ${key} = ${extras.get(key)}")
                        } catch (e: Exception) {
                            // 忽略无法打印的键
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception, including one thrown by onScanResult, is logged here and not
                // rethrown from onReceive.
                console.error("PDA_SCANNER: 处理广播时出错: ${e.message}")
            }
        }
        
        // 安全地从intent中获取字符串扩展值，忽略类型错误
        private fun getStringExtraSafely(intent: Intent, key: String): String {
            // There are three lookups in order, each with its own catch, so a failure skips only
            // that step. For key barcode it tries a String under barcode, then a byte array under
            // barcode_array, then a byte array under barcode, decoding bytes as UTF-8.
            try {
                // 首先尝试作为String获取
                val stringValue = intent.getStringExtra(key)
                if (stringValue != null && stringValue.length > 0) {
                    return stringValue
                }
            } catch (e: Exception) {
                // 忽略类型错误，继续尝试其他方法
            }
            
            try {
                // 尝试获取字节数组
                val byteArrayKey = "${key}_array"
                val byteArray = intent.getByteArrayExtra(byteArrayKey)
                if (byteArray != null && byteArray.size > 0) {
                    return byteArray.toString(Charsets.UTF_8)
                }
            } catch (e: Exception) {
                // 忽略类型错误
            }
            
            try {
                // 尝试获取原始字节
                val byteArray = intent.getByteArrayExtra(key)
                if (byteArray != null && byteArray.size > 0) {
                    return String(byteArray, Charsets.UTF_8)
                }
            } catch (e: Exception) {
                // 忽略类型错误
            }
            
            // An empty string is how the caller recognizes a miss.
            return ""
        }
    }
    
    // 初始化
    init {
        // The property initializers run first, so debugMode is still false here and the log()
        // calls made during detection and registration print nothing; only error() output appears.
        console.log("PDA_SCANNER: 开始初始化扫描器...")
        autoDetectDevice()
        registerReceiver()
        console.log("PDA_SCANNER: 扫描器初始化完成")
    }
    
    // 自动检测设备
    private fun autoDetectDevice() {
        val manufacturer = Build.MANUFACTURER ?: "unknown"
        val key = getManufacturerKey(manufacturer)
        // A key with no entry in deviceConfigs, including the unmatched case from
        // getManufacturerKey, selects defaultConfig with its long action list and barcode key.
        currentConfig = deviceConfigs[key] ?: defaultConfig
        log("设备制造商: $manufacturer, 使用配置: ${currentConfig.name}")
    }
    
    // 获取制造商对应的配置键
    private fun getManufacturerKey(manufacturer: String): String {
        // Locale.ROOT keeps the lowercase match independent of the device language.
        val manufacturerLower = manufacturer.lowercase(Locale.ROOT)
        // Checks run top to bottom and the first substring hit wins; a manufacturer matching none
        // of them yields a key absent from deviceConfigs.
        return when {
            manufacturerLower.contains("honeywell") -> "Honeywell"
            manufacturerLower.contains("newland") -> "Newland"
            manufacturerLower.contains("seuic") -> "Seuic"
            manufacturerLower.contains("datalogic") -> "Datalogic"
            manufacturerLower.contains("zebra") -> "Zebra"
            manufacturerLower.contains("urovo") -> "Urovo"
            else -> ""
        }
    }
    
    // 注册广播接收器
    private fun registerReceiver() {
        // If registration throws, the catch below only logs, and the scanner stays constructed but
        // receives no broadcasts.
        try {
            val filter = IntentFilter()
            
            // 添加所有可能的广播动作
            for (action in currentConfig.actions) {
                // A rejected action is logged and skipped, so the rest of the list is still added.
                try {
                    filter.addAction(action)
                    log("添加广播监听: $action")
                } catch (e: Exception) {
                    error("添加广播监听失败: $action, ${e.message}")
                }
            }
            
            // 扫描广播来自其他应用，Android 13起需声明导出
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(scanReceiver, filter)
            }
            log("广播接收器注册成功")
        } catch (e: Exception) {
            error("注册广播接收器失败: ${e.message}")
        }
    }
    
    // 释放资源
    fun release() {
        try {
            // unregisterReceiver throws when the receiver is not registered, for example on a
            // second release or after registration failed.
            context.unregisterReceiver(scanReceiver)
            log("扫描器已释放")
        } catch (e: Exception) {
            // 忽略未注册的情况
        }
    }
    
    // 获取当前配置信息
    fun getCurrentConfig(): Map<String, Any> {
        // getScannerConfig casts these exact keys and value types, so renaming a key or changing a
        // type sends that conversion into its error placeholder.
        return mapOf(
            "name" to currentConfig.name,
            "actions" to currentConfig.actions,
            "extraKey" to currentConfig.extraKey
        )
    }
    
    // 日志方法
    private fun log(message: String) {
        // Only log is gated by debugMode; error always prints.
        if (debugMode) {
            console.log("PDA_SCANNER: $message")
        }
    }
    
    private fun error(message: String) {
        console.error("PDA_SCANNER: $message")
    }
    
    /**
     * The keys of deviceConfigs must equal the strings returned by getManufacturerKey, or
     * detection falls back to defaultConfig.
     */
    companion object {
        // 设备配置表
        private val deviceConfigs = mapOf(
            // 霍尼韦尔设备
            "Honeywell" to DeviceConfig(
                name = "Honeywell",
                actions = listOf("com.honeywell.decode.intent.action.EDIT_DATA"),
                extraKey = "data"
            ),
            
            // 新大陆设备
            "Newland" to DeviceConfig(
                name = "Newland",
                actions = listOf("nlscan.action.SCANNER_RESULT"),
                extraKey = "SCAN_BARCODE1"
            ),
            
            "Seuic" to DeviceConfig(
                name = "Seuic",
                actions = listOf("com.seuic.scanner.result"),
                extraKey = "barcode"
            ),
            
            "Datalogic" to DeviceConfig(
                name = "Datalogic",
                actions = listOf("com.datalogic.dec.intent.action.SCANNER_RESULT"),
                extraKey = "com.datalogic.dec.intent.extra.data"
            ),
            
            // 斑马设备
            "Zebra" to DeviceConfig(
                name = "Zebra",
                actions = listOf("com.zebra.scannercontrol.intent.action.BARCODE_RECEIVED"),
                extraKey = "com.zebra.scannercontrol.intent.extra.data"
            ),
            
            "Urovo" to DeviceConfig(
                name = "Urovo",
                actions = listOf("android.intent.ACTION_DECODE_DATA"),
                extraKey = "barcode"
            )
        )
        
        // 默认配置
        private val defaultConfig = DeviceConfig(
            name = "Default",
            actions = listOf(
                "com.android.scanner.broadcast",
                "com.android.scanner.servicebroadcast",
                "android.intent.ACTION_DECODE_DATA",
                "com.barcode.sendBroadcast",
                "android.intent.action.SCANRESULT",
                "com.scanner.broadcast",
                "com.dwexample.ACTION",
                "android.intent.action.BARCODEDATA",
                "com.idata.barcode",
                "com.scanner.ACTION_BARCODE_BROADCAST",
                "com.rscja.scanner.BARCODE_DATA",
                "com.supoin.barcode.broadcast",
                "com.android.server.scannerservice.broadcast",
                "com.cilico.barcode.broadcast",
                "unitech.scanservice.data",
                "kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA",
                "com.cipherlab.barcode.ACTION_BARCODE_CALLBACK",
                "device.common.USERMSG",
                "com.android.scanservice.action.SCANNER_RESULT"
            ),
            extraKey = "barcode"
        )
        
        // 常用键名列表
        private val commonKeys = setOf(
            "scandata", "SCANDATA", "ScanData",
            "barcode", "BARCODE", "Barcode",
            "data", "DATA", "Data",
            "value", "VALUE", "Value",
            "code", "CODE", "Code",
            "result", "RESULT", "Result",
            "SCAN_BARCODE", "SCAN_BARCODE1", "SCAN_BARCODE2",
            "scan_result", "SCAN_RESULT", "scanResult",
            "scan_data", "SCAN_DATA", "scanData",
            "decode_data", "DECODE_DATA", "decodeData",
            "barcode_string", "BARCODE_STRING",
            "scannerdata", "SCANNERDATA",
            "barcodeData", "BARCODEDATA",
            "codeId", "CODEID",
            "scanValue", "SCANVALUE"
        )
    }
}
