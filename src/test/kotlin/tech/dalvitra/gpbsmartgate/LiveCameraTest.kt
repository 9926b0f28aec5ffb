/*
 * Drives the live camera through MainActivity's AndroidBridge, with Page recording each script the
 * app evaluates. The shadowed camera feeds frames from the picture named by gpb.camera.picture,
 * which defaults to a card image. The tests check the camera states and the JPEG preview, the OCR
 * result and its lock until reset, and a forced capture. They also cover the identity type hint,
 * permission denial, a missing camera, and that frames stop.
 */
package tech.dalvitra.gpbsmartgate

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The live camera and KTP/SIM OCR through the bridge, fed by the camera stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveCameraTest {
    /**
     * This holds only the pages made by grantedPage, so tearDown can pause them.
     */
    private val pages = mutableListOf<Page>()
    /**
     * The grant comes before any startLiveCamera call, so the bridge finds the permission held and
     * opens the camera without asking.
     */
    private fun grantedPage() = Page().also { pages += it; shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA) }

    /** Pausing stops each camera, so that none keeps converting frames while later tests run. */
    @After
    fun tearDown() {
        // Pausing each activity stops its frame feed, which would otherwise keep posting scripts
        // into later tests.
        pages.forEach { it.controller.pause() }
        // Clearing the property makes later tests read the default card picture again.
        System.clearProperty("gpb.camera.picture")
    }

    @Test
    fun startSendsStatesAndJpegPreview() {
        val page = grantedPage()
        page.bridge.startLiveCamera()
        // This waits up to 30 s for the first preview frame; by then both states below have been
        // sent, in order.
        val dataUrl = page.first("onNativeCameraFrame")[0] as String
        assertEquals(listOf("Membuka kamera...", "Aktif (ML Kit siap)"), page.calls("onNativeCameraState").map { it[0] })
        val jpeg = Base64.decode(dataUrl.removePrefix("data:image/jpeg;base64,"), Base64.DEFAULT)
        val image = ImageIO.read(jpeg.inputStream())
        // The preview arrives as a 720 by 1280 portrait image.
        assertEquals(listOf(720, 1280), listOf(image.width, image.height))
    }

    @Test
    fun cardReachesOcrResultAndLocksUntilReset() {
        val page = grantedPage()
        page.bridge.startLiveCamera()
        val result = page.firstJson("onNativeOcrResult")
        assertEquals("3201011508900001", result.getString("ktp_no"))
        assertEquals("BUDI SANTOSO", result.getString("name"))
        assertTrue(result.getBoolean("valid"))
        // Another 2.5 s of frames must not bring a second result, so auto OCR stays locked after
        // the first one.
        page.run(2500)
        assertEquals(1, page.calls("onNativeOcrResult").size)
        page.bridge.resetAutoOcr()
        // After resetAutoOcr the same card gives a second result; run returns true once it arrives
        // within 30 s.
        assertTrue(page.run { page.calls("onNativeOcrResult").size == 2 })
    }

    @Test
    fun captureOnBlankPictureDeliversInvalidResult() {
        val blank = File.createTempFile("blank", ".png").apply { deleteOnExit() }
        // A plain white 72 by 128 picture holds no text for OCR to find.
        ImageIO.write(BufferedImage(72, 128, BufferedImage.TYPE_INT_RGB).apply { createGraphics().apply { paint = java.awt.Color.WHITE; fillRect(0, 0, 72, 128) } }, "png", blank)
        // This is set before the page starts, so every frame comes from the blank picture.
        System.setProperty("gpb.camera.picture", blank.path)
        val page = grantedPage()
        page.bridge.startLiveCamera()
        page.run(2500)
        // The blank frames bring no automatic result.
        assertTrue(page.calls("onNativeOcrResult").isEmpty())
        page.bridge.captureOcrFrame()
        // A forced capture still delivers a result, marked invalid.
        assertFalse(page.firstJson("onNativeOcrResult").getBoolean("valid"))
    }

    @Test
    fun identityTypeReachesParser() {
        val page = grantedPage()
        // The type is set before the camera starts, and the result's identity_type must carry it.
        page.bridge.setIdentityType("SIM")
        page.bridge.startLiveCamera()
        assertEquals("SIM", page.firstJson("onNativeOcrResult").getString("identity_type"))
    }

    @Test
    fun withoutPermissionAsksAndDenialShowsToast() {
        // A page built without the grant, so startLiveCamera has to request CAMERA.
        val page = Page()
        page.bridge.startLiveCamera()
        page.run(200)
        val request = shadowOf(page.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The denial is delivered as the system would, with the request's own code.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        page.run(200)
        assertEquals("Izin kamera diperlukan untuk scan KTP/SIM", ShadowToast.getTextOfLatestToast())
        // No camera state is sent after the denial.
        assertTrue(page.calls("onNativeCameraState").isEmpty())
    }

    @Test
    fun noCameraSendsError() {
        val page = grantedPage()
        // Camera "0" is the only one the shadow CameraManager adds, so removing it leaves none.
        shadowOf(page.activity.getSystemService(CameraManager::class.java)).removeCamera("0")
        page.bridge.startLiveCamera()
        assertEquals("Kamera tidak ditemukan", page.first("onNativeCameraError")[0])
    }

    @Test
    fun stopLiveCameraStopsFrames() {
        val page = grantedPage()
        page.bridge.startLiveCamera()
        // Waiting for a frame ensures the camera is running before it is stopped.
        page.first("onNativeCameraFrame")
        page.bridge.stopLiveCamera()
        // framesLater first lets any frame still in conversion land, then expects none in the
        // following second.
        assertEquals(0, page.framesLater())
    }
}
