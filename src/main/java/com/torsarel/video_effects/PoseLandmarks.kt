package com.torsarel.video_effects

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult

/**
 * Asynchronous MediaPipe PoseLandmarker that turns camera frames into cached
 * pose landmarks, then **predicts** them to the requested display time.
 *
 *  1. A One-Euro filter smooths raw XY per detection.
 *  2. A constant-velocity Kalman filter estimates velocity, and [predicted]
 *     advances the latest pose along that velocity to the given timestamp,
 *     clamped to a small offset around the measurement.
 *  3. Missing poses coast on the last good snapshot with decaying confidence;
 *     stale data is cleared after [MAX_COAST] consecutive misses.
 *
 * Each snapshot is stamped with the rotationDegrees it was detected under.
 * Init failure latches tracking off; it never throws into the caller.
 */
class PoseLandmarks(private val context: Context) {

    class PoseSnapshot(
        val xy: FloatArray,   // 33*2, interleaved x,y normalized [0,1]
        val vis: FloatArray,  // 33 visibility [0,1]
        val count: Int,       // number of valid landmarks (xy.size/2)
        val rotationDegrees: Int,
        val detectTsMs: Long = 0,   // frame timestamp of this detection (MediaPipe LIVE_STREAM param)
        val velocity: FloatArray? = null,  // Kalman velocity, normalized units/second
        val intervalMs: Float = 33f,        // smoothed inter-detection interval (last observed)
        val confidence: Float = 1f,  // 1.0 for a fresh detection, decays on coasts
    )

    private var landmarker: PoseLandmarker? = null

    /**
     * Asset path of the pose model, set by the owner before tracking starts;
     * null ⇒ no model ⇒ tracking stays disabled.
     */
    @Volatile var modelAssetPath: String? = null

    // Written by the MediaPipe listener threads and read by snapshot()/predicted()
    // callers on other threads, hence @Volatile.
    @Volatile private var latest: PoseSnapshot? = null

    /** Last good snapshot kept for temporal dropout coasting. */
    private var lastGood: PoseSnapshot? = null

    /** Consecutive misses counter so poses fade out after MAX_COAST misses. */
    private var missCount: Int = 0

    @Volatile private var closed = false
    @Volatile private var failed = false
    private var loggedInitError = false

    /** Set when detect() issues a detectAsync; cleared when the result or error
     *  listener fires, so the owner can skip an inference while one is running. */
    @Volatile var isBusy = false
        private set
    @Volatile private var lastRotation = 0

    // Inter-detection interval observed at detect() call time (EMA), used as the
    // prediction horizon. Gaps outside 1..500 ms are ignored.
    @Volatile private var lastTs = 0L
    @Volatile private var avgIntervalMs = 33f

    // One-Euro reduces per-detection jitter on the published XY; Kalman supplies
    // the velocity used for display prediction.
    private val smoother = OneEuroFilter(LANDMARK_COUNT * 2)
    private val kalman = KalmanCV(
        LANDMARK_COUNT * 2,
        MEAS_VAR,
        ACCEL_VAR,
        GATE_SIGMA,
    )
    /**
     * The same buffer backs every snapshot returned by predicted(), so each call overwrites the xy
     * of the previous one.
     */
    private val predXy = FloatArray(LANDMARK_COUNT * 2)

    /** Latest cached detection as-is, without prediction. */
    fun snapshot(): PoseSnapshot? = latest

    /**
     * Kalman position extrapolated to [nowMs]. Each coordinate is clamped to a
     * fraction of the horizontal distance between landmarks 11 and 12 around the
     * measurement, so a transient velocity spike cannot eject the pose.
     */
    fun predicted(nowMs: Long): PoseSnapshot? {
        val s = latest ?: return null
        val vel = s.velocity ?: return s  // no velocity: serve the raw measurement
        // Horizon capped at two detection intervals, widened while coasting.
        val maxHorizon = (s.intervalMs * 2f / 1000f).coerceIn(0.020f, 0.180f) *
            if (s.confidence < 1f) COAST_DT_SCALE else 1f
        val rawDt = (nowMs - s.detectTsMs) / 1000f
        // If nowMs is at or before the detection time, the pose is advanced by one interval
        // instead of going backwards or standing still.
        val dt = if (rawDt <= 0f) (s.intervalMs / 1000f).coerceAtMost(maxHorizon)
            else rawDt.coerceAtMost(maxHorizon)
        val xy = s.xy
        val n = xy.size
        // xy[22] and xy[24] are the x coordinates of landmarks 11 and 12. If they are within
        // 0.0001 of each other, the span falls back to 0.2, so the clamp window never collapses to
        // zero.
        val shoulderSpan = kotlin.math.abs(xy[22] - xy[24]).let { if (it > 0.0001f) it else 0.2f }
        // Example: a span of 0.2 with MAX_OFF_FRAC 0.25 lets each coordinate move at most 0.05
        // from the measurement.
        val maxOffset = MAX_OFF_FRAC * shoulderSpan
        for (i in 0 until n) {
            val origin = xy[i]
            val next = origin + vel[i] * dt
            val lo = origin - maxOffset
            val hi = origin + maxOffset
            // The clamp is applied per coordinate around the measured value, not around the
            // previous prediction.
            predXy[i] = next.coerceIn(lo, hi)
        }
        return PoseSnapshot(
            predXy, s.vis, s.count, s.rotationDegrees, s.detectTsMs, vel,
            s.intervalMs, s.confidence,
        )
    }

    /**
     * Run detection asynchronously on a frame. [timestampMs] must be monotonically
     * increasing (MediaPipe LIVE_STREAM requirement) and [rotationDegrees] describes
     * how [bitmap] must be rotated upright.
     */
    fun detect(bitmap: Bitmap, timestampMs: Long, rotationDegrees: Int) {
        if (closed) return
        val lm = ensure() ?: return
        // Only one detectAsync is allowed in flight. This check comes after ensure() so the
        // landmarker still gets created while a result is pending.
        if (isBusy) return
        isBusy = true
        // onResult stamps this rotation onto the result's snapshot. This is consistent only
        // because a single detection is ever in flight.
        lastRotation = rotationDegrees
        // EMA of the inter-detect gap sampled here, ignoring outliers.
        val gap = timestampMs - lastTs
        // lastTs is 0 only before the first call. Zero, negative and over-500 ms gaps leave the
        // average unchanged.
        if (lastTs != 0L && gap in 1..500) {
            // Example: average 33 and gap 43 gives 33*0.8 + 43*0.2 = 35.
            avgIntervalMs = avgIntervalMs * 0.8f + gap * 0.2f
        }
        lastTs = timestampMs
        try {
            val mp = BitmapImageBuilder(bitmap).build()
            val opts = ImageProcessingOptions.builder().setRotationDegrees(rotationDegrees).build()
            lm.detectAsync(mp, opts, timestampMs)
        } catch (t: Throwable) {
            // No listener will fire for a call that threw, so the guard is released here.
            isBusy = false
            Log.w(TAG, "PoseLandmarks.detect failed", t)
        }
    }

    private fun ensure(): PoseLandmarker? {
        landmarker?.let { return it }
        if (closed || failed) return null
        // No model ⇒ tracking off.
        val asset = modelAssetPath ?: return null
        return try {
            // Explicit CPU delegate.
            val baseOptions = BaseOptions.builder()
                .setModelAssetPath(asset)
                .setDelegate(Delegate.CPU)
                .build()
            val options = PoseLandmarker.PoseLandmarkerOptions.builder()
                .setBaseOptions(baseOptions)
                .setRunningMode(RunningMode.LIVE_STREAM)
                .setNumPoses(1)
                .setMinPoseDetectionConfidence(MIN_POSE_DETECTION_CONFIDENCE)
                .setMinPosePresenceConfidence(MIN_POSE_PRESENCE_CONFIDENCE)
                .setMinTrackingConfidence(MIN_TRACKING_CONFIDENCE)
                .setOutputSegmentationMasks(false)
                .setResultListener { result, _ -> onResult(result) }
                .setErrorListener { t ->
                    // Free the in-flight guard so detection can resume instead of stalling.
                    try {
                        // Errors count as misses, so the pose coasts instead of freezing on the
                        // last result.
                        if (!closed) onMiss()
                    } finally {
                        // The guard is cleared even if onMiss throws.
                        isBusy = false
                    }
                    Log.w(TAG, "PoseLandmarker error", t)
                }
                .build()
            PoseLandmarker.createFromOptions(context, options).also {
                landmarker = it
                Log.i(TAG, "PoseLandmarker created (CPU, LIVE_STREAM) model=$asset")
            }
        } catch (t: Throwable) {   // Throwable: init failure must never propagate to the caller
            // This latch stops ensure() from retrying creation on every frame.
            failed = true
            if (!loggedInitError) {
                loggedInitError = true
                Log.e(TAG, "PoseLandmarker init failed → pose tracking disabled. Other effects unaffected.", t)
            }
            null
        }
    }

    @Synchronized
    private fun onResult(result: PoseLandmarkerResult) {
        try {
            if (closed) return
            val tsMs = result.timestampMs()   // frame timestamp
            val poses = result.landmarks()
            val pose = poses.firstOrNull()
            // A result with no pose, or with fewer than 33 landmarks, is treated as a miss.
            if (pose == null || pose.size < LANDMARK_COUNT) {
                onMiss()
                return
            }
            val xy = FloatArray(LANDMARK_COUNT * 2)
            val vis = FloatArray(LANDMARK_COUNT)
            for (i in 0 until LANDMARK_COUNT) {
                val lm = pose[i]
                xy[2 * i] = lm.x()
                xy[2 * i + 1] = lm.y()
                // A landmark without a visibility value counts as invisible.
                vis[i] = lm.visibility().orElse(0f)
            }
            val t = tsMs / 1000.0
            // Kalman is called before the smoother. Both are given the same array and the same
            // time in seconds.
            kalman.filter(xy, t)
            smoother.filter(xy, t)
            // Published velocity lets predicted() extrapolate this state to display time.
            val vel = FloatArray(LANDMARK_COUNT * 2).also { kalman.copyVelocity(it) }
            val snapshot = PoseSnapshot(xy, vis, LANDMARK_COUNT, lastRotation, tsMs, vel, avgIntervalMs)
            latest = snapshot
            lastGood = snapshot
            missCount = 0
        } finally {
            // The guard is released on every path, including the early return after close.
            isBusy = false
        }
    }

    /**
     * A detection that found no valid pose: keep coasting the last good snapshot
     * for up to [MAX_COAST] consecutive misses so brief MediaPipe dropouts don't
     * blink the pose layer; after that give up and clear [latest].
     */
    @Synchronized
    private fun onMiss() {
        val last = lastGood
        if (last == null) {
            // Nothing to coast: clear.
            latest = null
            return
        }
        // With MAX_COAST 6, misses 1..5 publish confidence 5/6 down to 1/6. The sixth miss clears
        // everything.
        val m = missCount + 1
        missCount = m
        if (m >= MAX_COAST) {
            latest = null
            lastGood = null
            // The filters are reset so the next detection does not blend with a pose that is six
            // misses old.
            smoother.reset()
            kalman.reset()
            return
        }
        // Hold the last snapshot, fading confidence linearly toward 0.
        latest = PoseSnapshot(
            xy = last.xy,
            vis = last.vis,
            count = last.count,
            rotationDegrees = last.rotationDegrees,
            detectTsMs = last.detectTsMs,
            velocity = last.velocity,
            intervalMs = last.intervalMs,
            confidence = 1f - m.toFloat() / MAX_COAST,
        )
    }

    fun close() {
        // Under the lock the listeners hold: a callback already running finishes first, and
        // callbacks that arrive later see closed and return without republishing a pose.
        synchronized(this) {
            closed = true
            latest = null
            lastGood = null
            missCount = 0
            smoother.reset(); kalman.reset()
        }
        // Exceptions from closing the landmarker are swallowed.
        try { landmarker?.close() } catch (_: Throwable) {}
        landmarker = null
    }

    companion object {
        private const val TAG = "UtdVideoFx"
        private const val LANDMARK_COUNT = 33
        private const val MIN_POSE_DETECTION_CONFIDENCE = 0.5f
        private const val MIN_POSE_PRESENCE_CONFIDENCE = 0.5f
        private const val MIN_TRACKING_CONFIDENCE = 0.5f
        /** Kalman measurement gate, in standard deviations. */
        private const val GATE_SIGMA = 5.0f
        // MEAS_VAR is in normalized-pose² units; ACCEL_VAR in normalized-pose/s².
        private const val ACCEL_VAR = 4f
        private const val MEAS_VAR = 1e-6f
        private const val MAX_OFF_FRAC = 0.25f
        // Hold the last snapshot for up to MAX_COAST consecutive missed detections,
        // decaying confidence linearly to 0, instead of clearing on the first miss.
        private const val MAX_COAST = 6
        // Prediction horizon multiplier while coasting.
        private const val COAST_DT_SCALE = 3f
    }
}
