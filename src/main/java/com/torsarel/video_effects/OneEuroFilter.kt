package com.torsarel.video_effects

import kotlin.math.PI
import kotlin.math.abs

/**
 * One-Euro filter over [n] values smoothed in place: a low-pass filter whose
 * cut-off rises with the value's speed, so a still value loses its jitter while
 * a moving one keeps up with little lag. Each value has its own state.
 *
 * The first call after construction or [reset] passes the values through and
 * starts the state; a call whose time does not advance leaves them as they are.
 */
class OneEuroFilter(private val n: Int) {

    private val prevX = FloatArray(n)
    private val prevDx = FloatArray(n)
    private var prevT = 0.0
    private var started = false

    /** Smooths the first [n] values of [xy] in place; [t] in seconds. */
    fun filter(xy: FloatArray, t: Double) {
        if (!started) {
            for (i in 0 until n) { prevX[i] = xy[i]; prevDx[i] = 0f }
            prevT = t
            started = true
            return
        }
        val dt = t - prevT
        if (dt <= 0.0) return
        prevT = t
        val aD = alpha(D_CUTOFF, dt)
        for (i in 0 until n) {
            // Speed, itself low-passed, then a cut-off that grows with it.
            val dx = ((xy[i] - prevX[i]) / dt).toFloat()
            val dHat = prevDx[i] + aD * (dx - prevDx[i])
            val a = alpha(MIN_CUTOFF + BETA * abs(dHat), dt)
            val x = prevX[i] + a * (xy[i] - prevX[i])
            prevX[i] = x
            prevDx[i] = dHat
            xy[i] = x
        }
    }

    /** Forgets the state: the next call passes through. */
    fun reset() {
        started = false
    }

    private fun alpha(cutoffHz: Float, dt: Double): Float {
        val tau = 1.0 / (2.0 * PI * cutoffHz)
        return (1.0 / (1.0 + tau / dt)).toFloat()
    }

    companion object {
        // Cut-off at rest, Hz: a still landmark keeps under ~1.5 Hz of its jitter.
        private const val MIN_CUTOFF = 1.5f
        // Cut-off gain per unit of speed (normalised units per second): crossing the frame in
        // a second raises the cut-off by 10 Hz, so fast motion is followed closely.
        private const val BETA = 10f
        // Cut-off of the speed estimate itself, Hz.
        private const val D_CUTOFF = 1f
    }
}
