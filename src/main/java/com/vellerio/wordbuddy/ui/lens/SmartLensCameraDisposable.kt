/*
 * Releases Smart Lens camera resources when the owning effect leaves composition. It cancels any
 * pending translation, detaches analysis and unbinds the camera, then shuts down the executor and
 * the recognizer.
 */
package com.vellerio.wordbuddy.ui.lens

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.text.TextRecognizer
import kotlinx.coroutines.Job
import java.util.concurrent.ExecutorService

/**
 * 负责资源清理的 DisposableEffectResult：取消翻译任务，解绑相机，关闭分析线程与识别器。
 */
internal class SmartLensCameraDisposable(
    private val cameraController: LifecycleCameraController,
    private val analysisExecutor: ExecutorService,
    private val recognizer: TextRecognizer,
    private val translateJob: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        // The ?. skips cancellation when no job has been stored.
        translateJob.value?.cancel()
        cameraController.clearImageAnalysisAnalyzer()
        cameraController.unbind()
        // Runs after the analyzer is cleared, so no further frames are handed to this executor.
        analysisExecutor.shutdown()
        recognizer.close()
    }
}
