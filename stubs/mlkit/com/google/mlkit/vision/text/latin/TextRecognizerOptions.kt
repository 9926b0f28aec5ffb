/*
 * Stand-in for ML Kit's Latin-script recognizer options (closed outside code): only DEFAULT_OPTIONS.
 */
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
