/*
 * Exercises MainActivity through Page. It covers the server settings dialog and the saved URL, NFC
 * reader mode and its errors, and the beep tones. It also covers the WebView's file chooser, page
 * permission requests, back navigation, and pausing. Robolectric shadows stand in for NFC
 * hardware, tones, dialogs and the WebView, and each test asserts what those shadows recorded.
 */
package tech.dalvitra.gpbsmartgate

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.ToneGenerator
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.webkit.PermissionRequest
import android.widget.EditText
import android.widget.LinearLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToneGenerator

/** MainActivity, its WebView clients and its AndroidBridge. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * The URL field is taken as the first child of the dialog's LinearLayout view.
     */
    private fun input() = (shadowOf(dialog()).view as LinearLayout).getChildAt(0) as EditText
    private fun nfcPage(enabled: Boolean): Page {
        // Both the shadow hardware flag and the package feature are set before the Page builds its
        // activity; the adapter's enabled state is then set on that activity's adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        return Page().also { shadowOf(NfcAdapter.getDefaultAdapter(it.activity)).setEnabled(enabled) }
    }

    @Test
    fun firstRunShowsServerDialogAndSavedUrlLoads() {
        // With saved = null no server_url is stored, so the activity shows the settings dialog;
        // 100 ms lets it be posted.
        Page(saved = null).run(100)
        assertEquals("Pengaturan Server GPB SMART GATE", shadowOf(dialog()).title)
        assertFalse(shadowOf(dialog()).isCancelable)
        assertEquals("https://server.example", input().text.toString())

        // After the reset, getLatestAlertDialog stays null unless the next page opens a dialog.
        ShadowAlertDialog.reset()
        val page = Page()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("http://localhost:8765", shadowOf(page.webView).lastLoadedUrl)
    }

    @Test
    fun settingsNormalizeSaveAndLoad() {
        val page = Page(saved = null).apply { run(100) }
        input().setText("  localhost:9000/ ")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        page.run(100)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("gpb_prefs", Context.MODE_PRIVATE)
        assertEquals("http://localhost:9000", prefs.getString("server_url", null))
        assertEquals("http://localhost:9000", shadowOf(page.webView).lastLoadedUrl)

        page.bridge.openServerSettings()
        page.run(100)
        // Opened from the page instead of on first run, the dialog can be cancelled, shows the
        // saved URL and offers "Batal".
        assertTrue(shadowOf(dialog()).isCancelable)
        assertEquals("http://localhost:9000", input().text.toString())
        assertEquals("Batal", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).text)
    }

    @Test
    fun nfcScanSendsTagAndPlaysOkTone() {
        ShadowBuild.setManufacturer("Samsung")
        ShadowBuild.setModel("SM-A155F")
        val page = nfcPage(enabled = true)
        assertTrue(page.bridge.isNfcAvailable())
        assertTrue(page.bridge.isNfcEnabled())
        // The device name is the manufacturer and the model joined by a space.
        assertEquals("Samsung SM-A155F", page.bridge.getDeviceName())
        page.bridge.startNfcScan()
        page.run(100)
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(page.activity))
        assertTrue(adapter.isInReaderMode)
        // The mock tag has id bytes 04 A1 2F and one technology; the page receives the id as
        // uppercase hex, "NfcA", and the device name.
        adapter.dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(0x04, 0xA1.toByte(), 0x2F), intArrayOf(1), arrayOf(Bundle()), 0L))
        assertEquals(listOf("04A12F", "NfcA", "Samsung SM-A155F"), page.first("onNfcTagScanned"))
        // Exactly one acknowledge tone plays for the scanned tag.
        assertEquals(listOf(ToneGenerator.TONE_PROP_ACK), ShadowToneGenerator.getPlayedTones().map { it.type() })

        page.bridge.stopNfcScan()
        page.run(100)
        // stopNfcScan leaves reader mode.
        assertFalse(adapter.isInReaderMode)
    }

    @Test
    fun nfcErrors() {
        val off = nfcPage(enabled = false)
        assertFalse(off.bridge.isNfcEnabled())
        off.bridge.startNfcScan()
        // With NFC present but turned off, startNfcScan reports the deactivated message instead of
        // entering reader mode.
        assertEquals("NFC sedang nonaktif, silakan aktifkan di Pengaturan HP", off.first("onNfcScanError")[0])

        // Without NFC hardware, the next page reports that there is no NFC module.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        val none = Page()
        assertFalse(none.bridge.isNfcAvailable())
        none.bridge.startNfcScan()
        assertEquals("Perangkat tidak memiliki modul NFC", none.first("onNfcScanError")[0])
    }

    @Test
    fun playBeepTones() {
        val page = Page()
        page.bridge.playBeep("ok")
        page.bridge.playBeep("err")
        // "ok" maps to TONE_PROP_ACK and "err" to TONE_SUP_ERROR, played in call order.
        assertEquals(listOf(ToneGenerator.TONE_PROP_ACK, ToneGenerator.TONE_SUP_ERROR), ShadowToneGenerator.getPlayedTones().map { it.type() })
    }

    @Test
    fun fileChooserHandsPickedUriToPage() {
        val page = Page()
        var picked: Array<Uri>? = null
        // The chooser callback stores the picked Uris, and onShowFileChooser must return true to
        // take the request.
        assertTrue(shadowOf(page.webView).webChromeClient.onShowFileChooser(page.webView, { picked = it }, null))
        val started = shadowOf(page.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        val uri = Uri.parse("content://media/external/images/1")
        // The result goes through the shadowed FileChooserParams.parseResult, which gives the Uri
        // only on RESULT_OK.
        shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        page.run(100)
        assertArrayEquals(arrayOf(uri), picked)
    }

    @Test
    fun pagePermissionRequestIsGranted() {
        val page = Page()
        val asked = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        var granted: Array<String>? = null
        shadowOf(page.webView).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("http://localhost:8765")
            override fun getResources() = asked
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        })
        // The page's request is granted for exactly the resources it asked for.
        assertArrayEquals(asked, granted)
    }

    @Test
    fun backGoesBackInWebView() {
        val page = Page()
        shadowOf(page.webView).setCanGoBack(true)
        page.activity.onBackPressed()
        assertEquals(1, shadowOf(page.webView).goBackInvocations)
        // With history to go back to, back calls goBack once and the activity does not finish.
        assertFalse(page.activity.isFinishing)
    }

    @Test
    fun pauseStopsNfcAndCamera() {
        // The camera grant precedes the Page, so startLiveCamera opens the camera at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val page = nfcPage(enabled = true)
        page.bridge.startNfcScan()
        page.bridge.startLiveCamera()
        page.first("onNativeCameraFrame")
        // A single pause must end both NFC reader mode and the preview frames.
        page.controller.pause()
        assertFalse(shadowOf(NfcAdapter.getDefaultAdapter(page.activity)).isInReaderMode)
        assertEquals(0, page.framesLater())
    }
}
