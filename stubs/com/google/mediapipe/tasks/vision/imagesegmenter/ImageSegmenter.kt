// Stand-in for MediaPipe's ImageSegmenter: MediaPipe tasks-vision is not served here. It runs no
// model: the person pixels of the frame make the masks, on one worker thread. A single-class model
// labels person 0 and background 1 with a person confidence mask; a model whose asset name
// contains "multiclass" labels background 0 and person 1 with a background confidence mask.
package com.google.mediapipe.tasks.vision.imagesegmenter

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.ErrorListener
import com.google.mediapipe.tasks.core.ResultListener
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.core.StandInFrame
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ImageSegmenter private constructor(private val options: ImageSegmenterOptions) {

    private val worker = StandInFrame.worker("ImageSegmenter")
    private val multiclass = options.baseOptions.modelAssetPath.contains("multiclass")

    @Suppress("UNUSED_PARAMETER")
    fun segmentAsync(image: MPImage, timestampMs: Long) = submit(image)

    /** The rotation is accepted and not applied. */
    @Suppress("UNUSED_PARAMETER")
    fun segmentAsync(image: MPImage, imageProcessingOptions: ImageProcessingOptions, timestampMs: Long) =
        submit(image)

    fun close() {
        worker.shutdownNow()
    }

    private fun submit(image: MPImage) =
        StandInFrame.submit(worker, image, options.resultListener, options.errorListener, ::masks)

    private fun masks(frame: StandInFrame): ImageSegmenterResult {
        val n = frame.width * frame.height
        val cat = ByteBuffer.allocateDirect(n)
        val conf = ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder())
        for (i in 0 until n) {
            val person = frame.person[i]
            val category = if (person == multiclass) 1 else 0
            cat.put(i, category.toByte())
            // The confidence of category 0: person (single-class) or background (multi-class).
            conf.putFloat(4 * i, if (category == 0) 1f else 0f)
        }
        return ImageSegmenterResult(
            MPImage(frame.width, frame.height, buffer = cat),
            listOf(MPImage(frame.width, frame.height, buffer = conf)),
        )
    }

    /** Only the base options and the listeners matter to the stand-in; the rest is accepted. */
    class ImageSegmenterOptions private constructor(
        internal val baseOptions: BaseOptions,
        internal val resultListener: ResultListener<ImageSegmenterResult>?,
        internal val errorListener: ErrorListener?,
    ) {
        class Builder {
            private var base = BaseOptions.builder().build()
            private var result: ResultListener<ImageSegmenterResult>? = null
            private var error: ErrorListener? = null
            fun setBaseOptions(options: BaseOptions) = apply { base = options }
            fun setRunningMode(mode: RunningMode) = this
            fun setOutputCategoryMask(on: Boolean) = this
            fun setOutputConfidenceMasks(on: Boolean) = this
            fun setResultListener(l: ResultListener<ImageSegmenterResult>) = apply { result = l }
            fun setErrorListener(l: ErrorListener) = apply { error = l }
            fun build() = ImageSegmenterOptions(base, result, error)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    companion object {
        /** Throws when the model asset path is empty, as for a model that can't be opened. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun createFromOptions(context: Context, options: ImageSegmenterOptions): ImageSegmenter {
            StandInFrame.openModel(options.baseOptions)
            return ImageSegmenter(options)
        }
    }
}
