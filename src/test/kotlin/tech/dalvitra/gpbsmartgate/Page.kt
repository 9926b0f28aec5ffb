package tech.dalvitra.gpbsmartgate

import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The real MainActivity as its page sees it: the AndroidBridge, and each script the app evaluates. */
class Page(saved: String? = "http://localhost:8765") {
    init {
        saved?.let { RuntimeEnvironment.getApplication().getSharedPreferences("gpb_prefs", Context.MODE_PRIVATE).edit().putString("server_url", it).commit() }
    }
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge
    val scripts = mutableListOf<String>()
    private var last: String? = null

    /**
     * Runs the main looper one task at a time, so that no script is missed, its clock kept with
     * real time, until [done] holds or [ms] pass; true if it held.
     */
    fun run(ms: Long = 30000, done: () -> Boolean = { false }): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.nanoTime() + ms * 1_000_000
        while (true) {
            val js = shadowOf(webView).lastEvaluatedJavascript
            if (js != null && js !== last) { scripts += js; last = js }
            if (done() || System.nanoTime() > end) break
            if (looper.isIdle) { Thread.sleep(10); ShadowSystemClock.advanceBy(Duration.ofMillis(10)) } else looper.runOneTask()
        }
        return done()
    }

    /** The arguments of each call of window.[name], in order. */
    fun calls(name: String): List<List<Any>> = scripts.filter { it.startsWith("window.$name &&") }.map { js ->
        JSONArray("[" + js.substringAfter("$name(").removeSuffix(")") + "]").let { a -> List(a.length()) { a.get(it) } }
    }

    /** The first call of window.[name], waited for up to 30 s. */
    fun first(name: String): List<Any> {
        check(run { calls(name).isNotEmpty() }) { "window.$name was not called" }
        return calls(name)[0]
    }

    /** The JSON object that the first call of window.[name] carries. */
    fun firstJson(name: String) = JSONObject(first(name)[0] as String)

    /**
     * Preview frames sent in one second, after a frame still in conversion has had time to land
     * (up to 10 s, until 500 ms pass with none): none once the camera stopped.
     */
    fun framesLater(): Int {
        var seen = -1
        repeat(20) { val now = calls("onNativeCameraFrame").size; if (seen != now) { seen = now; run(500) } }
        val before = calls("onNativeCameraFrame").size
        run(1000)
        return calls("onNativeCameraFrame").size - before
    }
}
