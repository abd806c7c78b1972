/*
 * Wraps an SVGAImageView as a uni-app component, exposes playback methods to JS, and reports load,
 * finish and click events. The properties parse JSON strings into maps of replacement images,
 * replacement texts and hidden keys. These maps are read only when a parse completes, so changes
 * made after a source has loaded reach the view only when a source is parsed again. setSource
 * resolves the source to a local file or an http(s) URL and decodes it with the shared parser.
 * parseCompletion then builds the dynamic entity and steps to frame 0, playing only if autoPlay is
 * set. The isPlaying and isPause flags, together with mFrame (updated by onStep), let play resume
 * at the last reached frame and let onFinished ignore a stop caused by pause.
 */
package com.jallavel.snplugin.svga

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.Html
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.Log
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGAClickAreaListener
import com.opensource.svgaplayer.SVGADynamicEntity
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.feature.uniapp.ui.component.UniComponent
import io.dcloud.feature.uniapp.ui.component.UniComponentProp
import io.dcloud.feature.uniapp.utils.UniResourceUtils
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.URL

open class SvgaComponent(
    instance: UniSDKInstance,
    parent: AbsVContainer<*>,
    componentData: AbsComponentData<*>
) : UniComponent<SVGAImageView>(instance, parent, componentData), SVGACallback,
    SVGAClickAreaListener {
    companion object {
        private const val TAG = "SvgaComponent"
    }
    private val dynamicImages: MutableMap<String, String> = mutableMapOf()
    private val dynamicTexts: MutableMap<String, Paint> = mutableMapOf()
    private val hiddenKeys: MutableList<String> = mutableListOf()
    /**
     * Passed as the play flag to stepToFrame(0, mAutoPlay) once a source is loaded.
     */
    private var mAutoPlay: Boolean = true
    /**
     * Last frame reported by onStep. It is reset to 0 when the animation finishes without a pause,
     * so the next play starts from the beginning.
     */
    private var mFrame: Int = 0
    private var isPause: Boolean = false
    private var isPlaying: Boolean = false

    private fun handleImage(dynamicEntity: SVGADynamicEntity, entry: Map.Entry<String, String>) {
        val uri =
            mUniSDKInstance.rewriteUri(Uri.parse(entry.value), "file").toString()
        if (uri.startsWith("file://")) {
            val filePath = uri.substring(7)
            val bitmap: Bitmap = BitmapFactory.decodeFile(filePath) ?: return
            dynamicEntity.setDynamicImage(bitmap, entry.key)

        } else {
            dynamicEntity.setDynamicImage(entry.value, entry.key)
        }
    }
    /**
     * Text matching the regex is rendered as HTML in a centered StaticLayout. A match is either a
     * string that starts with a tag and ends with a tag, such as "<b>hi</b>", or a single tag such
     * as "<br/>". Any other text is drawn as plain text with the same paint. The color name is
     * resolved through UniResourceUtils.
     */
    private fun handleText(dynamicEntity: SVGADynamicEntity, entry: Map.Entry<String, Paint>) {
        val textPaint = TextPaint()
        textPaint.color = UniResourceUtils.getColor(entry.value.color)
        textPaint.textSize = entry.value.size
        if (entry.value.text.matches(Regex("(^<[^>]+>.*<[^>]+>\$|^<[^/>]+(\\/>|>)$)"))) {
            val spanned = Html.fromHtml(entry.value.text)
            val staticLayout = StaticLayout(spanned, 0, spanned.length, textPaint, 0, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)
            dynamicEntity.setDynamicText(staticLayout, entry.key)
        } else {
            dynamicEntity.setDynamicText(entry.value.text, textPaint, entry.key)
        }
    }

    /**
     * Registers this component as both the animation callback and the click-area listener, so
     * onStep, onFinished and onClick below receive the view's events.
     */
    override fun initComponentHostView(context: Context): SVGAImageView {
        return SVGAImageView(context).apply {
            setCallback(this@SvgaComponent)
            setOnAnimKeyClickListener(this@SvgaComponent)
        }
    }

    @UniJSMethod
    fun start() {
        isPause = false
        isPlaying = true
        // Always plays from frame 0, whereas play resumes from mFrame.
        hostView.stepToFrame(0, true)
    }

    @UniJSMethod
    fun stop() {
        isPause = false
        isPlaying = false
        hostView.stopAnimation()
    }

    @UniJSMethod
    fun stepToFrame(frame: Int) {
        // Clears both flags, so a later play or pause call is not ignored by its guard.
        isPause = false
        isPlaying = false
        hostView.stepToFrame(frame, false)
    }

    @UniJSMethod
    fun play() {
        // Calls made while already playing are ignored.
        if (isPlaying) {
            return
        }
        isPause = false
        isPlaying = true
        // An mFrame of 0 means nothing has played yet or the last run finished, so playback starts
        // normally. Otherwise it resumes at the saved frame; for example, pausing at frame 40
        // resumes at 40.
        if (mFrame == 0) {
            hostView.startAnimation()
        } else {
            hostView.stepToFrame(mFrame, true)
        }
    }

    @UniJSMethod
    fun pause() {
        // isPause stays true until start, stop, stepToFrame or play clears it, which makes
        // onFinished skip its reset and its success event. Pausing fires "finish" with success
        // false.
        if (isPause) {
            return
        }
        isPause = true
        isPlaying = false
        hostView.stepToFrame(mFrame, false)
        fireEvent("finish", newParams(mutableMapOf("success" to false)))

    }

    override fun destroy() {
        super.destroy()
        hostView.stopAnimation()
        hostView.clear()
    }

    @UniComponentProp(name = "dynamicImages")
    fun setDynamicImages(images: String) {
        // {"图片key": "图片路径"}
        dynamicImages.clear()
        // If parsing yields null, the map stays empty. Each value is converted with toString.
        val obj: JSONObject = JSON.parseObject(images) ?: return
        obj.forEach {
            dynamicImages[it.key] = it.value.toString()
        }
    }

    @UniComponentProp(name = "dynamicTexts")
    fun setDynamicTexts(texts: String) {
        // {"文字元素key": {
        //   "color": "red",
        //   "size": 11,
        //   "text": "222 @",
        // }}
        dynamicTexts.clear()
        val obj: JSONObject = JSON.parseObject(texts) ?: return
        obj.forEach {
            // Each value is turned back into JSON text and bound to a Paint instance.
            dynamicTexts[it.key] = JSON.parseObject(it.value.toString(), Paint::class.java)
        }
    }

    @UniComponentProp(name = "hiddenKeys")
    fun setHiddenKeys(keys: String?) {
        hiddenKeys.clear()
        // Accepts null; when the parse result is null, no keys are hidden.
        val arr: JSONArray = JSON.parseArray(keys) ?: return
        arr.forEach {
            hiddenKeys.add(it.toString())
        }
    }

    @UniComponentProp(name = "fillMode")
    fun setFillMode(fillMode: String?) {
        // valueOf needs an exact FillMode constant name; any other string throws
        // IllegalArgumentException.
        hostView.fillMode = SVGAImageView.FillMode.valueOf(fillMode!!)
    }

    @UniComponentProp(name = "autoPlay")
    fun setAutoPlay(autoPlay: Boolean) {
        mAutoPlay = autoPlay
    }

    @UniComponentProp(name = "loopCount")
    fun setLoopCount(loopCount: Int) {
        hostView.loops = loopCount
    }

    @UniComponentProp(name = "clearsAfterStop")
    fun setClearsAfterStop(clearsAfterStop: Boolean) {
        hostView.clearsAfterDetached = clearsAfterStop
    }

    @UniComponentProp(name = "source")
    @Throws(Exception::class)
    fun setSource(source: String?) {
        // An empty or null source only logs, and the current animation is left as it is.
        if (TextUtils.isEmpty(source)) {
            Log.e(TAG, "source is empty")
            return
        }
        val uri =
            instance.rewriteUri(Uri.parse(source), "file").toString()
        val parser = SVGAParser.shareParser()
        // The decode frame size comes from the component's current layout size.
        parser.setFrameSize(layoutWidth.toInt(), layoutHeight.toInt())
        // A source that resolves to neither a file nor an http(s) URL fires no event and loads
        // nothing.
        if (uri.startsWith("file://")) {
            fireEvent("load", newParams(mutableMapOf("loading" to true)))
            val filePath = uri.substring(7)
            // A missing file is reported through parseCompletion.onError, which fires "load" with
            // success false.
            val inputStream: InputStream = try { FileInputStream(filePath) } catch (e: FileNotFoundException) { return parseCompletion.onError() }
            parser.decodeFromInputStream(inputStream, source!!, parseCompletion = parseCompletion,true)
        } else if (uri.startsWith("http://") || uri.startsWith("https://")) {
            // 从网络中解析
            fireEvent("load", newParams(mutableMapOf("loading" to true)))
            parser.decodeFromURL(URL(uri), parseCompletion)
        }
    }

    /**
     * Serves both the file and the URL paths. Each completion builds a new entity from the current
     * hiddenKeys, dynamicImages and dynamicTexts, in that order, before the video is set.
     */
    private val parseCompletion = object : SVGAParser.ParseCompletion {
        override fun onComplete(videoItem: SVGAVideoEntity) {
            fireEvent("load", newParams(mutableMapOf("success" to true)))
            val dynamicEntity = SVGADynamicEntity()
            if (hiddenKeys.isNotEmpty()) {
                hiddenKeys.forEach {
                    dynamicEntity.setHidden(true, it)
                }
            }
            if (dynamicImages.isNotEmpty()) {
                dynamicImages.forEach {
                    handleImage(dynamicEntity, it)
                }
            }
            if (dynamicTexts.isNotEmpty()) {
                dynamicTexts.forEach {
                    handleText(dynamicEntity, it)
                }
            }
            hostView.setVideoItem(videoItem, dynamicEntity)
            hostView.stepToFrame(0, mAutoPlay)
        }

        override fun onError() {
            fireEvent("load", newParams(mutableMapOf("success" to false)))
        }
    }

    override fun onPause() {
    }

    override fun onFinished() {
        // After a pause, mFrame is kept so that play can resume from it.
        if (isPause) {
            return
        }
        isPlaying = false
        if (!isPause) {
            mFrame = 0
        }
        fireEvent("finish", newParams(mutableMapOf("success" to true)))
    }

    override fun onRepeat() {
    }

    override fun onStep(frame: Int, percentage: Double) {
        // Keeps the latest frame, which pause freezes at and play resumes from.
        mFrame = frame
    }

    override fun onClick(clickedKey: String) {
        // Forwards the tapped element key to JS.
        fireEvent("clickKey", newParams(mutableMapOf("key" to clickedKey)))
    }

    /**
     * Wraps the payload so that JS receives it as the event's detail.
     */
    private fun newParams(detail: Map<String, Any>): Map<String, Any> {
        return mutableMapOf("detail" to detail)
    }

}
