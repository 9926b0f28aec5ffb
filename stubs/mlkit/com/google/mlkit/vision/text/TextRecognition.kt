/*
 * Stand-in for ML Kit text recognition (closed outside code whose native library cannot load on
 * the JVM), with only the members the app calls. It hands the bitmap to Debian's tesseract
 * (eng+ind) and answers with a real play-services Task, whose listeners run on the main thread as
 * on a phone; a failed OCR fails the Task.
 */
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class Text(val text: String)

class TextRecognizer internal constructor() {
    private val executor = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<Text> = Tasks.call(executor) {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val proc = ProcessBuilder("tesseract", png.path, "stdout", "-l", "eng+ind")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            val out = proc.inputStream.bufferedReader().readText()
            if (proc.waitFor() != 0) throw IOException("tesseract exited with ${proc.exitValue()}")
            Text(out)
        } finally {
            png.delete()
        }
    }
}
