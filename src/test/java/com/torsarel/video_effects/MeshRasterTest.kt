package com.torsarel.video_effects

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MeshRasterTest {

    // A 4 px square with its corners on pixel centres, split along the diagonal: centres lie on all
    // four sides and on the shared edge, so the top-left rule alone decides them. The second half is
    // wound the other way round on screen.
    private val square = floatArrayOf(0.5f, 0.5f, 4.5f, 0.5f, 4.5f, 4.5f, 0.5f, 4.5f)
    private val squareUv = floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)
    private val halves = shortArrayOf(0, 1, 2, 0, 3, 2)

    /** x, y, u, v of every plot call. */
    private fun plots(
        xy: FloatArray, uv: FloatArray, tris: ShortArray, subset: ShortArray? = null, w: Int = 8, h: Int = 8, step: Int = 1,
    ) = mutableListOf<FloatArray>().also { out ->
        MeshRaster.rasterize(xy, uv, tris, subset, w, h, step) { x, y, u, v -> out += floatArrayOf(x.toFloat(), y.toFloat(), u, v) }
    }

    private fun pixels(p: List<FloatArray>) = p.map { it[0].toInt() to it[1].toInt() }
    private fun grid(xs: IntProgression) = xs.flatMap { y -> xs.map { x -> x to y } }.toSet()

    @Test fun sharedEdgeTrianglesCoverEachPixelOnceWithInterpolatedUv() {
        val p = plots(square, squareUv, halves)
        assertEquals(16, p.size)
        assertEquals(grid(0..3), pixels(p).toSet())
        // The uv map is affine over the square: u = (x + 0.5 - 0.5) / 4 at the pixel centre.
        for ((x, y, u, v) in p) { assertEquals(x / 4, u, 1e-6f); assertEquals(y / 4, v, 1e-6f) }
    }

    @Test fun triangleFoldedAgainstItsLayerIsSkipped() {
        // A third triangle whose uv runs mirrored against its screen winding, unlike the square's.
        val xy = square + floatArrayOf(5.5f, 0.5f, 7.5f, 0.5f, 5.5f, 2.5f)
        val uv = squareUv + floatArrayOf(1f, 0f, 0f, 0f, 1f, 1f)
        val tris = halves + shortArrayOf(4, 5, 6)
        assertEquals(3, plots(xy, uv, shortArrayOf(4, 5, 6)).size)
        assertEquals(grid(0..3), pixels(plots(xy, uv, tris)).toSet())
        assertEquals("judged against the whole layer", 0, plots(xy, uv, tris, subset = shortArrayOf(2)).size)
        // Mirroring every u makes the square the mirrored majority: the third triangle is still the fold.
        val mirrored = FloatArray(uv.size) { if (it % 2 == 0) 1f - uv[it] else uv[it] }
        assertEquals(grid(0..3), pixels(plots(xy, mirrored, tris)).toSet())
    }

    @Test fun coverageIsClippedToTheCanvas() {
        val p = plots(floatArrayOf(-10f, -10f, 30f, -10f, -10f, 30f), floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f), shortArrayOf(0, 1, 2), w = 5, h = 3)
        assertEquals(15, p.size)
        assertEquals((0..2).flatMap { y -> (0..4).map { x -> x to y } }.toSet(), pixels(p).toSet())
    }

    @Test fun stepSamplesBlocksOnAnAlignedGridAtTheirCentres() {
        val xy = floatArrayOf(1f, 1f, 9f, 1f, 9f, 9f, 1f, 9f)
        val p = plots(xy, squareUv, halves, w = 12, h = 12, step = 2)
        assertEquals(16, p.size)
        assertEquals(grid(0..6 step 2), pixels(p).toSet())
        // Coverage and uv at the block centre x + 1.
        for ((x, y, u, v) in p) { assertEquals(x / 8, u, 1e-6f); assertEquals(y / 8, v, 1e-6f) }
    }

    @Test fun projectScalesToPixels() {
        val xy = TestFace.landmarks()
        val out = FloatArray(936)
        MeshRaster.project(xy, 320, 240, out)
        for (i in 0 until 468) {
            assertEquals(xy[i * 2] * 320, out[i * 2], 0f)
            assertEquals(xy[i * 2 + 1] * 240, out[i * 2 + 1], 0f)
        }
    }

    @Test fun nearestFetchRoundsToTheNearestTexelAndClamps() {
        val tex = MakeupTexture(3, 2, IntArray(6) { (0xFF shl 24) or it })
        fun at(u: Float, v: Float) = MeshRaster.nearestFetchArgb(tex, u, v) and 0xFF
        assertEquals(listOf(0, 2, 3, 5), listOf(at(0f, 0f), at(1f, 0f), at(0f, 1f), at(1f, 1f)))
        assertEquals(listOf(0, 1, 4), listOf(at(0.24f, 0.49f), at(0.26f, 0.49f), at(0.26f, 0.51f)))
        assertEquals(listOf(3, 2), listOf(at(-1f, 2f), at(2f, -3f)))
    }

    @Test fun bilinearFetchBlendsEachChannelAndClamps() {
        val t = intArrayOf(0xFF000000.toInt(), 0x01FE8040, 0x00000000, 0x02FE8040)
        val tex = MakeupTexture(2, 2, t)
        fun at(u: Float, v: Float) = MeshRaster.bilinearFetchArgb(tex, u, v)
        assertEquals(t.toList(), listOf(at(0f, 0f), at(1f, 0f), at(0f, 1f), at(1f, 1f)))
        assertEquals(0x807F4020.toInt(), at(0.5f, 0f))
        assertEquals(0x417F4020, at(0.5f, 0.5f))
        assertEquals(listOf(t[2], t[1]), listOf(at(-1f, 2f), at(3f, -3f)))
    }
}
