/*
 * Drives PoseLandmarks with synthetic frames in which a red box on grey stands for the person. The
 * run helper submits a frame, then polls isBusy until the result or miss has been taken in, so
 * each assertion sees a settled state. The tests cover the detected pose, prediction ahead of the
 * last detection, coasting through misses, and three off states: no model path, an empty path, and
 * a closed tracker.
 */
package com.torsarel.video_effects

import android.graphics.Bitmap
import android.util.Log
import com.torsarel.video_effects.PersonFrames.H
import com.torsarel.video_effects.PersonFrames.W
import com.torsarel.video_effects.PersonFrames.await
import com.torsarel.video_effects.PersonFrames.frame
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PoseLandmarksTest {

    private fun tracker(path: String? = "pose_landmarker.task") =
        PoseLandmarks(RuntimeEnvironment.getApplication()).apply { modelAssetPath = path }

    /** Submits a frame and waits until its result (or miss) has been taken in. */
    private fun PoseLandmarks.run(f: Bitmap, ts: Long, rot: Int = 0) {
        detect(f, ts, rot)
        await { !isBusy }
    }

    /** A person frame submits nothing and publishes nothing. */
    private fun assertOff(p: PoseLandmarks) {
        p.detect(frame(20, 8, 36, 40), 5000L, 0)
        // This is checked before waiting: an off tracker must not even start a submission.
        assertFalse("nothing in flight", p.isBusy)
        await { !p.isBusy }
        assertNull(p.snapshot())
        assertNull(p.predicted(5033L))
    }

    @Test fun noModelPathMeansNoTracking() = assertOff(tracker(null))

    @Test fun personInFrameGives33LandmarksInsideTheBox() {
        val p = tracker()
        p.run(frame(20, 8, 36, 40), 1000L, 90)
        val s = p.snapshot()
        assertNotNull(s); s!!
        assertEquals(33, s.count)
        assertEquals(90, s.rotationDegrees)
        assertEquals(1f, s.confidence, 0f)
        for (i in 0 until 33) {
            // The box covers columns 20 to 36 and rows 8 to 40 of the 64x48 frame. Normalised,
            // that is x from 0.3125 to 0.5625 and y from about 0.167 to 0.833.
            assertTrue("x$i", s.xy[2 * i] in 20f / W..36f / W)
            assertTrue("y$i", s.xy[2 * i + 1] in 8f / H..40f / H)
            assertEquals(1f, s.vis[i], 0f)
        }
        p.close()
    }

    @Test fun movingPersonIsPredictedAheadWithinTheClamp() {
        val p = tracker()
        // The box moves 2 px right every 33 ms, which is 0.03125 of the frame width per frame.
        for (k in 0 until 8) p.run(frame(10 + 2 * k, 8, 26 + 2 * k, 40), 1000L + 33L * k)
        val s = p.snapshot()!!
        val pr = p.predicted(s.detectTsMs + 33)!!
        // xy[22] and xy[24] are the x values of landmarks 11 and 12. A quarter of their gap bounds
        // every predicted shift, and 1e-6 is added to absorb float rounding.
        val clamp = 0.25f * abs(s.xy[22] - s.xy[24]) + 1e-6f
        for (i in 0 until 66) {
            val d = pr.xy[i] - s.xy[i]
            if (i % 2 == 0) assertTrue("x$i ahead: $d", d > 0f)
            assertTrue("$i within clamp: $d", abs(d) <= clamp)
        }
        p.close()
    }

    @Test fun missesCoastWithFallingConfidenceThenClear() {
        val p = tracker()
        p.run(frame(20, 8, 36, 40), 1000L)
        val good = p.snapshot()!!
        var conf = 1f
        for (m in 1..5) {
            p.run(frame(), 1000L + 33L * m)
            val s = p.snapshot()!!
            // Each of the five misses must lower the confidence but keep it above zero. The
            // landmarks must stay exactly those of the last detection.
            assertTrue("miss $m: ${s.confidence}", s.confidence < conf && s.confidence > 0f)
            assertTrue(good.xy.contentEquals(s.xy))
            conf = s.confidence
        }
        // This miss comes 200 ms after the only detection and must clear the snapshot altogether.
        p.run(frame(), 1200L)
        assertNull(p.snapshot())
        p.close()
    }

    @Test fun emptyModelPathFailsOnceAndStaysOff() {
        val p = tracker("")
        assertOff(p)
        assertOff(p)
        // Two attempts with the empty path log exactly one error under this tag. Setting a valid
        // path afterwards still leaves tracking off.
        val errors = ShadowLog.getLogsForTag("UtdVideoFx").count { it.type == Log.ERROR }
        assertEquals(1, errors)
        p.modelAssetPath = "pose_landmarker.task"
        assertOff(p)
    }

    @Test fun afterCloseDetectDoesNothing() {
        val p = tracker()
        p.run(frame(20, 8, 36, 40), 1000L)
        assertNotNull(p.snapshot())
        p.close()
        assertOff(p)
    }
}
