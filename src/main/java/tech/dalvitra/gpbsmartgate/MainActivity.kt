/*
 * Hosts one full-screen WebView page and connects it to native NFC reading, a live camera with
 * OCR, short tones and a stored server URL. Page JavaScript calls the AndroidBridge methods, and
 * native results come back only through emitJs, which calls optional window callbacks on the UI
 * thread. The URL is kept in SharedPreferences under "server_url", and when it is missing or blank
 * onCreate opens a settings dialog instead of loading a page. nfcController and nativeCamera are
 * built in onCreate before any page loads, and onPause stops both.
 */
package tech.dalvitra.gpbsmartgate

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * Lazy, so getSharedPreferences runs only once the Activity can serve as a context; the only
     * key read or written here is "server_url".
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("gpb_prefs", MODE_PRIVATE) }
    private lateinit var nfcController: NfcReaderController
    private lateinit var nativeCamera: NativeLiveCameraOcr

    /**
     * Holds the WebView's pending file callback from onShowFileChooser until the chooser result
     * arrives. Each stored callback is answered once, by that result or by a newer chooser
     * request, and is then cleared or replaced.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * Activity starts. On denial only a toast is shown, so the page gets no camera state or error
     * callback.
     */
    private val cameraPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                nativeCamera.start()
            } else {
                Toast.makeText(this, "Izin kamera diperlukan untuk scan KTP/SIM", Toast.LENGTH_SHORT).show()
            }
        }

    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val uris = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            fileUploadCallback?.onReceiveValue(uris)
            fileUploadCallback = null
        }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        webView = WebView(this)
        setContentView(webView)

        // Each string is wrapped by JSONObject.quote so it becomes a valid JS string literal, even
        // if a uid holds quotes or backslashes. A scanned tag also plays the "ok" tone.
        nfcController = NfcReaderController(
            activity = this,
            onTagScanned = { uid, tech, dev ->
                emitJs("window.onNfcTagScanned && window.onNfcTagScanned(${JSONObject.quote(uid)}, ${JSONObject.quote(tech)}, ${JSONObject.quote(dev)})")
                playTone("ok")
            },
            onError = { err ->
                emitJs("window.onNfcScanError && window.onNfcScanError(${JSONObject.quote(err)})")
            }
        )

        // Every callback is guarded with "window.fn &&", so a page without that handler ignores
        // it. JSON results are stringified and then quoted, so the page receives a string it must
        // parse itself.
        nativeCamera = NativeLiveCameraOcr(
            context = this,
            onPreviewFrame = { dataUrl ->
                emitJs("window.onNativeCameraFrame && window.onNativeCameraFrame(${JSONObject.quote(dataUrl)})")
            },
            onState = { state ->
                emitJs("window.onNativeCameraState && window.onNativeCameraState(${JSONObject.quote(state)})")
            },
            onError = { msg ->
                emitJs("window.onNativeCameraError && window.onNativeCameraError(${JSONObject.quote(msg)})")
            },
            onLiveCandidate = { obj ->
                emitJs("window.onNativeLiveOcrCandidate && window.onNativeLiveOcrCandidate(${JSONObject.quote(obj.toString())})")
            },
            onOcrResult = { obj ->
                emitJs("window.onNativeOcrResult && window.onNativeOcrResult(${JSONObject.quote(obj.toString())})")
            }
        )

        val ws = webView.settings
        ws.javaScriptEnabled = true
        ws.domStorageEnabled = true
        ws.databaseEnabled = true
        ws.allowFileAccess = true
        ws.mediaPlaybackRequiresUserGesture = false
        ws.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        ws.cacheMode = WebSettings.LOAD_DEFAULT

        // The second argument is the global name under which page scripts reach the bridge.
        webView.addJavascriptInterface(AndroidBridge(), "AndroidBridge")

        webView.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load every navigation itself, so links stay inside
            // this Activity.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return false
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest?) {
                // Grants every resource the page asks for, such as camera or microphone, without a
                // prompt; the Android runtime permission is still needed on its own.
                request?.grant(request.resources)
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Cancel any pending chooser before starting a new one
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = filePathCallback
                // Without chooser params, falls back to picking any openable file of any type.
                val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }
                fileChooserLauncher.launch(intent)
                // Returning true tells the WebView that this code now owns the callback and will
                // answer it.
                return true
            }
        }

        // A null or blank saved URL counts as a first run.
        val saved = prefs.getString("server_url", null)
        if (saved.isNullOrBlank()) {
            showServerSettingsDialog(firstRun = true)
        } else {
            webView.loadUrl(saved)
        }
    }

    /**
     * Bridge methods run on a WebView background thread, not the main thread. Those that start or
     * stop NFC or the camera post to the UI thread, while captureOcrFrame, resetAutoOcr and
     * setIdentityType call nativeCamera directly from the calling thread.
     */
    inner class AndroidBridge {
        @JavascriptInterface fun isNfcAvailable(): Boolean = nfcController.isAvailable
        @JavascriptInterface fun isNfcEnabled(): Boolean = nfcController.isEnabled
        @JavascriptInterface fun getDeviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

        @JavascriptInterface
        fun startNfcScan() {
            runOnUiThread { nfcController.startScan() }
        }

        @JavascriptInterface
        fun stopNfcScan() {
            runOnUiThread { nfcController.stopScan() }
        }

        @JavascriptInterface
        fun playBeep(kind: String) {
            playTone(kind)
        }

        /**
         * Both capability flags are fixed, so the page always takes the native camera path.
         */
        @JavascriptInterface fun supportsNativeLiveCamera(): Boolean = true
        @JavascriptInterface fun supportsNativeAutoOcr(): Boolean = true

        @JavascriptInterface
        fun startLiveCamera() {
            runOnUiThread {
                // With the permission already granted the camera starts at once; otherwise
                // cameraPermLauncher asks for it and starts the camera only after a grant.
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    nativeCamera.start()
                } else {
                    cameraPermLauncher.launch(Manifest.permission.CAMERA)
                }
            }
        }

        @JavascriptInterface
        fun stopLiveCamera() {
            runOnUiThread { nativeCamera.stop() }
        }

        @JavascriptInterface
        fun captureOcrFrame() {
            nativeCamera.captureOnce()
        }

        @JavascriptInterface
        fun resetAutoOcr() {
            nativeCamera.resetAuto()
        }

        @JavascriptInterface
        fun setIdentityType(value: String) {
            nativeCamera.identityType = value
        }

        @JavascriptInterface
        fun openServerSettings() {
            showServerSettingsDialog(firstRun = false)
        }
    }

    /**
     * The single path from native code to the page; it can be called from any thread because
     * evaluation is posted to the UI thread.
     */
    private fun emitJs(js: String) {
        runOnUiThread {
            webView.evaluateJavascript(js, null)
        }
    }

    private fun playTone(kind: String) {
        try {
            // A new generator is made for each beep, at volume 85 of 100 on the notification
            // stream. Only "err" selects the error tone, and any other kind, "ok" included, plays
            // the ack tone.
            val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85)
            val tone = if (kind == "err") ToneGenerator.TONE_SUP_ERROR else ToneGenerator.TONE_PROP_ACK
            tg.startTone(tone, 180)
            // Release is delayed to 300 ms so the 180 ms tone can finish. Any exception, such as a
            // failure to create the generator, is swallowed so a beep never stops the caller.
            Handler(Looper.getMainLooper()).postDelayed({ tg.release() }, 300)
        } catch (_: Exception) {
        }
    }

    private fun showServerSettingsDialog(firstRun: Boolean = false) {
        runOnUiThread {
            val current = prefs.getString("server_url", "https://server.example") ?: "https://server.example"
            val input = EditText(this).apply {
                setText(current)
                hint = "https://server.example atau http://192.168.1.10:8765"
                inputType = InputType.TYPE_TEXT_VARIATION_URI
            }
            val wrap = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(48, 24, 48, 12)
                addView(input)
            }
            // On first run the dialog cannot be cancelled and has no "Batal" button, so it closes
            // only when a URL is saved and loaded.
            val dlg = AlertDialog.Builder(this)
                .setTitle("Pengaturan Server GPB SMART GATE")
                .setMessage("Masukkan URL Server Cloud Trial atau alamat IP PC Server LAN:")
                .setView(wrap)
                .setCancelable(!firstRun)
                .setPositiveButton("Simpan & Hubungkan") { _, _ ->
                    // Normalize: strip trailing slashes and default to http:// when no scheme is given
                    var url = input.text.toString().trim().trimEnd('/')
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://$url"
                    }
                    // apply() writes in the background, and loadUrl uses the local value right
                    // away, so it does not wait for the write.
                    prefs.edit().putString("server_url", url).apply()
                    webView.loadUrl(url)
                }
            if (!firstRun) {
                dlg.setNegativeButton("Batal", null)
            }
            dlg.show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back moves through the page's history first and leaves the Activity only when there is
        // none.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        // Both are stopped on every pause; the page must call startNfcScan or startLiveCamera
        // again to resume them.
        nfcController.stopScan()
        nativeCamera.stop()
    }
}
