/*
 * Builds the real MainActivity in Robolectric and prints what a user would first see, not
 * asserting anything. It shows the settings dialog with its prefilled URL if one appears, then the
 * URL the WebView loaded.
 */
package tech.dalvitra.gpbsmartgate

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The start: builds the real MainActivity in Robolectric and prints what it shows and loads.
 * With -Dserver.url=... that URL is saved first, as after an earlier run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // With -Dserver.url the value is stored before the activity is built, so the activity
        // starts as if a URL had been saved earlier.
        System.getProperty("server.url")?.let {
            RuntimeEnvironment.getApplication().getSharedPreferences("gpb_prefs", Context.MODE_PRIVATE).edit().putString("server_url", it).commit()
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling the main looper runs posted work, such as showing the dialog, before anything is
        // read.
        shadowOf(activity.mainLooper).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // A dialog is expected when no server URL is stored; otherwise only the loaded URL is
        // printed.
        if (dialog != null) {
            val shadow = shadowOf(dialog)
            println("Dialog: ${shadow.title}\n${shadow.message}")
            // The URL field is taken as the first child of the dialog's view.
            println("URL: ${((shadow.view as ViewGroup).getChildAt(0) as EditText).text}")
        }
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // The WebView is the first child of the content view.
        println("WebView memuat: ${shadowOf(webView).lastLoadedUrl}")
    }
}
