// Stand-in for the uni-app runtime, the host that loads this plug-in.
package io.dcloud.feature.uniapp.ui.component

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData

open class AbsVContainer<T>

annotation class UniComponentProp(val name: String)

abstract class UniComponent<T : View>(
    val instance: UniSDKInstance,
    parent: AbsVContainer<*>,
    componentData: AbsComponentData<*>
) {
    val mUniSDKInstance: UniSDKInstance get() = instance
    lateinit var hostView: T
        private set
    val layoutWidth: Float get() = hostView.width.toFloat()
    val layoutHeight: Float get() = hostView.height.toFloat()

    protected abstract fun initComponentHostView(context: Context): T

    fun createView() {
        hostView = initComponentHostView(instance.context)
    }

    fun fireEvent(type: String, params: Map<String, Any>) {
        instance.onEvent?.invoke(type, params)
    }

    /** Takes the host view off its parent view; the view itself stays usable. */
    open fun destroy() {
        (hostView.parent as? ViewGroup)?.removeView(hostView)
    }
}
