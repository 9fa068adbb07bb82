package com.torsarel.video_effects

import com.torsarel.video_effects.TestFace.H
import com.torsarel.video_effects.TestFace.W
import kotlin.math.hypot
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * FaceWarp on TestFace's landmarks over a ramp frame (red = x, green = y). Catmull-Rom reproduces a
 * ramp exactly, so a warped pixel's red and green less its own x and y are the offset (rounded)
 * it was sampled from: content moves the opposite way.
 */
class FaceWarpTest {

    private val ramp = IntArray(W * H) { ((it % W) shl 16) or ((it / W) shl 8) }
    private val all: FaceWarp.() -> Unit = { eyeEnlarge = 1f; faceSlim = 1f; noseNarrow = 1f; lipPlump = 1f; chinShorten = 1f }

    private fun eased(set: FaceWarp.() -> Unit) = FaceWarp().also { it.set(); repeat(40) { _ -> it.advanceSmoothing() } }
    private fun warp(f: FaceWarp, count: Int = 478) = ramp.copyOf().also { f.apply(it, W, H, TestFace.snap(count = count)) }

    /** x, y, dx, dy of every pixel the warp changed. */
    private fun moved(out: IntArray) = out.indices.filter { out[it] != ramp[it] }.map {
        val x = it % W; val y = it / W
        intArrayOf(x, y, ((out[it] shr 16) and 0xFF) - x, ((out[it] shr 8) and 0xFF) - y)
    }

    @Test fun eachWarpMovesContentItsWay() {
        val eyes = TestFace.EYES.map { floatArrayOf(it[0] * W, it[1] * H) }
        val mx = W / 2f; val my = TestFace.MOUTH[1] * H
        fun case(set: FaceWarp.() -> Unit, ok: (x: Int, y: Int, dx: Int, dy: Int) -> Boolean) = set to ok
        val cases = listOf(
            // Samples nearer the iris centre: the iris spreads outward.
            case({ eyeEnlarge = 1f }) { x, y, dx, dy ->
                val c = eyes.minBy { hypot(x - it[0], y - it[1]) }
                dx * (x - c[0]) + dy * (y - c[1]) < 0
            },
            case({ lipPlump = 1f }) { x, y, dx, dy -> dx * (x - mx) + dy * (y - my) < 0 },
            // Samples farther out sideways: content moves toward the midline, the nose only near it.
            case({ faceSlim = 1f }) { x, _, dx, dy -> dy == 0 && dx * (x - mx) > 0 },
            case({ noseNarrow = 1f }) { x, _, dx, dy -> dy == 0 && dx * (x - mx) > 0 && x - mx in -21f..21f },
            // Samples from below: the chin edge rises.
            case({ chinShorten = 1f }) { _, _, dx, dy -> dx == 0 && dy > 0 },
        )
        for ((k, case) in cases.withIndex()) {
            val m = moved(warp(eased(case.first)))
            assertTrue("case $k moved ${m.size}", m.size > 100)
            for ((x, y, dx, dy) in m) assertTrue("case $k at $x,$y by $dx,$dy", case.second(x, y, dx, dy))
        }
    }

    @Test fun warpsStayInsideThePaddedFaceOval() {
        val m = moved(warp(eased(all)))
        assertTrue(m.size > 1000)
        val (cx, cy, rx, ry) = TestFace.FACE
        for ((x, y) in m) {
            val a = (x - cx * W) / (rx * W * 1.06f); val b = (y - cy * H) / (ry * H * 1.06f)
            assertTrue("moved outside the face at $x,$y", a * a + b * b <= 1f)
        }
    }

    @Test fun strengthPastOneIsHeldToTheCap() {
        // faceWL * 0.06 = 8.6 px; uncapped, eye enlarge and face slim would move 11 and 15 px.
        val cap = 0.06f * 2 * TestFace.FACE[2] * W
        for (set in listOf<FaceWarp.() -> Unit>({ eyeEnlarge = 10f }, { faceSlim = 10f }, { chinShorten = 10f })) {
            val most = moved(warp(eased(set))).maxOf { hypot(it[2].toFloat(), it[3].toFloat()) }
            assertTrue("moved $most", most > 7.5f && most <= cap + 0.75f)
        }
    }

    @Test fun easingFadesInAndOut() {
        val f = FaceWarp().also { it.chinShorten = 0.4f }
        assertTrue(f.hasActiveEffect())
        assertEquals("apply uses eased values only", 0, moved(warp(f)).size)
        val pull = (1..3).map { f.advanceSmoothing(); moved(warp(f)).sumOf { it[3] } }
        assertTrue("$pull", pull[0] in 1 until pull[1] && pull[1] < pull[2])

        f.chinShorten = 0f
        f.advanceSmoothing()
        val fading = moved(warp(f)).sumOf { it[3] }
        assertTrue("$fading", f.hasActiveEffect() && fading in 1 until pull[2])
        repeat(40) { f.advanceSmoothing() }
        assertFalse(f.hasActiveEffect())
        assertEquals(0, moved(warp(f)).size)
    }

    @Test fun nothingHappensBelow478Landmarks() {
        assertArrayEquals(ramp, warp(eased(all), count = 477))
    }
}
