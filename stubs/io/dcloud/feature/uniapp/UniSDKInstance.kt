// Stand-in for the uni-app runtime, the host that loads this plug-in.
package io.dcloud.feature.uniapp

import android.content.Context
import android.net.Uri
import java.io.File

class UniSDKInstance(val context: Context, private val root: File) {
    var onEvent: ((String, Map<String, Any>) -> Unit)? = null

    /** A uri with a scheme stays as it is; a bare path resolves against the root folder. */
    fun rewriteUri(uri: Uri, type: String): Uri =
        if (uri.scheme != null) uri else Uri.parse("file://" + File(root, uri.path ?: "").absolutePath)
}
