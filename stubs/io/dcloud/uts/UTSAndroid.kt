// Stand-in for the uni-app host: getUniActivity() returns the activity that the host hands over.
package io.dcloud.uts

import android.app.Activity

object UTSAndroid {
    var hostActivity: Activity? = null

    fun getUniActivity(): Activity? = hostActivity
}
