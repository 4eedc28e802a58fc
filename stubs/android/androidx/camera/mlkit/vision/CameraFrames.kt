/*
 * Stand-in for the camera and the text recogniser's model, which Robolectric lacks (a device and
 * native code): a frame handed here reaches the analyzer made last, with the given text as what
 * the text recogniser read in it, as if the camera had shot it and the model had read it.
 */
package androidx.camera.mlkit.vision

import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognizer

object CameraFrames {
    @Volatile internal var analyzer: MlKitAnalyzer? = null

    fun hand(text: Text) {
        val to = analyzer ?: return
        to.deliver(System.currentTimeMillis(), to.detectors.filterIsInstance<TextRecognizer>().associateWith { text }, emptyMap())
    }
}
