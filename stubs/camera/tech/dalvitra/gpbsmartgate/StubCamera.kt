/*
 * Camera stand-in: a device that Robolectric cannot give frames from. These Robolectric shadows,
 * registered in src/test/resources/robolectric.properties, give the start and the tests a back
 * camera "0"; once the app's capture session repeats its request they feed YUV_420_888 frames,
 * made from a picture file, into the app's ImageReader and fire its listener about every 40 ms.
 * The picture is the system property gpb.camera.picture (default stubs/camera/ktp.png, a card),
 * shown upright after the app's 90 degree rotation. YuvImage's JPEG encoder, which Robolectric
 * lacks, is done with the JDK's ImageIO.
 */
package tech.dalvitra.gpbsmartgate

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.YuvImage
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.image.BufferedImage
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.concurrent.thread

/** Each CameraManager starts with one back camera, "0". */
@Implements(CameraManager::class)
class StubCameraManager : ShadowCameraManager() {
    @RealObject private lateinit var manager: CameraManager

    @Implementation
    protected fun __constructor__(context: Context) {
        Shadow.invokeConstructor(CameraManager::class.java, manager, ClassParameter.from(Context::class.java, context))
        if (getCameraIdList().isEmpty()) {
            val back = ShadowCameraCharacteristics.newCameraCharacteristics()
            Shadow.extract<ShadowCameraCharacteristics>(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            addCamera("0", back)
        }
    }
}

/** A repeating request feeds the picture to each target ImageReader until the session closes. */
@Implements(CameraCaptureSessionImpl::class)
class StubCaptureSession : ShadowCameraCaptureSessionImpl() {
    private var feeder: Thread? = null

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        feeder?.interrupt()
        val feeds = request.targets.mapNotNull { StubImageReader.readers[it] }.map { it to StubImageReader.frame(it.real.width, it.real.height) }
        feeder = thread(isDaemon = true, name = "StubCamera") {
            try {
                while (true) {
                    feeds.forEach { (reader, frame) -> reader.offer(frame) }
                    Thread.sleep(40)
                }
            } catch (_: InterruptedException) {
            }
        }
        return super.setRepeatingRequest(request, callback, handler)
    }

    @Implementation
    override fun close() {
        feeder?.interrupt()
        super.close()
    }
}

/** An ImageReader whose surface the stand-in camera finds, and whose images are the fed frames. */
@Implements(ImageReader::class)
class StubImageReader {
    @RealObject private lateinit var reader: ImageReader
    private val surface = Surface()
    private val pending = AtomicReference<ByteArray?>()
    @Volatile private var listener: Pair<ImageReader.OnImageAvailableListener, Handler>? = null

    /** The app's reader; a shadow member named like a real one would stand in for it. */
    val real: ImageReader get() = reader

    @Implementation
    fun getSurface(): Surface = surface.also { readers[it] = this }

    @Implementation
    fun setOnImageAvailableListener(l: ImageReader.OnImageAvailableListener?, handler: Handler?) {
        listener = l?.let { it to (handler ?: Handler(Looper.myLooper()!!)) }
    }

    @Implementation
    fun acquireLatestImage(): Image? = pending.getAndSet(null)?.let { StubImage(it, reader.width, reader.height) }

    @Implementation
    fun close() {
        readers.remove(surface)
        listener = null
    }

    /** Holds the newest frame; the listener is posted once per frame that is not yet taken. */
    fun offer(frame: ByteArray) {
        val (l, handler) = listener ?: return
        if (pending.getAndSet(frame) == null) handler.post { l.onImageAvailable(reader) }
    }

    companion object {
        val readers = ConcurrentHashMap<Surface, StubImageReader>()

        /** The picture, scaled to height x width and turned 90 degrees left, as NV21 bytes. */
        fun frame(width: Int, height: Int): ByteArray {
            val picture = ImageIO.read(File(System.getProperty("gpb.camera.picture", "stubs/camera/ktp.png")))
            val landscape = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            landscape.createGraphics().apply {
                translate(0, height)
                rotate(-Math.PI / 2)
                drawImage(picture, 0, 0, height, width, null)
                dispose()
            }
            val nv21 = ByteArray(width * height * 3 / 2)
            for (y in 0 until height) for (x in 0 until width) {
                val rgb = landscape.getRGB(x, y)
                val r = rgb shr 16 and 0xFF; val g = rgb shr 8 and 0xFF; val b = rgb and 0xFF
                nv21[y * width + x] = clamp(0.299 * r + 0.587 * g + 0.114 * b)
                if (y % 2 == 0 && x % 2 == 0) {
                    val uv = width * height + y / 2 * width + x
                    nv21[uv] = clamp(0.5 * r - 0.419 * g - 0.081 * b + 128)
                    nv21[uv + 1] = clamp(-0.169 * r - 0.331 * g + 0.5 * b + 128)
                }
            }
            return nv21
        }

        fun clamp(v: Double): Byte = v.toInt().coerceIn(0, 255).toByte()
    }
}

/** A YUV_420_888 image over NV21 bytes, laid out as a phone's camera gives it: V and U interleaved. */
class StubImage(private val nv21: ByteArray, private val w: Int, private val h: Int) : Image() {
    private val timestamp = System.nanoTime()

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = timestamp
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = arrayOf(plane(0, w * h, 1), plane(w * h + 1, w * h / 2 - 1, 2), plane(w * h, w * h / 2 - 1, 2))
    override fun close() {}

    private fun plane(offset: Int, length: Int, pixelStride: Int) = object : Plane() {
        override fun getRowStride() = w
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(nv21, offset, length).slice()
    }
}

/** YuvImage.compressToJpeg: NV21 to RGB, written as a JPEG of the given quality. */
@Implements(YuvImage::class)
class StubYuvImage {
    companion object {
        @JvmStatic
        @Implementation
        fun nativeCompressToJpeg(
            yuv: ByteArray, format: Int, width: Int, height: Int, offsets: IntArray, strides: IntArray,
            quality: Int, stream: OutputStream, storage: ByteArray,
        ): Boolean {
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until height) for (x in 0 until width) {
                val luma = yuv[offsets[0] + y * strides[0] + x].toInt() and 0xFF
                val uv = offsets[1] + y / 2 * strides[1] + x / 2 * 2
                val v = (yuv[uv].toInt() and 0xFF) - 128
                val u = (yuv[uv + 1].toInt() and 0xFF) - 128
                val r = StubImageReader.clamp(luma + 1.402 * v).toInt() and 0xFF
                val g = StubImageReader.clamp(luma - 0.344 * u - 0.714 * v).toInt() and 0xFF
                val b = StubImageReader.clamp(luma + 1.772 * u).toInt() and 0xFF
                image.setRGB(x, y, r shl 16 or (g shl 8) or b)
            }
            val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
            val param = writer.defaultWriteParam.apply {
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                compressionQuality = quality / 100f
            }
            ImageIO.createImageOutputStream(stream).use {
                writer.output = it
                writer.write(null, IIOImage(image, null, null), param)
            }
            writer.dispose()
            return true
        }
    }
}
