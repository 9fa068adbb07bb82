/*
 * Checks SelfieSegmenter with the same red-box frames. Both model kinds must give a 0/1 mask and a
 * person byte map. The person map must ease in and out across frames. The snapshot must carry the
 * rotation, and the upright mapping must be correct for each angle. No model, or a closed
 * segmenter, must give nothing. The run helper submits a frame, waits for isBusy to clear and
 * returns the snapshot.
 */
package com.torsarel.video_effects

import android.graphics.Bitmap
import com.torsarel.video_effects.PersonFrames.W
import com.torsarel.video_effects.PersonFrames.await
import com.torsarel.video_effects.PersonFrames.frame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SelfieSegmenterTest {

    /**
     * This is column 28, row 20 of the 64-wide frame, inside the box. backgroundAt is column 2,
     * row 2.
     */
    private val personAt = 20 * W + 28  // inside the person box
    private val backgroundAt = 2 * W + 2
    private val person get() = frame(20, 8, 36, 40)

    private fun segmenter(path: String? = "selfie_segmenter.tflite", multiclass: Boolean = false) =
        SelfieSegmenter(RuntimeEnvironment.getApplication()).apply { setModel(path, multiclass) }

    private fun SelfieSegmenter.run(f: Bitmap, ts: Long, rot: Int = 0): SelfieSegmenter.MaskSnapshot? {
        detect(f, ts, rot)
        await { !isBusy }
        return snapshot()
    }

    @Test fun singleAndMultiClassModelsMarkThePerson() {
        // The segmenter labels the person category 0 for the single-class model and 1 for the
        // multiclass one. The same 0/1 checks therefore show that SelfieSegmenter maps both to
        // person = 1.
        for ((path, multi) in listOf("selfie_segmenter.tflite" to false, "selfie_multiclass_256x256.tflite" to true)) {
            val seg = segmenter(path, multi)
            val s = seg.run(person, 1000L)!!
            assertEquals(path, 1, s.mask[personAt].toInt())
            assertEquals(path, 0, s.mask[backgroundAt].toInt())
            assertTrue(path, (s.person[personAt].toInt() and 0xFF) > 200)
            assertTrue(path, (s.person[backgroundAt].toInt() and 0xFF) < 50)
            seg.close()
        }
    }

    @Test fun personMapEasesAttackFasterThanRelease() {
        val seg = segmenter()
        val v0 = seg.run(frame(), 1000L)!!.person[personAt].toInt() and 0xFF
        val v1 = seg.run(person, 1033L)!!.person[personAt].toInt() and 0xFF
        val v2 = seg.run(frame(), 1066L)!!.person[personAt].toInt() and 0xFF
        assertEquals(0, v0)
        assertTrue("rise $v1", v1 in 1..254)
        assertTrue("fall $v2", v2 in 1 until v1)
        // Attack is the share of the full range gained in one frame; release is the share of v1
        // lost. For example, v1 = 153 is a 0.6 rise, so v2 must stay above 61.2.
        assertTrue("attack faster than release", v1 / 255f > (v1 - v2) / v1.toFloat())
        seg.close()
    }

    @Test fun rotation90IsTaggedOnTheSnapshot() {
        val seg = segmenter()
        assertEquals(90, seg.run(person, 1000L, 90)!!.rotationDegrees)
        seg.close()
    }

    @Test fun noModelGivesNoSnapshot() {
        assertNull(segmenter(null).run(person, 1000L))
    }

    @Test fun afterCloseNoResults() {
        val seg = segmenter()
        seg.run(person, 1000L)
        seg.close()
        assertNull(seg.snapshot())
        seg.detect(person, 1033L)
        // After close, detect must not even go busy.
        assertFalse(seg.isBusy)
        assertNull(seg.run(person, 1066L))
    }

    @Test fun uprightMappingForEachRotation() {
        // For (u, v) = (0.25, 0.1): 90 gives (1 - v, u), 180 gives (1 - u, 1 - v), and 270 gives
        // (v, 1 - u).
        val expect = mapOf(0 to (0.25f to 0.1f), 90 to (0.9f to 0.25f), 180 to (0.75f to 0.9f), 270 to (0.1f to 0.75f))
        for ((rot, uv) in expect) {
            assertEquals("u$rot", uv.first, SelfieSegmenter.uprightU(0.25f, 0.1f, rot), 1e-6f)
            assertEquals("v$rot", uv.second, SelfieSegmenter.uprightV(0.25f, 0.1f, rot), 1e-6f)
        }
    }
}
