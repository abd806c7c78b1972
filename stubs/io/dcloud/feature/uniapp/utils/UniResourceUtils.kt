// Stand-in for the uni-app runtime, the host that loads this plug-in.
package io.dcloud.feature.uniapp.utils

import android.graphics.Color

object UniResourceUtils {
    fun getColor(color: String): Int = Color.parseColor(color)
}
