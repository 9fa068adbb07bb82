package com.torsarel.video_effects

import android.graphics.PointF
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class FaceEffects {

    @Volatile private var blushTex: MakeupTexture? = null
    @Volatile private var makeupMesh: MakeupMesh? = null

    // Eyeliner style: "classic", "wing" (extra flick node off the outer corner),
    // "tightline" (thinner stroke, inset toward the eye centre).
    @Volatile private var eyelinerStyle = "classic"

    // Reused scratch buffers for the SDF eyeliner: spine nodes and the sampled curve.
    private val sdfCx = FloatArray(12)
    /**
     * Shared scratch buffers make eyeliner drawing non-reentrant on one instance.
     */
    private val sdfCy = FloatArray(12)
    private val sdfHw = FloatArray(12)
    private val sdfX = FloatArray(64)
    private val sdfY = FloatArray(64)
    private val sdfW = FloatArray(64)

    /**
     * Must hold at least 32 bins for the luma histogram; it is shared across cheeks and reset for
     * each one.
     */
    private val regionHist: IntArray

    private class Bbox(val x0: Int, val y0: Int, val w: Int, val h: Int)

    // ---- blush: soft-light local blend ----

    private fun drawBlush(
        rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, colorArgb: Int, opacity: Float,
    ) {
        // Mesh path when the mesh and texture are loaded; otherwise the 2D landmark fill below.
        if (MESH_MAKEUP) {
            // Read each volatile field once so a concurrent swap cannot change the mesh or texture
            // between the null check and the draw.
            val mesh = makeupMesh
            val texture = blushTex
            // Falls back to the 2D fill whenever feature 3 or the texture is missing, not only
            // when MESH_MAKEUP is off.
            if (mesh?.feature(3) != null && texture != null) {
                drawBlushMesh(rgb, w, h, snap, mesh, texture, colorArgb, opacity)
                return
            }
        }
        val pr0 = ((colorArgb ushr 16) and 0xFF) / 255f
        val pg0 = ((colorArgb ushr 8) and 0xFF) / 255f
        val pb0 = (colorArgb and 0xFF) / 255f
        val kKp = faceScale(0.15f, 0.075f)
        val lc = pt(snap, 234)
        val rc = pt(snap, 454)
        /**
         * Face roll from landmark 234 to 454; the cheek ellipse axes follow it, so tilted faces
         * get tilted blush.
         */
        val angle = atan2(rc.y - lc.y, rc.x - lc.x)
        val cosA = cos(angle)
        val sinA = sin(angle)

        for (cheek in listOf(LEFT_CHEEK, RIGHT_CHEEK)) {
            val cp = cheek.map { pt(snap, it) }
            val ccx = cp.map { it.x }.average().toFloat()
            val ccy = cp.map { it.y }.average().toFloat()
            // Extent of the cheek landmarks along the face axis (u) and across it (v).
            var exU = 0f
            var exV = 0f
            for (p in cp) {
                val rdx = p.x - ccx
                val rdy = p.y - ccy
                val au = abs(rdx * cosA + rdy * sinA)
                val av = abs(-rdx * sinA + rdy * cosA)
                if (au > exU) exU = au
                if (av > exV) exV = av
            }

            val pad = kKp * 0.5f
            // Semi-axes are floored at 1 px so the divisions below stay finite. Example: exU = 20
            // and pad = 3 give sx = 20 * 1.35 * 0.5 + 3 = 16.5.
            val sx = max(1f, exU * FILL_X * 0.5f + pad)
            val sy = max(1f, pad + exV * FILL_Y * 0.5f)
            val big = max(sx, sy)
            // A square of half-side max(sx, sy) contains the ellipse at any rotation; cheeks with
            // no box are skipped.
            val bb = bboxOf(listOf(PointF(ccx - big, ccy - big), PointF(ccx + big, ccy + big)), 0f, w, h) ?: continue

            // This cheek's lightness reference: p85 of luma inside the fill ellipse.
            regionHist.fill(0)
            var count = 0
            for (ty in 0 until bb.h) {
                val py = bb.y0 + ty
                val row = py * w + bb.x0
                for (tx in 0 until bb.w) {
                    val rdx = (bb.x0 + tx) - ccx
                    val rdy = py - ccy
                    val nu = (rdx * cosA + rdy * sinA) / sx
                    val nv = (-rdx * sinA + rdy * cosA) / sy
                    // Same inside test as the blend pass (d < 1), so the histogram covers exactly
                    // the pixels that get blended.
                    if (nu * nu + nv * nv >= 1f) continue
                    val p = rgb[row + tx]
                    val l = lum(
                        ((p ushr 16) and 0xFF) / 255f,
                        ((p ushr 8) and 0xFF) / 255f,
                        (p and 0xFF) / 255f,
                    )
                    // 32 bins; the clamp keeps out-of-range luma from indexing past the histogram.
                    val bin = (l * 31).toInt().coerceIn(0, 31)
                    regionHist[bin]++
                    count++
                }
            }
            // -1 marks a cheek with no pixels inside the ellipse.
            val regionP85 = if (count > 0) percentile(regionHist, count, 0.85f) else -1f

            for (ty in 0 until bb.h) {
                val py = bb.y0 + ty
                val row = py * w + bb.x0
                for (tx in 0 until bb.w) {
                    val rdx = (bb.x0 + tx) - ccx
                    val rdy = py - ccy
                    val u = rdx * cosA + rdy * sinA
                    val v = -rdx * sinA + rdy * cosA
                    val nu = u / sx
                    val nv = v / sy
                    val d = sqrt(nu * nu + nv * nv)
                    if (d >= 1f) continue
                    val core = smoothstep(1f, 0f, d)
                    val i = row + tx
                    val p = rgb[i]
                    val pr = ((p ushr 16) and 0xFF) / 255f
                    val pg = ((p ushr 8) and 0xFF) / 255f
                    val pb = (p and 0xFF) / 255f
                    val l = lum(pr, pg, pb)
                    val ramp = 1f - smoothstep(0.85f, 1f, l) // fade out on highlights
                    val thin = lightThin(l, regionP85)
                    // The core is squared so the blush falls off faster than linearly toward the
                    // rim.
                    val amt = core * core * opacity * (ramp * thin)
                    if (amt <= 0f) continue
                    rgb[i] =
                        (to8(cSoftLight(pr, pr0, amt)) shl 16) or
                            (to8(cSoftLight(pg, pg0, amt)) shl 8) or
                            to8(cSoftLight(pb, pb0, amt))
                }
            }
        }
    }

    // ---- eyeliner: antialiased stroke along the upper lash (both eyes) ----

    private fun centroidOf(snap: FaceLandmarks.FaceSnapshot, idx: IntArray): PointF {
        var sxx = 0f
        var syy = 0f
        for (i in idx) {
            val p = pt(snap, i)
            sxx += p.x
            syy += p.y
        }
        // idx must be non-empty, or both coordinates become NaN.
        return PointF(sxx / idx.size, syy / idx.size)
    }

    private fun drawEyeliner(
        rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float,
    ) {
        if (MESH_MAKEUP) {
            eyelinerOneSdf(rgb, w, h, snap, color, op, LASH_UP_0, EYE_RING_0, EAR_0, snap.blinkRight)
            eyelinerOneSdf(rgb, w, h, snap, color, op, LASH_UP_1, EYE_RING_1, EAR_1, snap.blinkLeft)
            return
        }
        eyelinerOne(rgb, w, h, snap, color, op, LASH_UP_0, EYE_RING_0, EAR_0, snap.blinkRight, 7)
        eyelinerOne(rgb, w, h, snap, color, op, LASH_UP_1, EYE_RING_1, EAR_1, snap.blinkLeft, 8)
    }

    // SDF liner: a tapered Catmull-Rom stroke along the lash, evaluated per pixel as the
    // distance to the sampled polyline and antialiased over +-0.75 px.
    private fun eyelinerOneSdf(
        rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float,
        lash: IntArray, eyeRing: IntArray, ear: IntArray, blink: Float,
    ) {
        val gate = eyeOpenGate(snap, ear, blink)
        val alphaMax = gate * op
        // An almost closed eye, or a near-zero opacity, draws nothing.
        if (alphaMax <= 0.01f) return
        val pts = lash.map { pt(snap, it) }
        val n = pts.size
        // At least 3 lash points are needed, because the wing reads pts[n - 2].
        if (n < 3) return
        val c = centroidOf(snap, eyeRing)
        val last = n - 1
        val eyeW = hypot(pts[last].x - pts[0].x, pts[last].y - pts[0].y)
        // Lashes shorter than 6 px are skipped.
        if (eyeW < 6f) return

        val tight = eyelinerStyle == "tightline"
        // Closing the eye shrinks the stroke to 35% of its width. Example: eyeW = 40, classic,
        // gate = 1 gives width = 4.4 px, so the first node has a half-width of 0.66.
        val width = (if (tight) 0.05f else 0.11f) * eyeW * (gate * 0.65f + 0.35f)
        val inset = if (tight) 0.018f * eyeW else 0f
        val nodes = if (eyelinerStyle == "wing") n + 1 else n

        val cx = sdfCx
        val cy = sdfCy
        val hw = sdfHw
        // Spine nodes pushed outward from the eye centre by half the local width; width tapers
        // from 30% at the first lash point to 100% at the last.
        for (k in 0 until n) {
            val dx = pts[k].x - c.x
            val t = (k.toFloat() / last * 0.7f + 0.3f) * width
            val dy = pts[k].y - c.y
            // Guards the division when a lash point sits on the ring centroid.
            val len = max(0.001f, hypot(dx, dy))
            val nx = dx / len
            val ny = dy / len
            val bx = pts[k].x - nx * inset
            val by = pts[k].y - ny * inset
            cx[k] = bx + nx * t * 0.5f
            cy[k] = by + ny * t * 0.5f
            hw[k] = max(0.5f, t * 0.5f)
        }
        if (nodes > n) {
            // Wing tip: continue the lash direction and lean away from the eye centre.
            val tx = pts[last].x - pts[n - 2].x
            val ty = pts[last].y - pts[n - 2].y
            val tl = max(0.001f, hypot(tx, ty))
            val ox = pts[last].x - c.x
            val oy = pts[last].y - c.y
            val ol = max(0.001f, hypot(ox, oy))
            val wing = eyeW * 0.18f
            // Example: eyeW = 40 gives wing = 7.2, so the tip moves 5.76 px along the lash and
            // 4.32 px away from the eye centre.
            cx[n] = cx[last] + tx / tl * wing * 0.8f + ox / ol * wing * 0.6f
            cy[n] = cy[last] + ty / tl * wing * 0.8f + oy / ol * wing * 0.6f
            hw[n] = max(0.5f, hw[last] * 0.25f)
        }

        val lastNode = nodes - 1
        // Node count is bounded by sdfCx (12) and samples by sdfX (64). Example: 9 lash points
        // give 33 samples, or 37 with the wing.
        val segs = lastNode * 4
        val samples = segs + 1
        val xs = sdfX
        val ys = sdfY
        val ws = sdfW
        // Catmull-Rom sampling, 4 samples per span (plus the end point on the final span).
        var s = 0
        for (k in 0 until lastNode) {
            // End indices are clamped, so the first and last spans reuse their end node and the
            // curve still passes through every node.
            val x0 = cx[max(0, k - 1)]
            val y0 = cy[max(0, k - 1)]
            val x1 = cx[k]
            val y1 = cy[k]
            val x2 = cx[k + 1]
            val y2 = cy[k + 1]
            val x3 = cx[min(lastNode, k + 2)]
            val y3 = cy[min(lastNode, k + 2)]
            // Only the final span also samples t = 1, which lands exactly on the last node; the
            // other spans stop at 0.75 because the next span starts there.
            val steps = if (k == nodes - 2) 5 else 4
            for (j in 0 until steps) {
                val t = j / 4f
                val t2 = t * t
                val t3 = t2 * t
                xs[s] = (x1 * 2f + (-x0 + x2) * t + (x0 * 2f - x1 * 5f + x2 * 4f - x3) * t2 +
                    (-x0 + x1 * 3f - x2 * 3f + x3) * t3) * 0.5f
                ys[s] = (y1 * 2f + (-y0 + y2) * t + (2f * y0 - 5f * y1 + 4f * y2 - y3) * t2 +
                    (-y0 + y1 * 3f - 3f * y2 + y3) * t3) * 0.5f
                val w0 = hw[k]
                ws[s] = w0 + (hw[k + 1] - w0) * t
                s++
            }
        }

        var maxX = -Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        var maxW = 0f
        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        for (k in 0 until samples) {
            val sw = ws[k]
            if (sw > maxW) maxW = sw
            val sx = xs[k]
            if (sx < minX) minX = sx
            if (sx > maxX) maxX = sx
            val sy = ys[k]
            if (sy < minY) minY = sy
            if (sy > maxY) maxY = sy
        }
        // The box margin covers the widest half-width, the 0.75 px antialias band and one extra
        // pixel.
        val reach = maxW + 0.75f + 1f
        val left = max(0, floor(minX - reach).toInt())
        val right = min(w - 1, ceil(maxX + reach).toInt())
        val top = max(0, floor(minY - reach).toInt())
        val bottom = min(h - 1, ceil(maxY + reach).toInt())
        // The stroke lies entirely outside the frame.
        if (left > right || top > bottom) return

        val lr = ((color ushr 16) and 0xFF) / 255f
        val lg = ((color ushr 8) and 0xFF) / 255f
        val lb = (color and 0xFF) / 255f
        for (py in top..bottom) {
            // Distances are measured from pixel centres.
            val fy = py + 0.5f
            val row = py * w
            for (px in left..right) {
                val fx = px + 0.5f
                var hwAt = 0f
                var best = Float.MAX_VALUE
                // Nearest segment of the sampled curve; its interpolated half-width goes with it.
                for (k in 0 until segs) {
                    val ax = xs[k]
                    val ay = ys[k]
                    val ex = xs[k + 1] - ax
                    val ey = ys[k + 1] - ay
                    val qx = fx - ax
                    val qy = fy - ay
                    val ll = ex * ex + ey * ey
                    // A zero-length segment is treated as a point to avoid dividing by zero.
                    val u = if (ll > 1e-6f) ((qx * ex + qy * ey) / ll).coerceIn(0f, 1f) else 0f
                    val rx = qx - ex * u
                    val ry = qy - ey * u
                    val d2 = rx * rx + ry * ry
                    if (d2 < best) {
                        val w0 = ws[k]
                        hwAt = w0 + (ws[k + 1] - w0) * u
                        best = d2
                    }
                }
                // Alpha is full inside hwAt - 0.75 px and zero beyond hwAt + 0.75 px.
                val alpha = (1f - smoothstep(hwAt - 0.75f, hwAt + 0.75f, sqrt(best))) * alphaMax
                // Near-zero coverage is skipped so untouched pixels are not rewritten through the
                // 8-bit round trip.
                if (alpha > 0.003f) {
                    val i = row + px
                    val p = rgb[i]
                    val mr = cMultiply(((p ushr 16) and 0xFF) / 255f, lr, alpha)
                    val mg = cMultiply(((p ushr 8) and 0xFF) / 255f, lg, alpha)
                    val mb = cMultiply((p and 0xFF) / 255f, lb, alpha)
                    rgb[i] = (to8(mr) shl 16) or (to8(mg) shl 8) or to8(mb)
                }
            }
        }
    }

    companion object {
        // When set, blush uses the mesh texture path (if loaded) and eyeliner uses the SDF stroke.
        @Volatile private var MESH_MAKEUP = true

        // Cheek landmark indices for the 2D blush fill.
        private val LEFT_CHEEK = intArrayOf(116, 111, 117, 118, 119, 120, 121, 126, 142)
        private val RIGHT_CHEEK = intArrayOf(345, 340, 346, 347, 348, 349, 350, 355, 371)

        // Eyeliner: upper-lash landmarks for both eyes.
        private val LASH_UP_0 = intArrayOf(133, 173, 157, 158, 159, 160, 161, 246, 33)
        private val LASH_UP_1 = intArrayOf(362, 398, 384, 385, 386, 387, 388, 466, 263)

        // Eye rings; their centroid tells which side of the lash is outer.
        private val EYE_RING_0 = intArrayOf(33, 246, 161, 160, 159, 158, 157, 173, 133, 155, 154, 153, 145, 144, 163, 7)
        private val EYE_RING_1 = intArrayOf(362, 398, 384, 385, 386, 387, 388, 466, 263, 249, 390, 373, 374, 380, 381, 382)

        // Eye-openness landmarks per eye.
        private val EAR_0 = intArrayOf(33, 160, 158, 133, 153, 144)
        private val EAR_1 = intArrayOf(362, 385, 387, 263, 373, 380)

        // Cheek fill ellipse semi-axes relative to the landmark extents.
        private const val FILL_X = 1.35f
        private const val FILL_Y = 1.35f
    }
}
