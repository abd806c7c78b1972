/*
 * Tests SvgaComponent against the stub player under Robolectric. Each test instance gets its own
 * Host rooted at "example", and that Host records events as "type detail" strings. Assertions
 * compare those strings with the log lines the stub writes under "SVGAImageView". load sets a
 * source and idles the looper, so the posted parse result is delivered before the test continues.
 * The timings below assume the demo movie has 10 frames at 10 fps, that is one tick every 100 ms,
 * as the dynamic-content test's log confirms.
 */
package com.jallavel.snplugin.svga

import android.view.ViewGroup
import com.opensource.svgaplayer.SVGAImageView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SvgaComponentTest {
    /**
     * Expected event strings take the form of the detail map's toString.
     */
    private val loading = "load {loading=true}"
    private val loaded = "load {success=true}"
    private val finished = "finish {success=true}"
    private val events = mutableListOf<String>()
    private val host = Host(File("example")) { type, detail -> events += "$type $detail" }
    private val svga = host.make(SvgaComponent::class.java.name) as SvgaComponent

    private fun log() = ShadowLog.getLogsForTag("SVGAImageView").map { it.msg }

    private fun load(source: String = "/static/demo.svga") {
        svga.setSource(source)
        host.advance(0)
    }

    @Test
    fun registeredClassMakesAnSvgaView() {
        val registered = host.registered("svga-player")
        assertEquals(SvgaComponent::class.java.name, registered)
        assertTrue(host.make(registered).hostView is SVGAImageView)
    }

    @Test
    fun localAndHttpSourcesLoadAndPlay() {
        // Port 0 lets the system choose a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/static/demo.svga") {
            // A length of 0 makes the server send a chunked body of any size.
            it.sendResponseHeaders(200, 0)
            it.responseBody.use { out -> out.write(File("example/static/demo.svga").readBytes()) }
        }
        server.start()
        // The expected list shows that an empty source fires no event.
        load("")
        for (base in listOf("", "http://127.0.0.1:${server.address.port}")) {
            load("$base/static/demo.svga")
            // Two ticks pass, so the stop after this logs "stopped at frame 2" and fires a
            // successful finish.
            host.advance(200)
            svga.stop()
            load("$base/none")
        }
        server.stop(0)
        assertEquals(listOf(loading, loaded, finished, loading, "load {success=false}").let { it + it }, events)
        assertEquals(2, log().count { it == "stopped at frame 2" })
    }

    @Test
    fun dynamicContentReachesThePlayerWithTheNextSource() {
        svga.setHiddenKeys(null)
        // null and empty values must be accepted without error before the real ones arrive.
        svga.setDynamicImages("")
        svga.setDynamicTexts("")
        svga.setHiddenKeys("""["star"]""")
        // The expected log has no "x", so a local file that does not decode as an image is left
        // out. The local image arrives as a bitmap, and the http address arrives as a URL string.
        svga.setDynamicImages("""{"avatar":"/static/avatar.png","x":"/static/demo.svga","banner":"http://host/b.png"}""")
        // "b" holds markup, so it arrives as a layout with the tags stripped. The empty "c" gets
        // text size 0 and color white.
        svga.setDynamicTexts("""{"a":{"text":"hi","color":"red","size":12},"b":{"text":"<b>x</b>"},"c":{}}""")
        load()
        assertEquals("movie: 10 frames at 10 fps, hidden [star], {banner=http://host/b.png, avatar=16x16 bitmap, " +
            "a=text hi (size 12.0, color #ffff0000), b=layout x, c=text  (size 0.0, color #ffffffff)}", log()[0])
    }

    @Test
    fun methodsPauseResumeStopStartAndStep() {
        load()
        host.advance(300)
        // The ticks at 100, 200 and 300 ms have moved the movie to frame 3. The first pause fires
        // "finish {success=false}" and logs "rests at frame 3"; the second pause leaves no event
        // and no log.
        svga.pause()
        svga.pause()
        host.advance(500)
        svga.play()
        host.advance(200)
        // A play while already playing changes nothing: frame 3 plus 200 ms and then 100 ms gives
        // "stopped at frame 6".
        svga.play()
        host.advance(100)
        svga.stop()
        svga.start()
        host.advance(100)
        // Stepping while running halts playback, which fires the last successful finish.
        svga.stepToFrame(7)
        assertEquals(listOf(loading, loaded, "finish {success=false}", finished, finished), events)
        assertEquals(listOf("rests at frame 3", "stopped at frame 6", "rests at frame 7"), log().drop(1))
    }

    @Test
    fun propsShapePlayback() {
        svga.setAutoPlay(false)
        svga.setLoopCount(2)
        svga.setFillMode("Backward")
        load()
        host.advance(500)
        svga.play()
        // Loop one wraps at 1000 ms. Loop two reaches frame 9 at 1900 ms, so nothing has finished
        // yet; it ends on the tick at 2000 ms, resting at frame 0 because of Backward.
        host.advance(1900)
        assertEquals(listOf(loading, loaded), events)
        host.advance(100)
        assertEquals(finished, events.last())
        assertEquals("finished at frame 0, fill mode Backward", log().last())
        // The fill mode must match the enum name exactly; lowercase is rejected.
        assertThrows(IllegalArgumentException::class.java) { svga.setFillMode("forward") }
        svga.setClearsAfterStop(true)
        (svga.hostView.parent as ViewGroup).removeView(svga.hostView)
        assertEquals("cleared", log().last())
    }

    @Test
    fun tapOnAVisibleSpriteFiresClickKey() {
        // The stub's hit test skips hidden sprites, and only the first of the three taps yields an
        // event.
        svga.setHiddenKeys("""["banner"]""")
        load()
        host.tap(svga, 20f, 20f)
        host.tap(svga, 60f, 220f)
        host.tap(svga, 290f, 290f)
        assertEquals(listOf(loading, loaded, "clickKey {key=avatar}"), events)
    }

    @Test
    fun destroyStopsAndClears() {
        svga.setLoopCount(1)
        load()
        svga.destroy()
        // The count is taken after destroy, because stopping a running movie already fires a
        // finish. No tick may fire after that.
        val fired = events.size
        host.advance(2000)
        assertEquals(fired, events.size)
        assertEquals(listOf("stopped at frame 0", "cleared"), log().takeLast(2))
    }
}
