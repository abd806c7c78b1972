// Stand-in for the SVGAPlayer library: reads SVGA 1.x files and steps their frames on the main
// looper, but draws nothing; it logs what it would show.
package com.opensource.svgaplayer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import android.view.MotionEvent
import android.widget.ImageView
import com.alibaba.fastjson.JSON
import java.io.InputStream
import java.net.URL
import java.util.zip.ZipInputStream

interface SVGACallback {
    fun onPause()
    fun onFinished()
    fun onRepeat()
    fun onStep(frame: Int, percentage: Double)
}

interface SVGAClickAreaListener {
    fun onClick(clickedKey: String)
}

private const val TAG = "SVGAImageView"

/** A movie: fps, frame count, and each sprite's area (or null) in each frame. */
class SVGAVideoEntity(val fps: Int, val frames: Int, val sprites: List<Pair<String, List<RectF?>>>)

class SVGADynamicEntity {
    val hidden = mutableSetOf<String>()
    val content = mutableMapOf<String, String>()

    fun setHidden(value: Boolean, forKey: String) { if (value) hidden.add(forKey) else hidden.remove(forKey) }
    fun setDynamicImage(bitmap: Bitmap, forKey: String) { content[forKey] = "${bitmap.width}x${bitmap.height} bitmap" }
    fun setDynamicImage(url: String, forKey: String) { content[forKey] = url }
    fun setDynamicText(text: String, textPaint: TextPaint, forKey: String) {
        content[forKey] = "text $text (size ${textPaint.textSize}, color #${Integer.toHexString(textPaint.color)})"
    }
    fun setDynamicText(layoutText: StaticLayout, forKey: String) { content[forKey] = "layout ${layoutText.text}" }
}

class SVGAParser private constructor() {
    interface ParseCompletion {
        fun onComplete(videoItem: SVGAVideoEntity)
        fun onError()
    }

    companion object {
        private val shared = SVGAParser()
        fun shareParser() = shared
    }

    private var frameSize = 0 to 0

    /**
     * The frame size is stored but never read in this stub, whereas the library uses it to scale
     * the images it decodes.
     */
    fun setFrameSize(frameWidth: Int, frameHeight: Int) { frameSize = frameWidth to frameHeight }

    /**
     * cacheKey is ignored here, whereas the library caches the decoded movie under it.
     */
    fun decodeFromInputStream(
        inputStream: InputStream, cacheKey: String, parseCompletion: ParseCompletion,
        closeInputStream: Boolean = false
    ) {
        answer(parseCompletion) { try { decode(inputStream) } finally { if (closeInputStream) inputStream.close() } }
    }

    fun decodeFromURL(url: URL, parseCompletion: ParseCompletion) {
        answer(parseCompletion) { url.openStream().use { decode(it) } }
    }

    /**
     * The file is decoded on the calling thread, and only the result is posted to the main looper;
     * the library's parser decodes on a background thread. Any exception while reading becomes
     * onError.
     */
    private fun answer(completion: ParseCompletion, read: () -> SVGAVideoEntity?) {
        val video = try { read() } catch (e: Exception) { null }
        Handler(Looper.getMainLooper()).post {
            if (video == null) completion.onError() else completion.onComplete(video)
        }
    }

    private fun decode(input: InputStream): SVGAVideoEntity? {
        val zip = ZipInputStream(input)
        generateSequence { zip.nextEntry }.firstOrNull { it.name == "movie.spec" } ?: return null
        val spec = JSON.parseObject(String(zip.readBytes()))
        val sprites = spec.getJSONArray("sprites").map { s ->
            val sprite = s as Map<*, *>
            sprite["imageKey"].toString() to (sprite["frames"] as List<*>).map { f ->
                ((f as Map<*, *>)["layout"] as? Map<*, *>)?.let {
                    val (x, y, w, h) = listOf("x", "y", "width", "height").map { k -> (it[k] as Number).toFloat() }
                    RectF(x, y, x + w, y + h)
                }
            }
        }
        val movie = spec.getJSONObject("movie")
        return SVGAVideoEntity(movie.getIntValue("fps"), movie.getIntValue("frames"), sprites)
    }
}

class SVGAImageView(context: Context) : ImageView(context) {
    enum class FillMode { Backward, Forward, Clear }

    var fillMode = FillMode.Forward
    var loops = 0
    var clearsAfterDetached = false
    private var callback: SVGACallback? = null
    private var clickListener: SVGAClickAreaListener? = null
    private var video: SVGAVideoEntity? = null
    private var dynamic = SVGADynamicEntity()
    private var frame = 0
    private var pass = 0
    private var running = false
    private val ticker = Runnable { tick() }
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setCallback(callback: SVGACallback) { this.callback = callback }
    fun setOnAnimKeyClickListener(listener: SVGAClickAreaListener) { clickListener = listener }

    fun setVideoItem(videoItem: SVGAVideoEntity, dynamicItem: SVGADynamicEntity) {
        video = videoItem
        dynamic = dynamicItem
        frame = 0
        Log.i(TAG, "movie: ${videoItem.frames} frames at ${videoItem.fps} fps, hidden ${dynamic.hidden}, ${dynamic.content}")
    }

    fun startAnimation() = stepToFrame(0, true)

    fun stepToFrame(frame: Int, andPlay: Boolean) {
        val movie = video ?: return
        halt()
        this.frame = frame
        pass = 0
        if (andPlay) {
            running = true
            show(movie)
        } else {
            Log.i(TAG, "rests at frame $frame")
        }
    }

    fun stopAnimation() {
        halt()
        Log.i(TAG, "stopped at frame $frame")
    }

    fun clear() {
        mainHandler.removeCallbacks(ticker)
        running = false
        video = null
        Log.i(TAG, "cleared")
    }

    private fun halt() {
        mainHandler.removeCallbacks(ticker)
        if (running) {
            running = false
            callback?.onFinished()
        }
    }

    private fun show(movie: SVGAVideoEntity) {
        callback?.onStep(frame, (frame + 1).toDouble() / movie.frames)
        mainHandler.postDelayed(ticker, 1000L / movie.fps)
    }

    private fun tick() {
        val movie = video ?: return
        if (frame + 1 < movie.frames) {
            frame++
        } else if (loops <= 0 || ++pass < loops) {
            callback?.onRepeat()
            frame = 0
        } else {
            running = false
            frame = if (fillMode == FillMode.Backward) 0 else movie.frames - 1
            Log.i(TAG, "finished at frame $frame, fill mode $fillMode")
            if (fillMode == FillMode.Clear) clear()
            callback?.onFinished()
            return
        }
        show(movie)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val movie = video ?: return false
        if (event.action == MotionEvent.ACTION_UP) {
            movie.sprites.firstOrNull { (key, areas) ->
                key !in dynamic.hidden && areas.getOrNull(frame)?.contains(event.x, event.y) == true
            }?.let { clickListener?.onClick(it.first) }
        }
        return true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (clearsAfterDetached) clear()
    }
}
