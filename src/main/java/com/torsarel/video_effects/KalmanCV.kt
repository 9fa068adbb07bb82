package com.torsarel.video_effects

/**
 * Constant-velocity Kalman filter over [n] independent values: each keeps a
 * position and a velocity, driven by white-noise acceleration of variance
 * [accelVar] and measured with variance [measVar].
 *
 * [filter] reads the measurements and leaves them unchanged; the filter supplies
 * velocities through [copyVelocity]. A measurement whose innovation exceeds
 * [gateSigma] standard deviations restarts that value at the measurement with
 * zero velocity, so a jump (a re-detection elsewhere) is not read as speed.
 */
class KalmanCV(
    private val n: Int,
    private val measVar: Float,
    private val accelVar: Float,
    private val gateSigma: Float,
) {
    private val pos = FloatArray(n)
    private val vel = FloatArray(n)
    // Covariance per value: [pp pv; pv vv].
    private val pp = FloatArray(n)
    private val pv = FloatArray(n)
    private val vv = FloatArray(n)
    private var prevT = 0.0
    private var started = false

    /** Predicts every value to [t] (seconds), then updates it with [xy]. */
    fun filter(xy: FloatArray, t: Double) {
        if (!started) {
            for (i in 0 until n) restart(i, xy[i])
            prevT = t
            started = true
            return
        }
        // A time that does not advance is an update without prediction.
        val dt = (t - prevT).coerceAtLeast(0.0).toFloat()
        prevT = t
        val dt2 = dt * dt
        // Process noise of an acceleration held over dt: G·G'·accelVar with G = [dt²/2, dt].
        val qpp = accelVar * dt2 * dt2 / 4f
        val qpv = accelVar * dt2 * dt / 2f
        val qvv = accelVar * dt2
        for (i in 0 until n) {
            // Predict.
            pos[i] += vel[i] * dt
            val a = pp[i] + 2f * dt * pv[i] + dt2 * vv[i] + qpp
            val b = pv[i] + dt * vv[i] + qpv
            val c = vv[i] + qvv
            // Update with the measured position.
            val s = a + measVar
            val innov = xy[i] - pos[i]
            if (innov * innov > gateSigma * gateSigma * s) {
                restart(i, xy[i])
                continue
            }
            val kp = a / s
            val kv = b / s
            pos[i] += kp * innov
            vel[i] += kv * innov
            pp[i] = (1f - kp) * a
            pv[i] = (1f - kp) * b
            vv[i] = c - kv * b
        }
    }

    /** Copies the [n] velocities, in units per second, into [out]. */
    fun copyVelocity(out: FloatArray) {
        vel.copyInto(out, 0, 0, n)
    }

    /** Forgets the state: the next [filter] call starts afresh. */
    fun reset() {
        started = false
        vel.fill(0f)
    }

    private fun restart(i: Int, x: Float) {
        pos[i] = x
        vel[i] = 0f
        pp[i] = measVar
        pv[i] = 0f
        vv[i] = START_VEL_VAR
    }

    companion object {
        // Velocity variance of a fresh value, (units/s)²: a speed of about one frame width per
        // second is plausible, so the second measurement sets the velocity.
        private const val START_VEL_VAR = 1f
    }
}
