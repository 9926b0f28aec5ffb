/*
 * Stand-in for ML Kit's InputImage (closed outside code): only fromBitmap, which the app calls.
 * It holds the bitmap, turned by the given rotation, for the TextRecognizer stand-in.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            if (rotationDegrees == 0) return InputImage(bitmap)
            val m = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
            return InputImage(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true))
        }
    }
}
