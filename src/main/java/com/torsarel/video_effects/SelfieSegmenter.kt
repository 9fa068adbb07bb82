/*
 * Wraps a MediaPipe image segmenter that runs asynchronously to produce a person/background
 * category mask and a smoothed person-confidence map for each submitted frame. Callers pick a
 * model with setModel and then call detect per frame. detect creates the segmenter lazily through
 * ensure and submits the frame. onResult runs on a callback thread: it converts the category mask,
 * gets soft confidence from extractPersonConfidence, smooths it over time and publishes a
 * MaskSnapshot that snapshot() returns. The inFlight flag allows only one pending frame, and close
 * ends all further work.
 */
package com.torsarel.video_effects

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.ByteBufferExtractor
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenterResult
import java.nio.ByteOrder

/**
 * Selfie segmentation (person vs. background).
 *
 * Runs [ImageSegmenter] in LIVE_STREAM mode on the CPU delegate: inference is
 * dispatched with [ImageSegmenter.segmentAsync] and delivered to a listener on a
 * MediaPipe callback thread, where the category and confidence masks are unpacked
 * and stored as the [latest] snapshot. If creation fails the blur effect is
 * skipped; other effects are unaffected.
 *
 * The model asset and whether it is multi-class are chosen by the caller via
 * [setModel].
 */
class SelfieSegmenter(private val context: Context) {

    companion object {
        private const val TAG = "UtdVideoFx"
        /**
         * When the new confidence is above the stored value the 0.7 weight applies, otherwise
         * 0.35, so the map grows toward person faster than it fades. For example, stored 0.2 and
         * new 1.0 gives 0.2*0.3 + 1.0*0.7 = 0.76, while stored 0.8 and new 0.0 gives 0.8*0.65 =
         * 0.52.
         */
        private const val MASK_EMA_ATTACK_SEG = 0.7f
        private const val MASK_EMA_RELEASE_SEG = 0.35f

        /**
         * These are process-wide switches, read on every detect and result. With SEG_ROTATE off
         * the segmenter always runs unrotated, and with MASK_EMA_SEG off emaBuf simply copies the
         * newest confidence.
         */
        @Volatile var SEG_ROTATE = true
        @Volatile var MASK_EMA_SEG = true

        /** Maps a normalized mask coordinate to the upright u for the given rotation. */
        fun uprightU(xn: Float, yn: Float, rot: Int): Float = when (rot) {
            // At 90 degrees the mask's y axis runs against upright u, so yn = 0.1 gives u = 0.9.
            // At 270 u is yn unchanged, and at 180 x is mirrored.
            90 -> 1f - yn
            180 -> 1f - xn
            270 -> yn
            else -> xn
        }

        /** Maps a normalized mask coordinate to the upright v for the given rotation. */
        fun uprightV(xn: Float, yn: Float, rot: Int): Float = when (rot) {
            // Paired with uprightU, the point (xn 0.25, yn 0.1) at 90 degrees maps to upright
            // (0.9, 0.25).
            90 -> xn
            180 -> 1f - yn
            270 -> 1f - xn
            else -> yn
        }
    }

    /**
     * Category mask, width x height bytes. For single-class models 1 = person and
     * 0 = background; for multi-class models the raw class index.
     */
    class MaskSnapshot(
        val mask: ByteArray,
        val width: Int,
        val height: Int,
        // Rotation the segmenter was run with for this mask.
        val rotationDegrees: Int = 0,
        // Person confidence 0..255, EMA-smoothed over time (255 = person).
        val person: ByteArray = ByteArray(0)
    )

    /**
     * Read only when ensure creates the segmenter, which is then cached, so a later setModel does
     * not change a segmenter that already exists.
     */
    private class ModelSpec(val path: String, val multiclass: Boolean)

    /**
     * Written on the callback thread and read by snapshot() on other threads. Each snapshot holds
     * arrays freshly allocated for that result, so a reader never sees them change.
     */
    @Volatile private var latest: MaskSnapshot? = null
    private var segmenter: ImageSegmenter? = null
    @Volatile private var spec: ModelSpec? = null
    // Whether the live segmenter was created for a multi-class model.
    @Volatile private var activeMulticlass = false

    /**
     * Select the model used when the segmenter is created. Passing null clears it,
     * so no segmenter is created until a model is set.
     */
    fun setModel(path: String?, multiclass: Boolean) {
        // Affects only a segmenter not yet created.
        spec = if (path == null) null else ModelSpec(path, multiclass)
    }

    /**
     * Once creation throws, failed stays set and ensure never retries. loggedInitError keeps the
     * error to a single log entry.
     */
    @Volatile private var failed = false
    private var loggedInitError = false
    /**
     * Set by detect and cleared by onResult, by the error listener or by a throwing segmentAsync.
     * While it is set, new frames are dropped.
     */
    @Volatile private var inFlight = false
    /**
     * Never reset, so after close this instance accepts no frames and discards any late results.
     */
    @Volatile private var closed = false

    // The rotation most recently passed to segmentAsync, read by onResult to tag
    // the mask; applied only when SEG_ROTATE is set.
    @Volatile private var lastRotation = 0

    // Temporal EMA of the person confidence (0..1) at mask resolution. Damps
    // per-frame segmenter jitter. Reset on resolution or rotation change so the
    // map stays aligned with the mask.
    private var emaBuf = FloatArray(0)
    private var emaW = 0
    private var emaH = 0
    private var emaRot = 0
    // Reused scratch for the person confidence map.
    private var probBuf = FloatArray(0)
    // Polarity of the confidence map relative to the category mask, re-evaluated
    // whenever both person and background cover more than 1% of the mask.
    private var confInverted = false

    /** True while an async segmentation is in flight. */
    val isBusy: Boolean get() = inFlight

    /** Latest completed mask, or null until a segmentation has finished. */
    fun snapshot(): MaskSnapshot? = latest

    /**
     * Submit a frame for (async) segmentation. [timestampMs] identifies this input.
     * Returns immediately; the mask arrives later via [snapshot]. [rotationDegrees]
     * is applied only when it is 90 or 270 and SEG_ROTATE is set; otherwise the
     * segmenter runs un-rotated (0). Frames are dropped while one is in flight.
     */
    fun detect(bitmap: Bitmap, timestampMs: Long, rotationDegrees: Int = 0) {
        if (closed) return
        val seg = ensure() ?: return
        if (inFlight) return
        inFlight = true
        // For example, 180 or 0 both give segRot 0, and only 90 or 270 are passed through.
        val segRot = if (SEG_ROTATE && (rotationDegrees == 90 || rotationDegrees == 270)) rotationDegrees else 0
        // Stored before submitting so onResult tags the mask with the rotation of this frame. It
        // cannot change meanwhile because detect returns early while a frame is in flight.
        lastRotation = segRot
        try {
            if (segRot != 0) {
                val opts = ImageProcessingOptions.builder()
                    .setRotationDegrees(segRot).build()
                seg.segmentAsync(BitmapImageBuilder(bitmap).build(), opts, timestampMs)
            } else {
                seg.segmentAsync(BitmapImageBuilder(bitmap).build(), timestampMs)
            }
        } catch (t: Throwable) {
            // Without this reset a failed submission would leave inFlight set, and every later
            // frame would be dropped.
            inFlight = false
            Log.w(TAG, "SelfieSegmenter.detect failed", t)
        }
    }

    private fun ensure(): ImageSegmenter? {
        // Returning the cached instance first means later spec changes are ignored until close.
        segmenter?.let { return it }
        if (closed || failed) return null
        val s = spec ?: return null
        val path = s.path
        return try {
            val baseOptions = BaseOptions.builder()
                .setModelAssetPath(path)
                .setDelegate(Delegate.CPU)
                .build()
            // Both outputs are requested: the category mask gives hard labels, and the confidence
            // masks feed the soft person map.
            val options = ImageSegmenter.ImageSegmenterOptions.builder()
                .setBaseOptions(baseOptions)
                .setRunningMode(RunningMode.LIVE_STREAM)
                .setOutputCategoryMask(true)
                .setOutputConfidenceMasks(true)
                .setResultListener { result, _ -> onResult(result) }
                .setErrorListener { e -> inFlight = false; Log.w(TAG, "ImageSegmenter error", e) }
                .build()
            val created = ImageSegmenter.createFromOptions(context, options)
            segmenter = created
            // Taken from the spec actually used, so onResult reads masks according to the running
            // model.
            activeMulticlass = s.multiclass
            Log.i(TAG, "ImageSegmenter created (CPU, LIVE_STREAM) model=$path")
            created
        } catch (t: Throwable) {
            failed = true
            if (!loggedInitError) {
                loggedInitError = true
                Log.e(TAG, "ImageSegmenter init failed → background blur disabled (MediaPipe needs arm64-v8a, or API 28+ on 32-bit). Other effects unaffected.", t)
            }
            null
        }
    }

    // Runs on a MediaPipe callback thread: convert the category mask into the
    // stored snapshot, then release [inFlight] for the next submission.
    @Synchronized
    private fun onResult(result: ImageSegmenterResult) {
        try {
            if (closed) return
            // With no category mask, latest keeps its previous value, and the finally block still
            // releases inFlight.
            val cat = result.categoryMask().orElse(null) ?: return
            try {
                val bb = ByteBufferExtractor.extract(cat)
                val w = cat.width
                val h = cat.height
                val total = w * h
                val raw = ByteArray(total)
                // Rewind, then read at most min(total, remaining) bytes.
                bb.rewind(); bb.get(raw, 0, minOf(total, bb.remaining()))
                // Single-class models label the person as category 0; flip so that
                // 1 = person and 0 = background.
                if (!activeMulticlass) {
                    // Value 0 becomes 1 and any other value becomes 0.
                    for (i in 0 until total) raw[i] = if (raw[i].toInt() == 0) 1 else 0
                }
                // Soft person confidence; falls back to the binary category mask.
                val person = extractPersonConfidence(result, w, h, raw) ?: run {
                    // Both branches return probBuf itself, so person is only valid until the next
                    // result overwrites it.
                    if (probBuf.size != total) probBuf = FloatArray(total)
                    for (i in 0 until total) probBuf[i] = if (raw[i].toInt() != 0) 1f else 0f
                    probBuf
                }
                // EMA-smooth the confidence at mask resolution.
                if (emaW != w || emaH != h || emaRot != lastRotation) {
                    emaBuf = FloatArray(total); emaW = w; emaH = h; emaRot = lastRotation
                    for (i in 0 until total) emaBuf[i] = person[i]
                } else if (MASK_EMA_SEG) {
                    // a applies when the confidence rises and r when it falls (see the worked
                    // values at the constants).
                    val a = MASK_EMA_ATTACK_SEG; val r = MASK_EMA_RELEASE_SEG
                    for (i in 0 until total) {
                        val s = person[i]
                        val k = if (s > emaBuf[i]) a else r
                        emaBuf[i] = emaBuf[i] * (1f - k) + s * k
                    }
                } else {
                    for (i in 0 until total) emaBuf[i] = person[i]
                }
                val smooth = ByteArray(total)
                // Rounds to the nearest byte: 0.5 becomes 128 and 1.0 becomes 255.
                for (i in 0 until total) smooth[i] = (emaBuf[i] * 255f + 0.5f).toInt().coerceIn(0, 255).toByte()
                // The snapshot keeps the unsmoothed category mask, and only the person map is
                // smoothed.
                latest = MaskSnapshot(raw, w, h, lastRotation, smooth)
            } catch (t: Throwable) {
                Log.w(TAG, "mask extract failed", t)
            }
        } finally {
            // In finally so that early returns and extraction errors also free the slot for the
            // next detect.
            inFlight = false
        }
    }

    // Reads the first confidence mask into [probBuf] as person confidence (0..1),
    // orienting it so that it agrees with the category mask. Returns null when no
    // usable confidence mask is available.
    private fun extractPersonConfidence(result: ImageSegmenterResult, w: Int, h: Int, category: ByteArray): FloatArray? {
        try {
            val masks = result.confidenceMasks().orElse(null)
            // Only the first confidence mask is used. If it is absent or its size differs from the
            // category mask, the method falls through to null.
            val conf = if (masks != null && masks.isNotEmpty()) masks[0] else null
            if (conf != null && conf.width == w && conf.height == h) {
                val total = w * h
                val bb = ByteBufferExtractor.extract(conf)
                bb.rewind()
                // Reads the mask as floats in native byte order.
                val fb = bb.order(ByteOrder.nativeOrder()).asFloatBuffer()
                // With too few floats the caller falls back to the binary mask.
                if (fb.remaining() < total) return null
                if (probBuf.size != total) probBuf = FloatArray(total)
                fb.get(probBuf, 0, total)
                // Multi-class channel 0 is background: flip it into person confidence.
                if (activeMulticlass) {
                    for (i in 0 until total) probBuf[i] = 1f - probBuf[i]
                }
                // Compare mean confidence inside and outside the category-mask person.
                var personSum = 0.0
                var personCount = 0
                var bgCount = 0
                var bgSum = 0.0
                for (i in 0 until total) {
                    if (category[i].toInt() != 0) {
                        personSum += probBuf[i].toDouble()
                        personCount++
                    } else {
                        bgSum += probBuf[i].toDouble()
                        bgCount++
                    }
                }
                // The polarity check runs only when each side has more than 1% of the pixels. For
                // a 256x256 mask that means more than 655 each. Otherwise the previous
                // confInverted value is kept.
                if (personCount * 100 > total && bgCount * 100 > total) {
                    // Inverted when the mean confidence inside the category-mask person is lower
                    // than outside it. Flipping makes higher values mean person.
                    confInverted = personSum / personCount < bgSum / bgCount
                }
                if (confInverted) {
                    for (i in 0 until total) probBuf[i] = 1f - probBuf[i]
                }
                // Clamped so the EMA and the byte quantization stay within 0..1.
                for (i in 0 until total) probBuf[i] = probBuf[i].coerceIn(0f, 1f)
                return probBuf
            }
        } catch (t: Throwable) {
        }
        // Also reached when any step above throws.
        return null
    }

    fun close() {
        // Under the lock onResult holds: a result already being processed finishes first, and a
        // callback arriving after close discards its result.
        synchronized(this) {
            closed = true
            latest = null
            emaBuf = FloatArray(0)
            emaW = 0
            emaH = 0
            emaRot = 0
            probBuf = FloatArray(0)
        }
        try {
            // Exceptions from closing are ignored, and the reference is cleared regardless.
            segmenter?.close()
        } catch (t: Throwable) {
        }
        segmenter = null
    }
}
