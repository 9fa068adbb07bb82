/*
 * Projects normalised landmark positions into pixel space, scan-converts textured triangles into
 * per-pixel callbacks with interpolated UVs, and samples ARGB textures at those UVs. The output of
 * project is the screenXy that rasterize reads: vertex ids in tris index the same interleaved x,y
 * pairs in screenXy and u,v pairs in uv. The u, v handed to plot use the same space that both
 * fetch functions map onto texels, where 0 and 1 land on the first and last texel. The object
 * holds no state, and all buffers belong to the caller. edgeFn supplies the coverage tests, the
 * weights and the winding tests, and isTopLeftEdge settles ties on edges.
 */
package com.torsarel.video_effects

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Pure-Kotlin software rasterization of textured triangle meshes.
 *
 *  - Landmarks come in as 468×2 normalised floats and are projected into
 *    pixel space with [project].
 *  - [rasterize] walks a layer's triangles (optionally a subset, in the
 *    caller's order) and hands every covered pixel with its interpolated UV
 *    to a caller-supplied callback.
 *  - [nearestFetchArgb] and [bilinearFetchArgb] sample a [MakeupTexture] at
 *    a UV coordinate.
 */
object MeshRaster {

    // ── Public entry points ─────────────────────────────────────────────────

    /** Project `snapXy` (floats in [0,1], normalised landmark space) into
     * pixel coordinates using the frame dimensions. `out` must hold at
     * least 936 floats. */
    fun project(snapXy: FloatArray, w: Int, h: Int, out: FloatArray) {
        var j = 0
        // 936 is 468 points times two interleaved floats (x then y), so snapXy must also hold at
        // least 936 floats.
        val n = 936
        while (j < n) {
            out[j] = snapXy[j] * w
            out[j + 1] = snapXy[j + 1] * h
            j += 2
        }
    }

    /**
     * Rasterise a layer's triangle soup via a caller-supplied per-pixel
     * callback. Points are measured against the canvas
     * `[0, w) × [0, h)` — the `plot(x, y, u, v)` callback receives integer
     * pixel coordinates and the interpolated UV for that pixel.
     *
     * `subset` is an array of triangle indices (into `tris`, in tri-units)
     * to iterate in order. Pass null to iterate every triangle in the
     * input array.
     *
     * @param step `1` samples every pixel. `N > 1` samples one pixel per
     *   `N×N` block, at the block's top-left, on a grid aligned to
     *   multiples of `N`; coverage is tested at the block centre.
     */
    inline fun rasterize(
        screenXy: FloatArray,
        uv: FloatArray,
        tris: ShortArray,
        subset: ShortArray?,
        w: Int,
        h: Int,
        step: Int = 1,
        crossinline plot: (x: Int, y: Int, u: Float, v: Float) -> Unit,
    ) {
        // Facing is summed over every triangle in tris, even when a subset is given, so each
        // triangle in a subset is judged against the whole layer.
        val triCount = tris.size / 3
        // Sum of screen-area × UV-area over all triangles of the layer. Its
        // sign tells which winding agreement between screen and UV space
        // counts as front-facing for this layer.
        var layerFacing = 0f
        for (t in 0 until triCount) {
            val i0 = tris[t * 3].toInt()
            val i1 = tris[t * 3 + 1].toInt()
            val i2 = tris[t * 3 + 2].toInt()
            // Each product is positive when screen and UV windings agree. For example, a screen
            // term of +10 with a UV term of -0.02 adds -0.2, so mostly mirrored layers end up
            // negative.
            layerFacing += edgeFn(
                screenXy[i0 * 2], screenXy[i0 * 2 + 1],
                screenXy[i1 * 2], screenXy[i1 * 2 + 1],
                screenXy[i2 * 2], screenXy[i2 * 2 + 1],
            ) * edgeFn(
                uv[i0 * 2], uv[i0 * 2 + 1],
                uv[i1 * 2], uv[i1 * 2 + 1],
                uv[i2 * 2], uv[i2 * 2 + 1],
            )
        }
        val iter = subset?.size ?: triCount
        for (ti in 0 until iter) {
            // Subset entries are triangle numbers, not vertex ids, and are multiplied by 3 to
            // reach the corners.
            val t = subset?.get(ti)?.toInt() ?: ti
            val i0 = tris[t * 3].toInt()
            val i1 = tris[t * 3 + 1].toInt()
            val i2 = tris[t * 3 + 2].toInt()
            val x0 = screenXy[i0 * 2];     val y0 = screenXy[i0 * 2 + 1]
            val x1 = screenXy[i1 * 2];     val y1 = screenXy[i1 * 2 + 1]
            val x2 = screenXy[i2 * 2];     val y2 = screenXy[i2 * 2 + 1]
            val u0 = uv[i0 * 2];           val v0 = uv[i0 * 2 + 1]
            val u1 = uv[i1 * 2];           val v1 = uv[i1 * 2 + 1]
            val u2 = uv[i2 * 2];           val v2 = uv[i2 * 2 + 1]

            var e0x = x0; var e0y = y0; var e0u = u0; var e0v = v0
            var e1x = x1; var e1y = y1; var e1u = u1; var e1v = v1
            var e2x = x2; var e2y = y2; var e2u = u2; var e2v = v2
            // edgeFn of corner 2 against edge 0→1 gives twice the signed screen area. It becomes
            // the normaliser for the barycentric weights below.
            var ce0 = edgeFn(e0x, e0y, e1x, e1y, e2x, e2y)
            val st = edgeFn(e0u, e0v, e1u, e1v, e2u, e2v)
            // Skip triangles whose screen/UV winding disagrees with the
            // layer's facing.
            if (layerFacing != 0f && st * ce0 * layerFacing < 0f) continue
            // Reorder corners 1 and 2 so the screen-space area is positive.
            if (ce0 < 0f) { e1x = x2; e1y = y2; e1u = u2; e1v = v2; e2x = x1; e2y = y1; e2u = u1; e2v = v1; ce0 = -ce0 }
            // Triangles with near-zero area are dropped before invArea is taken, which keeps the
            // weights from blowing up.
            if (ce0 < 1e-6f) continue
            val invArea = 1f / ce0
            // Each bias belongs to the edge opposite the weight it guards: bias1 (edge 1→2) goes
            // with w0, bias2 with w1 and bias0 with w2. After the swap above the winding is fixed,
            // so horizontal rightward edges and edges whose y decreases own the pixels lying
            // exactly on them.
            val bias1 = isTopLeftEdge(e1x, e1y, e2x, e2y)
            val bias2 = isTopLeftEdge(e2x, e2y, e0x, e0y)
            val bias0 = isTopLeftEdge(e0x, e0y, e1x, e1y)

            val minXf = floor(min(e0x, min(e1x, e2x))); val minYf = floor(min(e0y, min(e1y, e2y)))
            val maxXf = ceil (max(e0x, max(e1x, e2x))); val maxYf = ceil (max(e0y, max(e1y, e2y)))
            // The bounding box is clamped to the canvas. A triangle wholly left of or above it
            // gives xHi or yHi below xLo or yLo and is skipped. A zero-width canvas gives xHi of
            // -1, which does the same.
            val xLo = (if (minXf < 0f) 0 else minXf.toInt())
            val yLo = (if (minYf < 0f) 0 else minYf.toInt())
            val xHi = (if (maxXf > (w - 1)) (w - 1) else maxXf.toInt())
            val yHi = (if (maxYf > (h - 1)) (h - 1) else maxYf.toInt())
            if (xLo > xHi || yLo > yHi) continue
            // Align xLo/yLo to the step grid so every sampled pixel lies on
            // a multiple of `step`, independent of the triangle's bbox.
            val xStart = if (step > 1) (xLo / step) * step else xLo
            val yStart = if (step > 1) (yLo / step) * step else yLo

            // Coverage is tested at the centre of each `step×step` block.
            var y = yStart
            while (y <= yHi) {
                // For step 1 this is the pixel centre, x + 0.5.
                val half = 0.5f * step
                val py = y + half
                var x = xStart
                while (x <= xHi) {
                    val px = x + half
                    val w0 = edgeFn(e1x, e1y, e2x, e2y, px, py)
                    val w1 = edgeFn(e2x, e2y, e0x, e0y, px, py)
                    val w2 = edgeFn(e0x, e0y, e1x, e1y, px, py)
                    // A pixel centre strictly inside passes. One lying on an edge passes only if
                    // that edge owns it, so a pixel on an edge two triangles share is not plotted
                    // twice.
                    if ((w0 > 0f || w0 == 0f && bias1) &&
                        (w1 > 0f || w1 == 0f && bias2) &&
                        (w2 > 0f || w2 == 0f && bias0)
                    ) {
                        // Dividing by the doubled area makes the weights sum to 1. At corner 0, w0
                        // equals ce0 and w1, w2 are 0, so u is exactly e0u.
                        val u = (w0 * e0u + w1 * e1u + w2 * e2u) * invArea
                        val v = (w0 * e0v + w1 * e1v + w2 * e2v) * invArea
                        // Calls come in triangle order, then row by row and left to right.
                        // Overlapping triangles report the same pixel once each, in that order.
                        plot(x, y, u, v)
                    }
                    x += step
                }
                y += step
            }
        }
    }

    // ── Fetch ───────────────────────────────────────────────────────────────

    /** Nearest-neighbour UV lookup, clamped to `[0, width) ×
     * [0, height)`. */
    fun nearestFetchArgb(tex: MakeupTexture, u: Float, v: Float): Int {
        val w = tex.width
        val h = tex.height
        // The +0.5 rounds to the nearest texel for non-negative values. For example, w 256 and u
        // 0.5 give 127.5 + 0.5, which is 128. Out-of-range results are clamped by the next line.
        var tx = (u * (w - 1) + 0.5f).toInt()
        if (tx < 0) tx = 0 else if (tx > w - 1) tx = w - 1
        var ty = (v * (h - 1) + 0.5f).toInt()
        if (ty < 0) ty = 0 else if (ty > h - 1) ty = h - 1
        // Texels are stored row-major with a stride of width.
        return tex.argb[ty * w + tx]
    }

    /** Bilinear UV lookup: clamp-to-edge sampling over the 4 nearest texels,
     * each channel interpolated independently and re-packed into an ARGB
     * int. */
    fun bilinearFetchArgb(tex: MakeupTexture, u: Float, v: Float): Int {
        val w = tex.width
        val h = tex.height
        // For example, w 4 and u 0.5 give fx 1.5, so x0 is 1, x1 is 2 and tx is 0.5, an even blend
        // of texels 1 and 2.
        val fx = u * (w - 1)
        val fy = v * (h - 1)
        val cfx = when {
            fx < 0f -> 0f
            fx > w - 1f -> (w - 1f)
            else -> fx
        }
        val cfy = when {
            fy < 0f -> 0f
            fy > h - 1f -> (h - 1f)
            else -> fy
        }
        val x0 = cfx.toInt()
        val y0 = cfy.toInt()
        // On the last column or row, x1 or y1 repeats x0 or y0, so the blend falls back to that
        // edge texel.
        val x1 = if (x0 + 1 < w) x0 + 1 else w - 1
        val y1 = if (y0 + 1 < h) y0 + 1 else h - 1
        val tx = cfx - x0
        val ty = cfy - y0
        val pix = tex.argb
        val r0 = y0 * w; val r1 = y1 * w
        val p00 = pix[r0 + x0]; val p01 = pix[r0 + x1]
        val p10 = pix[r1 + x0]; val p11 = pix[r1 + x1]
        // Re-pack as an int so callers can use it interchangeably with
        // nearestFetchArgb.
        val a = run {
            // ushr and the 0xFF mask take the top byte without the sign bit spreading.
            val a00 = (p00 ushr 24) and 0xFF; val a01 = (p01 ushr 24) and 0xFF
            val a10 = (p10 ushr 24) and 0xFF; val a11 = (p11 ushr 24) and 0xFF
            val aTop = a00 + (a01 - a00) * tx; val aBot = a10 + (a11 - a10) * tx
            // Lerps along x on both rows, then along y, and rounds with +0.5. The clamp to 0..255
            // keeps float error from carrying into the next channel.
            val av = aTop + (aBot - aTop) * ty
            ((av + 0.5f).toInt().let { if (it < 0) 0 else if (it > 255) 255 else it }) shl 24
        }
        val r = run {
            val r00 = (p00 ushr 16) and 0xFF; val r01 = (p01 ushr 16) and 0xFF
            val r10 = (p10 ushr 16) and 0xFF; val r11 = (p11 ushr 16) and 0xFF
            val rTop = r00 + (r01 - r00) * tx; val rBot = r10 + (r11 - r10) * tx
            val rv = rTop + (rBot - rTop) * ty
            ((rv + 0.5f).toInt().let { if (it < 0) 0 else if (it > 255) 255 else it }) shl 16
        }
        val g = run {
            val g00 = (p00 ushr 8) and 0xFF; val g01 = (p01 ushr 8) and 0xFF
            val g10 = (p10 ushr 8) and 0xFF; val g11 = (p11 ushr 8) and 0xFF
            val gTop = g00 + (g01 - g00) * tx; val gBot = g10 + (g11 - g10) * tx
            val gv = gTop + (gBot - gTop) * ty
            ((gv + 0.5f).toInt().let { if (it < 0) 0 else if (it > 255) 255 else it }) shl 8
        }
        val b = run {
            val b00 = p00 and 0xFF; val b01 = p01 and 0xFF
            val b10 = p10 and 0xFF; val b11 = p11 and 0xFF
            val bTop = b00 + (b01 - b00) * tx; val bBot = b10 + (b11 - b10) * tx
            val bv = bTop + (bBot - bTop) * ty
            ((bv + 0.5f).toInt().let { if (it < 0) 0 else if (it > 255) 255 else it })
        }
        // Each channel was shifted into its own byte, so or-ing them rebuilds a single ARGB int.
        return a or r or g or b
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /** Edge-function: signed area term of `(px, py)` relative to the directed
     * edge `(ax, ay) → (bx, by)`. Affine in `(px, py)`. */
    fun edgeFn(ax: Float, ay: Float, bx: Float, by: Float, px: Float, py: Float): Float =
        (bx - ax) * (py - ay) - (by - ay) * (px - ax)

    /** Top-left rule: half-open edge ownership so edge-sharing triangles don't
     * double-paint pixels lying exactly on a shared edge. */
    fun isTopLeftEdge(ax: Float, ay: Float, bx: Float, by: Float): Boolean =
        (ay == by && bx > ax) || (by < ay)
}
