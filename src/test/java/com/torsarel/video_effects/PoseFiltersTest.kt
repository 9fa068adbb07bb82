/*
 * Checks the smoothing filters on samples 33 ms apart. OneEuroFilter must damp a ±0.01 zigzag.
 * KalmanCV must recover the velocity of steady motion, zero the velocity of a coordinate that
 * jumps, and start fresh after reset. Each test builds new filters, so no state carries from one
 * test to the next.
 */
package com.torsarel.video_effects

import kotlin.math.abs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The filter rules pose tracking rests on, with PoseLandmarks' Kalman settings. */
class PoseFiltersTest {

    private val dt = 0.033
    private fun kalman() = KalmanCV(2, 1e-6f, 4f, 5f)
    // Steady motion: x at +0.6/s, y at -0.3/s.
    private fun at(k: Int) = floatArrayOf(0.2f + 0.6f * (k * dt).toFloat(), 0.7f - 0.3f * (k * dt).toFloat())
    /**
     * copyVelocity writes the velocity of each coordinate into the array it is given, so each read
     * uses a fresh two-float array.
     */
    private fun velocity(kf: KalmanCV) = FloatArray(2).also { kf.copyVelocity(it) }

    @Test fun oneEuroReducesJitter() {
        val f = OneEuroFilter(1)
        var worst = 0f
        for (k in 0 until 60) {
            val xy = floatArrayOf(0.5f + if (k % 2 == 0) 0.01f else -0.01f)
            f.filter(xy, k * dt)
            // The first 20 samples let the filter settle. After that, every output must stay
            // within 0.004 of 0.5, which is under half the raw ±0.01 swing.
            if (k >= 20) worst = maxOf(worst, abs(xy[0] - 0.5f))
        }
        assertTrue("jitter left: $worst", worst < 0.004f)
    }

    @Test fun kalmanVelocityFollowsSteadyMotionAndLeavesInputAlone() {
        val kf = kalman()
        for (k in 0 until 20) {
            val xy = at(k)
            kf.filter(xy, k * dt)
            // The zero tolerance means the Kalman filter must leave the caller's array untouched.
            // OneEuroFilter, by contrast, writes its output back into the array.
            assertArrayEquals(at(k), xy, 0f)
        }
        assertArrayEquals(floatArrayOf(0.6f, -0.3f), velocity(kf), 0.01f)
    }

    @Test fun gateRestartsAValueAfterAJump() {
        val kf = kalman()
        for (k in 0 until 10) kf.filter(at(k), k * dt)
        // Only x jumps, by 0.3. The check then wants x velocity exactly 0 while y keeps its
        // -0.3/s, so the restart acts on one coordinate at a time.
        kf.filter(at(10).also { it[0] += 0.3f }, 10 * dt)
        val v = velocity(kf)
        assertEquals(0f, v[0], 0f)
        assertEquals(-0.3f, v[1], 0.01f)
    }

    @Test fun resetStartsAfresh() {
        val kf = kalman()
        val f = OneEuroFilter(2)
        for (k in 0 until 10) {
            kf.filter(at(k), k * dt)
            f.filter(at(k), k * dt)
        }
        assertNotEquals(0f, velocity(kf)[0])
        kf.reset(); f.reset()
        val xy = at(10)
        kf.filter(xy, 10 * dt)
        f.filter(xy, 10 * dt)
        assertArrayEquals(floatArrayOf(0f, 0f), velocity(kf), 0f)
        assertArrayEquals("passes through", at(10), xy, 0f)
    }
}
