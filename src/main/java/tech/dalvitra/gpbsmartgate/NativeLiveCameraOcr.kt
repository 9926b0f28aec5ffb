/*
 * Opens a camera with Camera2 and streams 1280x720 YUV frames into an ImageReader on a private
 * background thread, where each frame may become a JPEG preview, an ML Kit text-recognition run,
 * or both. Each frame is converted once into a bitmap rotated 90 degrees, and both paths share
 * that bitmap. KtpSimOcrParser parses the recognized text using identityType, and the parsed
 * result goes to either the final-result callback or the live-candidate callback. A valid result
 * locks automatic OCR until captureOnce or resetAuto clears it. start must run before any frames
 * arrive, and stop releases the camera, reader and thread.
 */
package tech.dalvitra.gpbsmartgate

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import android.view.Surface
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * NativeLiveCameraOcr
 *  - Android Camera2 API -> ImageReader (YUV) -> konversi ke Bitmap -> ML Kit OCR (on-device).
 */
class NativeLiveCameraOcr(
    private val context: Context,
    private val onPreviewFrame: (String) -> Unit,   // emit JPEG base64 data-url
    private val onState: (String) -> Unit,          // status teks (mis. "Aktif (ML Kit siap)")
    private val onError: (String) -> Unit,          // pesan error
    private val onLiveCandidate: (JSONObject) -> Unit, // candidate KTP realtime
    private val onOcrResult: (JSONObject) -> Unit,  // hasil parse (valid atau capture paksa)
) {
    /**
     * These are created by start and the camera callbacks and nulled by stop; a non-null
     * cameraDevice or bgThread makes start return early.
     */
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var imageReader: ImageReader? = null
    private var bgThread: HandlerThread? = null
    private var bgHandler: Handler? = null
    /**
     * Wall-clock milliseconds of the last OCR run and the last preview emit, used by processImage
     * for throttling.
     */
    private var lastOcrMs = 0L
    private var lastFrameEmitMs = 0L
    /**
     * Keeps at most one recognition in flight: claimed in processImage, released when the task
     * completes or when bitmap conversion fails.
     */
    private val ocrBusy = AtomicBoolean(false)
    /**
     * forceCapture makes the next eligible frame run OCR regardless of the 950 ms gap and deliver
     * even an invalid result; autoLocked blocks automatic OCR after a valid one.
     */
    @Volatile private var forceCapture = false
    @Volatile private var autoLocked = false

    /** Tipe identitas yang sedang discan: "KTP" atau "SIM" */
    var identityType: String = "KTP"

    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    @SuppressLint("MissingPermission")
    fun start() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            onError("Izin kamera belum diberikan"); return
        }
        if (cameraDevice != null || bgThread != null) return

        bgThread = HandlerThread("GpbCamera2").also { it.start() }
        bgHandler = Handler(bgThread!!.looper)

        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Prefers the first back-facing camera, falls back to any camera, and reports an error if
        // there is none.
        val camId = manager.cameraIdList.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
        } ?: manager.cameraIdList.firstOrNull() ?: run { onError("Kamera tidak ditemukan"); stop(); return }

        // maxImages 2 with acquireLatestImage drops stale frames; each image is closed right after
        // processImage because acquiring fails once both slots are held.
        imageReader = ImageReader.newInstance(1280, 720, ImageFormat.YUV_420_888, 2).also { reader ->
            reader.setOnImageAvailableListener({ r ->
                val img = r.acquireLatestImage() ?: return@setOnImageAvailableListener
                processImage(img)
                img.close()
            }, bgHandler)
        }

        onState("Membuka kamera...")
        // Callbacks run on bgHandler; a disconnect or camera error tears everything down through
        // stop.
        manager.openCamera(camId, object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) {
                cameraDevice = device
                createSession(device)
            }
            override fun onDisconnected(device: CameraDevice) { stop() }
            override fun onError(device: CameraDevice, error: Int) {
                onError("Camera2 error $error")
                stop()
            }
        }, bgHandler)
    }

    private fun createSession(device: CameraDevice) {
        val reader = imageReader ?: return
        val surface: Surface = reader.surface ?: return
        // The ImageReader surface is the session's only output, so every frame passes through
        // processImage.
        device.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                captureSession = session
                val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                    addTarget(surface)
                    set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                }.build()
                // The repeating request keeps frames arriving until stop closes the session.
                session.setRepeatingRequest(request, null, bgHandler)
                onState("Aktif (ML Kit siap)")
            }
            override fun onConfigureFailed(session: CameraCaptureSession) {
                onError("Gagal konfigurasi sesi kamera")
            }
        }, bgHandler)
    }

    private fun processImage(image: android.media.Image) {
        val now = System.currentTimeMillis()
        // Previews are emitted at most every 160 ms, roughly six per second.
        val shouldFrame = now - lastFrameEmitMs >= 160L
        // The order matters because the busy flag is claimed only when OCR is due and unlocked, so
        // a skipped frame never leaves it set. Example: with lastOcrMs 1000, a frame at 1900 skips
        // OCR unless forced, and a frame at 1950 may run it.
        val shouldOcr = !autoLocked && (forceCapture || now - lastOcrMs >= 950L) && ocrBusy.compareAndSet(false, true)
        if (!shouldFrame && !shouldOcr) return

        // If conversion fails, the claimed busy flag is released so later frames can still run
        // OCR.
        val bmp = yuvToRotatedBitmap(image) ?: run { if (shouldOcr) ocrBusy.set(false); return }

        if (shouldFrame) {
            lastFrameEmitMs = now
            val baos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 70, baos)
            val data = "data:image/jpeg;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
            onPreviewFrame(data)
        }

        if (shouldOcr) {
            lastOcrMs = now
            // Forced is copied before clearing so the asynchronous listener knows whether this run
            // came from captureOnce.
            val forced = forceCapture
            forceCapture = false
            // Rotation is 0 because yuvToRotatedBitmap has already rotated the bitmap.
            val input = InputImage.fromBitmap(bmp, 0)
            recognizer.process(input)
                .addOnSuccessListener { text ->
                    val parsed = KtpSimOcrParser.parse(text.text, identityType)
                    val valid = parsed.optBoolean("valid")
                    if (valid) {
                        autoLocked = true
                        onOcrResult(parsed)
                    } else if (forced) {
                        onOcrResult(parsed)
                    } else if (parsed.optString("ktp_no").length > 0) {
                        onLiveCandidate(parsed)
                    }
                }
                .addOnCompleteListener { ocrBusy.set(false) }
        }
    }

    /**
     * Copies the whole Y buffer, then V, then U into one array treated as NV21, compresses it to
     * JPEG at quality 82, decodes it and rotates 90 degrees, so 1280x720 becomes 720x1280; any
     * exception or failed decode yields null.
     */
    private fun yuvToRotatedBitmap(image: android.media.Image): Bitmap? {
        try {
            val yBuf: ByteBuffer = image.planes[0].buffer
            val uBuf: ByteBuffer = image.planes[1].buffer
            val vBuf: ByteBuffer = image.planes[2].buffer
            val ySize = yBuf.remaining(); val uSize = uBuf.remaining(); val vSize = vBuf.remaining()
            val nv21 = ByteArray(ySize + uSize + vSize)
            yBuf.get(nv21, 0, ySize); vBuf.get(nv21, ySize, vSize); uBuf.get(nv21, ySize + vSize, uSize)
            val yuv = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
            val out = ByteArrayOutputStream()
            yuv.compressToJpeg(Rect(0, 0, image.width, image.height), 82, out)
            val bytes = out.toByteArray()
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            val m = Matrix().apply { postRotate(90f) }
            return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Unlocks and requests OCR on the next frame with the busy flag free; that result reaches
     * onOcrResult even if invalid.
     */
    fun captureOnce() {
        autoLocked = false
        forceCapture = true
    }

    /**
     * Resumes automatic OCR after a valid lock and cancels any pending forced capture.
     */
    fun resetAuto() {
        autoLocked = false
        forceCapture = false
    }

    /**
     * Each close is in its own try so one failure does not skip the rest; quitSafely lets messages
     * already due finish.
     */
    fun stop() {
        try { captureSession?.close() } catch (e: Exception) {}
        try { cameraDevice?.close() } catch (e: Exception) {}
        try { imageReader?.close() } catch (e: Exception) {}
        captureSession = null
        cameraDevice = null
        imageReader = null
        bgThread?.quitSafely()
        bgThread = null
        bgHandler = null
    }
}
