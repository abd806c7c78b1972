/*
 * Runs one plug-in component headlessly under Robolectric, driven by a JSON page spec. Host builds
 * an activity and a UniSDKInstance whose events go to a callback. It finds the component class
 * registered in package.json, builds it by reflection and puts its view into the activity. The
 * test sets each "attrs" entry through the setter whose UniComponentProp name matches, then runs
 * the "actions" in order. After the attrs, and after every action, it idles the main looper so
 * that callbacks posted by the component run before the next step.
 */
package com.jallavel.snplugin.svga

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import com.alibaba.fastjson.JSON
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.feature.uniapp.ui.component.UniComponent
import io.dcloud.feature.uniapp.ui.component.UniComponentProp
import java.io.File
import java.lang.reflect.Method
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The host's part: an activity, and a UniSDKInstance rooted at [root] that hands each event on. */
class Host(root: File, onEvent: (type: String, detail: Any?) -> Unit) {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val instance = UniSDKInstance(activity, root).apply {
        // Only the "detail" entry of each event's params reaches the callback; other keys are
        // dropped.
        this.onEvent = { type, params -> onEvent(type, params["detail"]) }
    }

    /**
     * Reads package.json from the working directory; first throws if no component plug-in has the
     * given name.
     */
    fun registered(name: String): String = JSON.parseObject(File("package.json").readText())
        .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins")
        .map { it as Map<*, *> }.first { it["type"] == "component" && it["name"] == name }["class"] as String

    /**
     * Assumes the first public constructor takes (instance, container, data) in that order.
     * createView must run before hostView is read, since hostView is lateinit.
     */
    fun make(className: String) = (Class.forName(className).constructors[0]
        .newInstance(instance, AbsVContainer<Any>(), AbsComponentData<Any>()) as UniComponent<*>)
        .apply { createView(); activity.setContentView(hostView) }

    /**
     * Moves the paused main looper's clock ahead by ms and runs the tasks that fall due; with 0 it
     * runs only tasks already due.
     */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Sends a down and an up event with zero down and event times straight to the host view, so x
     * and y are in the view's own coordinates.
     */
    fun tap(component: UniComponent<*>, x: Float, y: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        .forEach { component.hostView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, y, 0)) }
}

@RunWith(RobolectricTestRunner::class)
class SvgaPlayerExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        // The "page" system property overrides the default spec path, and the spec's folder
        // becomes the root that bare paths resolve against.
        val page = File(System.getProperty("page") ?: "example/page.json").absoluteFile
        val spec = JSON.parseObject(page.readText())
        val host = Host(page.parentFile) { type, detail -> println("event $type ${JSON.toJSONString(detail)}") }
        val component = host.make(host.registered(spec.getString("component")))
        val methods = component.javaClass.methods
        // first throws if no method carries the prop name; each value is passed as a one-argument
        // list.
        spec.getJSONObject("attrs")?.forEach { (name, value) ->
            call(component, methods.first { it.getAnnotation(UniComponentProp::class.java)?.name == name }, listOf(value))
        }
        host.advance(0)
        spec.getJSONArray("actions")?.forEach { action ->
            val args = (action as List<*>).drop(1).map { (it as? Number)?.toFloat() ?: it }
            when (action[0]) {
                "wait" -> host.advance((args[0] as Float).toLong())
                "tap" -> host.tap(component, args[0] as Float, args[1] as Float)
                "destroy" -> component.destroy()
                else -> call(component, methods.first {
                    // Matches by name alone, so of overloaded methods the first in getMethods
                    // order is called.
                    it.name == action[0] && it.isAnnotationPresent(UniJSMethod::class.java)
                }, args)
            }
            host.advance(0)
        }
    }

    /** Calls a method with each value as its parameter's type, an object or array as JSON text. */
    private fun call(target: Any, method: Method, values: List<Any?>) {
        // fastjson objects and arrays are passed as their JSON text, for parameters that take a
        // JSON string. Other values are round-tripped through JSON into the parameter's generic
        // type, so a Float can reach an int parameter.
        method.invoke(target, *values.mapIndexed { i, value ->
            if (value is JSON) value.toJSONString()
            else JSON.parseObject<Any>(JSON.toJSONString(value), method.genericParameterTypes[i])
        }.toTypedArray())
    }
}
