package com.torsarel.video_effects

import android.graphics.Path
import android.graphics.PointF
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

// This file shows part 7 of 12 of the FaceEffects class. It holds the lip and eye-iris
// makeup rendering: drawing lipstick over the lip mask, the lip liner, iris colouring,
// and the eye-openness helpers. The other parts supply the members listed below.
//
// Members used here, declared in other parts:
//   private fun lipTexForStyle(): MakeupTexture?
//   private fun pt(snap: FaceLandmarks.FaceSnapshot, idx: Int): PointF
//   private fun lightThin(y: Float, regionP85: Float): Float
//   private fun faceScale(kFace: Float, kFrame: Float): Float
//   private fun smoothstep(e0: Float, e1: Float, x: Float): Float
//   private fun s2l(v: Float): Float
//   private fun l2s(v: Float): Float
//   private fun cMultiply(b: Float, p: Float, a: Float): Float
//   private fun valNoise(x: Float, y: Float): Float
//   private fun setLum(c: FloatArray, l: Float, linear: Boolean)
//   private fun reanchorSat(c: FloatArray, tr: Float, tg: Float, tb: Float, y: Float, linear: Boolean)
//   private fun bboxOf(pts: List<PointF>, pad: Float, w: Int, h: Int): Bbox?
//   private fun rasterMask(path: Path, feather: Float, bb: Bbox, shader: Shader?, slot: Int, strokeWidth: Float = …)
//   private fun maskP85(rgb: IntArray, w: Int, bb: Bbox): Float
//   private fun pathOf(snap: FaceLandmarks.FaceSnapshot, idx: IntArray): Path
//   private fun smoothRing(list: List<PointF>, i: Int = …): List<PointF>
//   private fun drawLipsMesh(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, mesh: MakeupMesh, tex: MakeupTexture, color: Int, op: Float)
//   private fun clamp01(v: Float): Float
//   private fun lum(r: Float, g: Float, b: Float): Float
//   private fun lum709(r: Float, g: Float, b: Float): Float
//   private fun to8(v: Float): Int
class FaceEffects {

    /**
     * Lip makeup sub-style: "full", "ombre" (centre-rich fade) or "blurred" (sheer gradient
     * without specular or liner). Read by [drawLips].
     */
    @Volatile private var lipStyle: String = "full"

    /**
     * Lip finish ("matte", "satin", "gloss"). It scales the specular term in [drawLips]:
     * matte removes it, gloss raises it above the default.
     */
    @Volatile private var lipFinish: String = "satin"

    /**
     * Prebuilt makeup mesh, or null, in which case [drawLips] uses the classic path.
     */
    @Volatile private var makeupMesh: MakeupMesh? = null

    companion object {
        /**
         * Master switch for the dense-mesh makeup renderer. When it is off, or the mesh is
         * unavailable, [drawLips] falls back to the classic landmark path.
         */
        @Volatile private var MESH_MAKEUP = true

        /**
         * Points are in ring order, because they are joined in sequence into a closed path.
         */
        private val OUTER_LIPS = intArrayOf(61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291, 409, 270, 269, 267, 0,
            37, 39, 40, 185)
        /**
         * In ring order. This ring forms the mouth opening that the even-odd fill cuts out of the
         * lip ring.
         */
        private val INNER_LIPS = intArrayOf(78, 95, 88, 178, 87, 14, 317, 402, 318, 324, 308, 415, 310, 311, 312, 13,
            82, 81, 80, 191)
        /**
         * Four points around centre landmark 468. Their mean distance to it is the iris radius.
         */
        private val IRIS0_RING = intArrayOf(469, 470, 471, 472)
        /**
         * Four points around centre landmark 473.
         */
        private val IRIS1_RING = intArrayOf(474, 475, 476, 477)
        private val EYE_RING_0 = intArrayOf(33, 246, 161, 160, 159, 158, 157, 173, 133, 155, 154, 153, 145, 144, 163,
            7)
        private val EYE_RING_1 = intArrayOf(362, 398, 384, 385, 386, 387, 388, 466, 263, 249, 390, 373, 374, 380, 381,
            382)
        /**
         * Order must match earOf: entries 0 and 3 are the width, entries 1–5 and 2–4 are the
         * vertical pairs.
         */
        private val EAR_0 = intArrayOf(33, 160, 158, 133, 153, 144)
        private val EAR_1 = intArrayOf(362, 385, 387, 263, 373, 380)
    }

    // Bounding box of a masked region; [maskPx] holds the bbox-local mask with coverage in
    // the alpha byte.
    private class Bbox(val x0: Int, val y0: Int, val w: Int, val h: Int)

    /**
     * Coverage is in the alpha byte and must hold at least bb.w * bb.h entries for the current
     * box.
     */
    private lateinit var maskPx: IntArray
    /**
     * Also scales the liner's feather.
     */
    private var fw = 0f   // face scale (px) used for parameter scaling
    private val scratchPath = Path()

    private fun drawLips(
        rgb: IntArray, w: Int, h: Int,
        snap: FaceLandmarks.FaceSnapshot,
        color: Int, op: Float
    ) {
        // Mesh path: when the lip mesh and its texture are available, draw through them;
        // otherwise fall through to the classic path.
        if (MESH_MAKEUP) {
            val meshReady = makeupMesh   // read the volatile field once
            val tex = lipTexForStyle()
            if (meshReady?.feature(0) != null && tex != null) {
                drawLipsMesh(rgb, w, h, snap, meshReady, tex, color, op)
                return
            }
        }
        val lipPts = OUTER_LIPS.map { pt(snap, it) }
        val featherPx = 1.5f + faceScale(0.008f, 0.004f)
        // A null box means nothing is drawn, and the liner is skipped too.
        val bb = bboxOf(lipPts, 2f + featherPx, w, h) ?: return
        val ringPath = smoothRing(lipPts)
        val ring = ArrayList<PointF>(INNER_LIPS.size)
        for (k in INNER_LIPS) ring.add(pt(snap, k))
        val teethPath = smoothRing(ring)
        // even-odd = lip ring minus the mouth opening.
        val p = scratchPath; p.rewind(); p.fillType = Path.FillType.EVEN_ODD
        for ((i, q) in ringPath.withIndex()) { if (i == 0) p.moveTo(q.x, q.y) else p.lineTo(q.x, q.y) }; p.close()
        for ((i, q) in teethPath.withIndex()) { if (i == 0) p.moveTo(q.x, q.y) else p.lineTo(q.x, q.y) }; p.close()
        // Fills the bbox-local mask read below at row * bb.w + col.
        rasterMask(p, featherPx, bb, null, 0)

        // Computed before the loop writes to rgb, so it measures the untinted lips.
        val lipP85 = maskP85(rgb, w, bb)
        // Target colour converted to linear once; the blend below works in linear.
        val tcL = s2l(((color shr 16) and 0xFF) / 255f)
        val tcG = s2l(((color shr 8) and 0xFF) / 255f)
        val tcB = s2l((color and 0xFF) / 255f)

        val lipStyle = this.lipStyle
        val lipFinish = this.lipFinish
        // Any finish string other than "matte" or "gloss" gets the satin value 0.5.
        var finishSpec = if (lipFinish == "matte") 0.0f
            else if (lipFinish == "gloss") 1.25f else 0.5f     // matte: no specular; gloss above the default
        // The blurred style is a sheer gradient without specular.
        if (lipStyle == "blurred") finishSpec = 0f

        val fcx = lipPts.map { it.x }.average().toFloat()
        val fcy = lipPts.map { it.y }.average().toFloat()
        var distSum = 0f
        for (q in lipPts) distSum += hypot(q.x - fcx, q.y - fcy)
        // Mean distance from the centroid to the outer lip points, at least 1 so the divisions by
        // sph below never divide by zero. If the points average 40 px from the centre, then t is 1
        // at 40 px.
        val sph = max(1f, distSum / lipPts.size)
        // Key light direction, turned with head yaw when the pose is known.
        val lx0 = if (snap.hasPose) -0.4f + (snap.headYaw * 0.01f).coerceIn(-0.5f, 0.5f) else -0.4f
        val ly0 = -0.5f; val lz0 = 0.78f
        val ll = sqrt(lx0 * lx0 + ly0 * ly0 + lz0 * lz0)
        val lx = lx0 / ll; val ly = ly0 / ll; val lz = lz0 / ll

        for (row in 0 until bb.h) {
            val py = bb.y0 + row
            val mBase = row * bb.w
            val dBase = py * w + bb.x0
            for (col in 0 until bb.w) {
                val raw = (maskPx[mBase + col] ushr 24) and 0xFF
                if (raw == 0) continue
                val dx = bb.x0 + col - fcx; val dy = py - fcy
                val t = hypot(dx, dy) / sph
                // Ombre is 0.6 at the centre and reaches 1 at t ≈ 0.73. Blurred is 1 up to t =
                // 0.45 and 0 from t = 1.05. Full is 1.15 at the centre and 1.0 from t = 1 outward.
                val grad = if (lipStyle == "ombre") clamp01(0.6f + min(t, 1.2f) * 0.55f) else
                    if (lipStyle == "blurred") 1f - smoothstep(0.45f, 1.05f, t) else (1f - smoothstep(0.55f, 1f, t)) * 0.15f + 1f
                val cov = raw / 255f
                val a = cov * op * grad
                // Zero alpha, for example op = 0, leaves the pixel unchanged.
                if (a <= 0f) continue
                val si = dBase + col
                val sp = rgb[si]
                val r0 = ((sp shr 16) and 0xFF) / 255f; val g0 = ((sp shr 8) and 0xFF) / 255f; val b0 = (sp and 0xFF) / 255f
                // Capped at 1 because the full style's grad of up to 1.15 can push alpha past 1.
                val scalar = (a * lightThin(lum(r0, g0, b0), lipP85)).coerceAtMost(1f)
                // Specular on a dome-shaped lip normal plus a rim term, scaled by the finish.
                val spec = if (finishSpec > 0f) {
                    val nx = dx / sph; val ny = dy / sph
                    // Dome normal (nx, ny, 1.3). At the centre nz is 1 and rim is 0. At t = 1, nz
                    // = 1.3 / √2.69 ≈ 0.79, so rim ≈ 0.21.
                    val nl = sqrt(nx * nx + ny * ny + 1.3f * 1.3f)
                    val nz = 1.3f / nl
                    val ndl = (nx / nl * lx + ny / nl * ly + nz * lz).coerceAtLeast(0f)
                    val ndl2 = ndl * ndl
                    val rim = 1f - nz
                    (ndl2 * ndl2 * ndl2 * (valNoise(nx * 14f, ny * 3f) * 0.7f + 0.65f) * 0.55f +
                        rim * rim * rim * 0.18f) * finishSpec * cov * op
                } else 0f
                val r0L = s2l(r0); val g0L = s2l(g0); val b0L = s2l(b0)
                val tyL = lum709(r0L, g0L, b0L)
                // Takes the pixel's own luminance so the existing shading survives, then pulls
                // saturation back toward the target colour.
                val colorL = floatArrayOf(tcL, tcG, tcB); setLum(colorL, tyL, true); reanchorSat(colorL, tcL, tcG, tcB, tyL, true)
                var r1L = r0L + (colorL[0] - r0L) * scalar
                var g1L = g0L + (colorL[1] - g0L) * scalar
                var b1L = b0L + (colorL[2] - b0L) * scalar
                // Specular screened over the tinted colour, in linear.
                if (spec > 0f) { r1L += (1f - r1L) * spec; g1L += (1f - g1L) * spec; b1L += (1f - b1L) * spec }
                rgb[si] = (to8(l2s(r1L)) shl 16) or (to8(l2s(g1L)) shl 8) or to8(l2s(b1L))
            }
        }
        // The liner rewinds scratchPath, so it runs only after the lip pass is done.
        if (lipStyle != "blurred") drawLipLiner(rgb, w, h, lipPts, fcx, fcy, color, op)
    }

    private fun drawLipLiner(
        rgb: IntArray, w: Int, h: Int, outerPts: List<PointF>,
        fcx: Float, fcy: Float, color: Int, op: Float
    ) {
        // Liner width never drops below 1.5 px.
        val wd = max(1.5f, faceScale(0.012f, 0.006f))
        val feather = 1f + fw * 0.003f
        // Pull the outline inward by half the liner width.
        val ring = ArrayList<PointF>(outerPts.size)
        for (o in outerPts) {
            val dx = fcx - o.x; val dy = fcy - o.y
            // The floor keeps a point that lies on the centroid from dividing by zero.
            val len = max(0.001f, hypot(dx, dy))
            ring.add(PointF(o.x + dx / len * wd * 0.5f, o.y + dy / len * wd * 0.5f))
        }
        val bb = bboxOf(ring, wd + feather + 2f, w, h) ?: return
        val lp = scratchPath; lp.rewind(); lp.fillType = Path.FillType.WINDING
        for ((i, q) in ring.withIndex()) { if (i == 0) lp.moveTo(q.x, q.y) else lp.lineTo(q.x, q.y) }; lp.close()
        rasterMask(lp, feather, bb, null, -1, wd)

        val linerA = 0.45f
        // Liner colour is 55% of the lip colour and is multiplied in sRGB, not linear, at most
        // 0.45 * op.
        val tcR = ((color shr 16) and 0xFF) / 255f * 0.55f
        val tcG = ((color shr 8) and 0xFF) / 255f * 0.55f
        val tcB = (color and 0xFF) / 255f * 0.55f
        for (row in 0 until bb.h) {
            val mBase = row * bb.w
            val dBase = (bb.y0 + row) * w + bb.x0
            for (col in 0 until bb.w) {
                val raw = (maskPx[mBase + col] ushr 24) and 0xFF
                if (raw == 0) continue
                val a = (raw / 255f) * op * linerA
                if (a <= 0f) continue
                val si = dBase + col
                val sp = rgb[si]
                val r0 = ((sp shr 16) and 0xFF) / 255f; val g0 = ((sp shr 8) and 0xFF) / 255f; val b0 = (sp and 0xFF) / 255f
                val r1 = cMultiply(r0, tcR, a); val g1 = cMultiply(g0, tcG, a); val b1 = cMultiply(b0, tcB, a)
                rgb[si] = (to8(r1) shl 16) or (to8(g1) shl 8) or to8(b1)
            }
        }
    }

    // ---- Eye colour: tint the iris annulus inside the eye opening ----
    private fun drawEyeColor(
        rgb: IntArray, w: Int, h: Int,
        snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float
    ) {
        // First iris is gated by the right-eye blink, the second by the left.
        drawOneIris(rgb, w, h, snap, color, op, 468, IRIS0_RING, EYE_RING_0, EAR_0,
            snap.blinkRight, 1)
        // The second iris uses its own raster slot and eye ring, so both eyes are masked
        // separately.
        drawOneIris(rgb, w, h, snap, color, op, 473, IRIS1_RING, EYE_RING_1, EAR_1,
            snap.blinkLeft, 2)
    }

    private fun drawOneIris(
        rgb: IntArray, w: Int, h: Int,
        snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float,
        centerIdx: Int, ringIdx: IntArray, eyeRing: IntArray, earIdx: IntArray,
        blinkAmount: Float, rasterSlot: Int
    ) {
        val c = pt(snap, centerIdx)
        var r = 0f
        for (k in ringIdx) { val q = pt(snap, k); r += hypot(q.x - c.x, q.y - c.y) }
        r /= ringIdx.size
        // Irises under 2 px in radius are skipped.
        if (r < 2f) return

        // Eye-opening gate: blink blendshape when present, else the eye aspect ratio.
        // Scales the whole tint.
        val openF = eyeOpenGate(snap, earIdx, blinkAmount) * op
        if (openF <= 0f) return

        // With r = 10, the pupil radius is 4.2 and the box spans about 25 px square before
        // clipping.
        val rEye = r * 0.42f; val feather = r * 1.25f          // pupil radius; bbox half-size
        val bb = bboxOf(listOf(PointF(c.x - feather, c.y - feather),
            PointF(c.x + feather, c.y + feather)), 0f, w, h) ?: return
        // The mask is the eye opening, not the iris, so the lids clip the tint. Feather is 12% of
        // the iris radius.
        rasterMask(pathOf(snap, eyeRing), r * 0.12f, bb, null, rasterSlot)

        val tr = s2l(((color shr 16) and 0xFF) / 255f)
        val tg = s2l(((color shr 8) and 0xFF) / 255f)
        val tb = s2l((color and 0xFF) / 255f)
        for (row in 0 until bb.h) {
            val mBase = row * bb.w
            val dBase = (bb.y0 + row) * w + bb.x0
            for (col in 0 until bb.w) {
                val rawEye = (maskPx[mBase + col] ushr 24) and 0xFF
                if (rawEye == 0) continue
                val wEye = rawEye / 255f                                   // eye-opening mask
                val px = bb.x0 + col; val py = bb.y0 + row
                val d = hypot(px - c.x, py - c.y)
                val ring = smoothstep(r, r * 0.92f, d)              // 1 inside the iris, 0 past its edge
                if (ring <= 0f) continue
                val iris = smoothstep(rEye * 0.8f, rEye, d)         // 0 over the pupil, 1 outside it
                val si = dBase + col
                val sp = rgb[si]
                val r0 = ((sp shr 16) and 0xFF) / 255f; val g0 = ((sp shr 8) and 0xFF) / 255f; val b0 = (sp and 0xFF) / 255f
                // Luminance up to 0.80 is fully tinted, and from 0.92 it is left alone.
                val skin = smoothstep(0.80f, 0.92f, lum(r0, g0, b0))
                val af = ring * iris * (1f - skin) * wEye * openF           // bright pixels are left untouched
                if (af <= 0f) continue
                val r0L = s2l(r0); val g0L = s2l(g0); val b0L = s2l(b0)
                val ty = lum709(r0L, g0L, b0L)
                var r1c = tr; var g1c = tg; var b1c = tb
                val c = floatArrayOf(r1c, g1c, b1c); setLum(c, ty, true); reanchorSat(c, tr, tg, tb, ty, true)
                r1c = r0L + (c[0] - r0L) * af; g1c = g0L + (c[1] - g0L) * af; b1c = b0L + (c[2] - b0L) * af
                rgb[si] = (to8(l2s(r1c)) shl 16) or (to8(l2s(g1c)) shl 8) or to8(l2s(b1c))
            }
        }
    }

    // Eye aspect ratio from six eye landmarks: vertical openings over twice the width.
    private fun earOf(snap: FaceLandmarks.FaceSnapshot, idx: IntArray): Float {
        val p0 = pt(snap, idx[0])
        val p1 = pt(snap, idx[1])
        val p2 = pt(snap, idx[2])
        val p3 = pt(snap, idx[3])
        val p4 = pt(snap, idx[4])
        val p5 = pt(snap, idx[5])
        val v1 = hypot(p1.x - p5.x, p1.y - p5.y)
        val v2 = hypot(p2.x - p4.x, p2.y - p4.y)
        val hz = hypot(p0.x - p3.x, p0.y - p3.y)
        // A collapsed width returns 0, which the gate treats as a closed eye.
        if (hz < 0.001f) return 0f
        // With verticals of 6 and 6 and a width of 30, EAR = 12 / 60 = 0.2, which gives a gate of
        // 0.
        return (v1 + v2) / (hz * 2f)
    }

    private fun eyeOpenGate(snap: FaceLandmarks.FaceSnapshot, ear: IntArray, blink: Float): Float {
        // Blink up to 0.35 counts as fully open, and from 0.6 the gate is 0.
        if (snap.hasBlend) return 1f - smoothstep(0.35f, 0.6f, blink)
        // EAR below 0.2 counts as closed, and from 0.25 as fully open.
        return smoothstep(0.2f, 0.25f, earOf(snap, ear))
    }

}
