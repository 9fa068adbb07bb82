// Stand-in for MediaPipe's vision models: MediaPipe tasks-vision is not served here. The shared
// part of the stand-in tasks: opening a "model", the worker thread, and the person pixels of a
// frame (those whose colour differs clearly from the frame's top-left pixel).
package com.google.mediapipe.tasks.vision.core

import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.ErrorListener
import com.google.mediapipe.tasks.core.ResultListener
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs

internal class StandInFrame private constructor(val width: Int, val height: Int, val person: BooleanArray) {

    /** Bounding box of the person pixels as (left, top, right, bottom), inclusive; null if none. */
    fun personBox(): IntArray? {
        var l = width; var t = height; var r = -1; var b = -1
        for (y in 0 until height) for (x in 0 until width) {
            if (!person[y * width + x]) continue
            if (x < l) l = x
            if (x > r) r = x
            if (y < t) t = y
            if (y > b) b = y
        }
        return if (r < 0) null else intArrayOf(l, t, r, b)
    }

    companion object {
        // Sum of the R, G and B differences from the top-left pixel above which a pixel is person.
        private const val CLEAR_DIFF = 60

        /** Reads the frame now, on the caller's thread, so that later changes to it do not count. */
        fun of(image: MPImage): StandInFrame {
            val bmp = image.bitmap ?: throw IllegalArgumentException("input image holds no bitmap")
            val w = image.width
            val h = image.height
            val px = IntArray(w * h)
            bmp.getPixels(px, 0, w, 0, 0, w, h)
            val ref = px[0]
            val person = BooleanArray(w * h) { i ->
                val c = px[i]
                val d = abs((c shr 16 and 0xFF) - (ref shr 16 and 0xFF)) +
                    abs((c shr 8 and 0xFF) - (ref shr 8 and 0xFF)) + abs((c and 0xFF) - (ref and 0xFF))
                d > CLEAR_DIFF
            }
            return StandInFrame(w, h, person)
        }

        /** Throws, as for a model that can't be opened, when the asset path is empty. */
        fun openModel(base: BaseOptions) {
            require(base.modelAssetPath.isNotEmpty()) { "Unable to open model asset: empty path" }
        }

        /** One daemon worker thread: results come out in submission order. */
        fun worker(name: String): ExecutorService =
            Executors.newSingleThreadExecutor { r -> Thread(r, name).apply { isDaemon = true } }

        /** Reads [image] now and computes its result on [worker], handing it or its error on. */
        fun <R> submit(
            worker: ExecutorService, image: MPImage, results: ResultListener<R>?, errors: ErrorListener?,
            compute: (StandInFrame) -> R,
        ) {
            val frame = of(image)
            worker.execute {
                val result = try {
                    compute(frame)
                } catch (e: RuntimeException) {
                    errors?.onError(e)
                    return@execute
                }
                results?.run(result, image)
            }
        }
    }
}
