// Stand-in for MediaPipe's PoseLandmarker: MediaPipe tasks-vision is not served here. It finds no
// real body: it places the 33 landmarks of an upright body template in the bounding box of the
// frame's person pixels, on one worker thread, and reports no pose when there are none.
package com.google.mediapipe.tasks.vision.poselandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.ErrorListener
import com.google.mediapipe.tasks.core.ResultListener
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.core.StandInFrame

class PoseLandmarker private constructor(private val options: PoseLandmarkerOptions) {

    private val worker = StandInFrame.worker("PoseLandmarker")

    /** Queues the frame; its result goes to the result listener, stamped with [timestampMs]. */
    @Suppress("UNUSED_PARAMETER")  // rotation is accepted and not applied
    fun detectAsync(image: MPImage, imageProcessingOptions: ImageProcessingOptions, timestampMs: Long) =
        StandInFrame.submit(worker, image, options.resultListener, options.errorListener) { frame ->
            PoseLandmarkerResult(timestampMs, listOfNotNull(frame.personBox()?.let { place(it, frame) }))
        }

    fun close() {
        worker.shutdownNow()
    }

    /** Only the base options and the listeners matter to the stand-in; the rest is accepted. */
    class PoseLandmarkerOptions private constructor(
        internal val baseOptions: BaseOptions,
        internal val resultListener: ResultListener<PoseLandmarkerResult>?,
        internal val errorListener: ErrorListener?,
    ) {
        class Builder {
            private var base = BaseOptions.builder().build()
            private var result: ResultListener<PoseLandmarkerResult>? = null
            private var error: ErrorListener? = null
            fun setBaseOptions(options: BaseOptions) = apply { base = options }
            fun setRunningMode(mode: RunningMode) = this
            fun setNumPoses(n: Int) = this
            fun setMinPoseDetectionConfidence(c: Float) = this
            fun setMinPosePresenceConfidence(c: Float) = this
            fun setMinTrackingConfidence(c: Float) = this
            fun setOutputSegmentationMasks(on: Boolean) = this
            fun setResultListener(l: ResultListener<PoseLandmarkerResult>) = apply { result = l }
            fun setErrorListener(l: ErrorListener) = apply { error = l }
            fun build() = PoseLandmarkerOptions(base, result, error)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    companion object {
        /** Throws when the model asset path is empty, as for a model that can't be opened. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun createFromOptions(context: Context, options: PoseLandmarkerOptions): PoseLandmarker {
            StandInFrame.openModel(options.baseOptions)
            return PoseLandmarker(options)
        }

        // Upright body facing the camera, x,y in units of the person box, in MediaPipe pose order:
        // nose, eyes (left inner, left, left outer, right inner, right, right outer), ears, mouth,
        // shoulders 11/12, elbows, wrists, pinkies, index fingers, thumbs, hips 23/24, knees,
        // ankles, heels, foot tips. The body's left is on the image's right.
        private val TEMPLATE = floatArrayOf(
            0.50f, 0.06f,
            0.52f, 0.045f, 0.535f, 0.045f, 0.55f, 0.045f,
            0.48f, 0.045f, 0.465f, 0.045f, 0.45f, 0.045f,
            0.58f, 0.055f, 0.42f, 0.055f,
            0.525f, 0.08f, 0.475f, 0.08f,
            0.70f, 0.18f, 0.30f, 0.18f,
            0.82f, 0.33f, 0.18f, 0.33f,
            0.90f, 0.47f, 0.10f, 0.47f,
            0.93f, 0.51f, 0.07f, 0.51f,
            0.92f, 0.52f, 0.08f, 0.52f,
            0.89f, 0.50f, 0.11f, 0.50f,
            0.62f, 0.50f, 0.38f, 0.50f,
            0.62f, 0.72f, 0.38f, 0.72f,
            0.62f, 0.93f, 0.38f, 0.93f,
            0.61f, 0.96f, 0.39f, 0.96f,
            0.66f, 1.00f, 0.34f, 1.00f,
        )

        /** The template stretched over the box (left, top, right, bottom), normalised to the frame. */
        private fun place(box: IntArray, frame: StandInFrame): List<NormalizedLandmark> {
            val bw = (box[2] - box[0] + 1).toFloat()
            val bh = (box[3] - box[1] + 1).toFloat()
            return List(TEMPLATE.size / 2) { i ->
                NormalizedLandmark(
                    (box[0] + TEMPLATE[2 * i] * bw) / frame.width,
                    (box[1] + TEMPLATE[2 * i + 1] * bh) / frame.height,
                    1f,
                )
            }
        }
    }
}
