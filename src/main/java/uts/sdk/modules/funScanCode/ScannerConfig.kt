/*
 * Scanner configuration data holding a name, a list of action strings and one extra key string.
 */
package uts.sdk.modules.funScanCode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ScannerConfig (
    @JsonNotNull open var name: String,
    @JsonNotNull open var actions: UTSArray<String>,
    @JsonNotNull open var extraKey: String
) : UTSObject();
