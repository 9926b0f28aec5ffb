/*
 * System WebView stand-in: FileChooserParams.parseResult hands on to the phone's WebView provider,
 * which Robolectric lacks. This Robolectric shadow, registered in
 * src/test/resources/robolectric.properties, gives the picked Uri on RESULT_OK, else null.
 */
package tech.dalvitra.gpbsmartgate

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class StubFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
