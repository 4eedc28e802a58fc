/*
 * Replacement for androidx.camera:camera-mlkit-vision's MlKitAnalyzer, which is served at no
 * version: it hands each camera frame to the ML Kit detectors, one after another, and their
 * results (or failures) to the consumer on the given executor. Only the members the app calls.
 */
package androidx.camera.mlkit.vision

import android.graphics.Matrix
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.core.util.Consumer
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.interfaces.Detector
import java.util.concurrent.Executor

class MlKitAnalyzer(
    internal val detectors: List<Detector<*>>,
    private val targetCoordinateSystem: Int,
    private val executor: Executor,
    private val consumer: Consumer<Result>,
) : ImageAnalysis.Analyzer {
    /** Camera sensor to the target coordinates, as the camera controller hands it over. */
    @Volatile private var sensorToTarget: Matrix? = null

    init {
        CameraFrames.analyzer = this
    }

    override fun getTargetCoordinateSystem(): Int = targetCoordinateSystem

    override fun updateTransform(matrix: Matrix?) {
        sensorToTarget = matrix?.let(::Matrix)
    }

    @ExperimentalGetImage
    override fun analyze(image: ImageProxy) {
        val rotation = image.imageInfo.rotationDegrees
        val values = HashMap<Detector<*>, Any?>()
        val failures = HashMap<Detector<*>, Throwable>()
        fun detect(i: Int) {
            if (i == detectors.size) {
                image.close()
                deliver(image.imageInfo.timestamp, values, failures)
                return
            }
            val detector = detectors[i]
            val media = image.image
            val matrix = sensorToTarget
            val task: Task<out Any?> = when {
                media == null -> detector.process(image.toBitmap(), rotation)
                targetCoordinateSystem == ImageAnalysis.COORDINATE_SYSTEM_ORIGINAL || matrix == null -> detector.process(media, rotation)
                else -> detector.process(media, rotation, matrix)
            }
            task.addOnCompleteListener(executor) { done ->
                if (done.isSuccessful) values[detector] = done.result else failures[detector] = done.exception ?: IllegalStateException()
                detect(i + 1)
            }
        }
        detect(0)
    }

    /** Hands one frame's detector results to the consumer on the analyzer's executor. */
    internal fun deliver(timestamp: Long, values: Map<Detector<*>, Any?>, failures: Map<Detector<*>, Throwable>) {
        executor.execute { consumer.accept(Result(values, timestamp, failures)) }
    }

    /** The detectors of one frame: what each found, or why it failed. */
    class Result(
        private val values: Map<Detector<*>, Any?>,
        val timestamp: Long,
        private val throwables: Map<Detector<*>, Throwable>,
    ) {
        @Suppress("UNCHECKED_CAST")
        fun <T> getValue(detector: Detector<T>): T? = values[detector] as T?

        fun getThrowable(detector: Detector<*>): Throwable? = throwables[detector]
    }
}
