/*
 * Warps a face in a packed-RGB frame using face landmarks, combining eye enlargement, lip
 * plumping, nose narrowing, face slimming and chin shortening in one per-pixel pass. Callers set
 * the five volatile target strengths; advanceSmoothing eases the private smoothed copies toward
 * them, and apply reads only those smoothed copies. apply snapshots the frame into a reused
 * buffer, sums each effect's displacement vector per pixel, scales it by a face-shaped gate, caps
 * it, and replaces the pixel with a Catmull-Rom sample of the snapshot at the displaced point. The
 * polygon scratch arrays, fw/fh and srcCopy are plain fields that each apply call overwrites.
 */
package com.torsarel.video_effects

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class FaceWarp {
    /**
     * Target strengths; only values above zero count as active. They take effect in apply only
     * after advanceSmoothing has moved the smoothed copies toward them, so without
     * advanceSmoothing calls apply changes nothing.
     */
    @Volatile var eyeEnlarge: Float = 0f
    @Volatile var faceSlim: Float = 0f
    @Volatile var noseNarrow: Float = 0f
    @Volatile var lipPlump: Float = 0f
    @Volatile var chinShorten: Float = 0f

    // Smoothed (per-frame eased) effective values
    private var smEyeEnlarge = 0f
    private var smFaceSlim = 0f
    private var smNoseNarrow = 0f
    private var smLipPlump = 0f
    private var smChinShorten = 0f

    /**
     * Snapshot of the input frame; samples read from here so pixels already written this frame
     * never feed later samples. Reallocated only when the pixel count changes.
     */
    private var srcCopy = IntArray(0)
    /**
     * Frame size as floats, set at the start of apply; px, py and buildFacePolygon scale
     * normalized landmark coordinates by these.
     */
    private var fw = 0f
    private var fh = 0f

    // scratch polygon built per frame
    private val polyX = FloatArray(FACE_OVAL.size)
    private val polyY = FloatArray(FACE_OVAL.size)
    private var polyMinX = 0f; private var polyMinY = 0f
    private var polyMaxX = 0f; private var polyMaxY = 0f

    /**
     * Also checks the smoothed values so a fade-out keeps running until every eased value has
     * snapped to zero.
     */
    fun hasActiveEffect(): Boolean =
        eyeEnlarge > 0f || faceSlim > 0f || noseNarrow > 0f || lipPlump > 0f || chinShorten > 0f ||
            smEyeEnlarge > 0f || smFaceSlim > 0f || smNoseNarrow > 0f || smLipPlump > 0f || smChinShorten > 0f

    /**
     * Hermite ease of x between e0 and e1. Reversed edges invert the ramp: smoothstep(1, 0.85,
     * 0.925) gives t = 0.5 and returns 0.5.
     */
    private fun smoothstep(e0: Float, e1: Float, x: Float): Float {
        if (e0 == e1) return if (x < e0) 0f else 1f
        val t = ((x - e0) / (e1 - e0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    /**
     * Call once per frame; each call closes a quarter of the remaining gap to the target. Once
     * nothing is active, the snapshot buffer is released.
     */
    fun advanceSmoothing() {
        smEyeEnlarge = ease(smEyeEnlarge, eyeEnlarge)
        smFaceSlim = ease(smFaceSlim, faceSlim)
        smNoseNarrow = ease(smNoseNarrow, noseNarrow)
        smLipPlump = ease(smLipPlump, lipPlump)
        smChinShorten = ease(smChinShorten, chinShorten)
        if (srcCopy.isNotEmpty() && !hasActiveEffect()) srcCopy = IntArray(0)
    }

    /**
     * Exponential step with EMA 0.25: from 0 toward 1 it gives 0.25, 0.4375, 0.578, and it jumps
     * to the target once within SNAP_EPS, so values reach exactly 0 or the target instead of
     * approaching forever.
     */
    private fun ease(s: Float, target: Float): Float {
        val n = s + (target - s) * EMA
        return if (abs(n - target) < SNAP_EPS) target else n
    }

    private fun px(snap: FaceLandmarks.FaceSnapshot, idx: Int) = snap.xy[idx * 2] * fw
    private fun py(snap: FaceLandmarks.FaceSnapshot, idx: Int) = snap.xy[idx * 2 + 1] * fh

    /** Build padded FACE_OVAL polygon + bbox. Returns false if any index missing. */
    private fun buildFacePolygon(snap: FaceLandmarks.FaceSnapshot, fcx: Float, fcy: Float): Boolean {
        // Each vertex is scaled away from (fcx, fcy) by FACE_PAD, so a point 100 px right of
        // centre lands at 106 px. The bounding box limits apply's pixel loop.
        val n = FACE_OVAL.size
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        for (k in 0 until n) {
            val id = FACE_OVAL[k]
            val ix = id * 2; val iy = ix + 1
            // The bounds check only covers the y index, which is the larger of the two.
            if (iy >= snap.xy.size) return false
            var x = snap.xy[ix] * fw
            var y = snap.xy[iy] * fh
            // pad outward from the face center
            x = fcx + (x - fcx) * FACE_PAD
            y = fcy + (y - fcy) * FACE_PAD
            polyX[k] = x; polyY[k] = y
            if (x < minX) minX = x; if (x > maxX) maxX = x
            if (y < minY) minY = y; if (y > maxY) maxY = y
        }
        polyMinX = minX; polyMinY = minY; polyMaxX = maxX; polyMaxY = maxY
        return true
    }

    // Combined face gate: inscribed ellipse -> 1. Else point-in-poly;
    // if inside, smooth fade from boundary inward over `feather` px.
    private fun faceGate(x: Float, y: Float, fcx: Float, fcy: Float, inRx: Float, inRy: Float, feather: Float): Float {
        // Inside the inscribed ellipse the gate is 1 without any polygon test. Outside it, points
        // off the polygon get 0, and points inside get a ramp by distance to the edge: with faceWL
        // 200 the feather is 10 px, so a point 5 px inside gets 0.5.
        val a = (x - fcx) / inRx; val b = (y - fcy) / inRy
        if (a * a + b * b <= 1f) return 1f
        if (!pointInPoly(x, y)) return 0f
        return smoothstep(0f, feather, distToPoly(x, y))
    }

    // Elliptical gate used when the face polygon can't be built.
    private fun legacyEllipseGate(x: Float, y: Float, fcx: Float, fcy: Float, erx: Float, ery: Float): Float {
        // Normalized elliptical radius s; full strength up to 0.85, fading smoothly to 0 at the
        // ellipse edge.
        val a = (x - fcx) / erx; val b = (y - fcy) / ery
        val s = sqrt(a * a + b * b)
        if (s >= 1f) return 0f
        return smoothstep(1f, 0.85f, s)
    }

    /**
     * Even-odd ray casting: counts edges that cross the horizontal line through y to the right of
     * x. The straddle test makes yj - yi nonzero before the division.
     */
    private fun pointInPoly(x: Float, y: Float): Boolean {
        var inside = false
        val n = polyX.size
        var j = n - 1
        var i = 0
        while (i < n) {
            val yi = polyY[i]; val yj = polyY[j]
            if (((yi > y) != (yj > y))) {
                val xInt = polyX[i] + (polyX[j] - polyX[i]) * (y - yi) / (yj - yi)
                if (x < xInt) inside = !inside
            }
            j = i; i++
        }
        return inside
    }

    /**
     * Starting j at the last vertex includes the closing edge. distToSeg returns squared
     * distances, so one sqrt is taken on the minimum.
     */
    private fun distToPoly(x: Float, y: Float): Float {
        var best = Float.MAX_VALUE
        val n = polyX.size
        var j = n - 1
        var i = 0
        while (i < n) {
            val d = distToSeg(x, y, polyX[j], polyY[j], polyX[i], polyY[i])
            if (d < best) best = d
            j = i; i++
        }
        return sqrt(best)
    }

    /**
     * Edits rgb in place. Returns without touching it when nothing is active, fewer than 478
     * landmarks are present (indices up to 473 are read), or the frame is under 2x2.
     */
    fun apply(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot) {
        if (!hasActiveEffect()) return
        if (snap.count < 478) return
        if (w < 2 || h < 2) return

        fw = w.toFloat(); fh = h.toFloat()
        val n = w * h
        if (srcCopy.size != n) srcCopy = IntArray(n)
        System.arraycopy(rgb, 0, srcCopy, 0, n)
        val src = srcCopy

        // ---- face geometry ----
        val xL = px(snap, 234); val yL = py(snap, 234)   // left cheek
        val xR = px(snap, 454); val yR = py(snap, 454)   // right cheek
        val xT = px(snap, 10); val yT = py(snap, 10)     // forehead
        val xB = px(snap, 152); val yB = py(snap, 152)   // chin
        // Face width from cheek to cheek and height from forehead to chin, floored at 1 so later
        // divisions and radii stay positive. The centre takes x from the cheeks and y from the
        // forehead and chin.
        val faceWL = hypot(xR - xL, yR - yL).coerceAtLeast(1f)
        val faceHL = hypot(xB - xT, yB - yT).coerceAtLeast(1f)
        val fcx = (xL + xR) * 0.5f
        val fcy = (yT + yB) * 0.5f
        // Final cap on the summed displacement (10% of face width); primCap caps each effect's own
        // peak (6%).
        val maxDisp = faceWL * 0.1f
        // per-effect displacement cap
        val primCap = faceWL * WARP_PRIM_CAP

        // Gate: whole-face polygon when available; ovalRx/ovalRy are used only when it isn't.
        val usePoly = buildFacePolygon(snap, fcx, fcy)
        val ovalRx = faceWL * 0.62f
        val ovalRy = faceHL * 0.58f
        val inRx = (faceWL * FACE_INSCRIBE_X).coerceAtLeast(1f)
        val inRy = (faceHL * FACE_INSCRIBE_Y).coerceAtLeast(1f)
        val feather = (faceWL * FACE_FEATHER).coerceAtLeast(1f)

        // ---- per-effect geometry precomputed once (Eye Enlarge) ----
        val iLx = px(snap, 468); val iLy = py(snap, 468)
        val iRx = px(snap, 473); val iRy = py(snap, 473)
        // Eye width from the two corner landmarks; each lens radius is 0.9 of that, at least 0.9
        // px.
        val lEyeW = hypot(px(snap, 133) - px(snap, 33), py(snap, 133) - py(snap, 33))
        val rEyeW = hypot(px(snap, 263) - px(snap, 362), py(snap, 263) - py(snap, 362))
        val lensRxL = max(1f, lEyeW) * 0.9f
        val lensRxR = max(1f, rEyeW) * 0.9f

        // base effective strengths (eased), then bounded-request scaling by geometry
        var eyeEff = smEyeEnlarge * 0.25f
        // A radial lens moves a point by R * eff * u * (1 - u)^2, which peaks at 4/27 R * eff at u
        // = 1/3. Example: R 40 and eyeEff 0.25 request 1.48 px, under a 12 px primCap at faceWL
        // 200, so the strength is kept; larger requests are scaled down to exactly primCap.
        val eyeReq = max(lensRxL, lensRxR) * eyeEff * WARP_PEAK_SHAPE
        if (eyeReq > primCap) eyeEff *= primCap / eyeReq

        // ---- Lip Plump ----
        val mLx = px(snap, 61); val mRx = px(snap, 291)
        // Mouth centre takes x from the two corner landmarks and y from landmarks 0 and 17.
        val mCx = (mLx + mRx) * 0.5f; val mCy = (py(snap, 0) + py(snap, 17)) * 0.5f
        val mouthW = max(1f, abs(mRx - mLx))
        val lRx = mouthW * 0.6f
        val lipReq = lRx * (smLipPlump * 0.18f) * WARP_PEAK_SHAPE
        var lipStrength = smLipPlump * 0.18f
        if (lipReq > primCap) lipStrength *= primCap / lipReq

        // ---- Nose Narrow (lateral horizontal merge, nose-local) ----
        val noseX = px(snap, 4)
        val noseCy = (py(snap, 6) + py(snap, 2)) * 0.5f
        val noseRx = faceWL * 0.14f
        val noseRy = faceHL * 0.20f
        // Same peak-limiting as the eyes, using the horizontal nose radius.
        val noseReq = noseRx * (smNoseNarrow * 0.20f) * WARP_PEAK_SHAPE
        var noseStrength = smNoseNarrow * 0.20f
        if (noseReq > primCap) noseStrength *= primCap / noseReq

        // ---- Face Slim (X-only cheek/jaw squeeze) ----
        val jawCy = fcy + faceHL * 0.12f
        val jawRx = faceWL * 0.58f
        val jawRy = faceHL * 0.50f
        val slimReq = jawRx * (smFaceSlim * 0.12f) * WARP_PEAK_SHAPE
        var slimStrength = smFaceSlim * 0.12f
        if (slimReq > primCap) slimStrength *= primCap / slimReq

        // ---- Chin Shorten (downward pull -> shorten chin), capped at primCap ----
        var chinEff = faceHL * 0.10f * smChinShorten
        // Chin displacement peaks at the gate centre (u = 0), so the cap is on chinEff itself.
        // Example: faceHL 250 and faceWL 200 request 25 px, which is cut to 12.
        if (chinEff > primCap) chinEff = primCap

        // chin gate center/radii (chin lower lip -> jaw bottom)
        val chinCy = (py(snap, 17) + yB) * 0.5f
        val chinRx = faceWL * 0.28f
        val chinRy = faceHL * 0.22f

        // ---- per-pixel single-pass composite ----
        // Loop over the polygon bbox, or the oval bbox when the polygon is unavailable.
        val x0 = if (usePoly) max(0, polyMinX.toInt()) else max(0, (fcx - ovalRx).toInt())
        val x1 = if (usePoly) min(w, polyMaxX.toInt() + 1) else min(w, (fcx + ovalRx).toInt() + 1)
        val y0 = if (usePoly) max(0, polyMinY.toInt()) else max(0, (fcy - ovalRy).toInt())
        val y1 = if (usePoly) min(h, polyMaxY.toInt() + 1) else min(h, (fcy + ovalRy).toInt() + 1)

        for (y in y0 until y1) {
            val fy = y.toFloat()
            val rowBase = y * w
            for (x in x0 until x1) {
                val fx = x.toFloat()
                var dispX = 0f; var dispY = 0f

                // Eye Enlarge (both eyes)
                if (eyeEff > 0f) {
                    // Subtracting the offset samples closer to the iris centre, which magnifies
                    // the eye; the (1 - u)^2 falloff reaches 0 at the lens rim. The two eye lenses
                    // add together where they overlap.
                    var dx = fx - iLx; var dy = fy - iLy
                    var u = sqrt(dx * dx + dy * dy) / lensRxL
                    if (u < 1f) {
                        val m = 1f - u
                        val s = eyeEff * m * m
                        dispX -= dx * s
                        dispY -= dy * s
                    }
                    dx = fx - iRx; dy = fy - iRy
                    u = sqrt(dx * dx + dy * dy) / lensRxR
                    if (u < 1f) {
                        val m = 1f - u
                        val s = eyeEff * m * m
                        dispX -= dx * s
                        dispY -= dy * s
                    }
                }

                // Lip Plump
                if (lipStrength > 0f) {
                    val dx = fx - mCx; val dy = fy - mCy
                    val u = sqrt(dx * dx + dy * dy) / lRx
                    if (u < 1f) {
                        val m = 1f - u
                        val s = lipStrength * m * m
                        dispX -= dx * s
                        dispY -= dy * s
                    }
                }

                // Nose Narrow (push lateral toward nose center, sign: + so pixel comes FROM away -> narrows)
                if (noseStrength > 0f) {
                    val dx = fx - noseX
                    val a = dx / noseRx; val b = (fy - noseCy) / noseRy
                    val u = sqrt(a * a + b * b)
                    if (u < 1f) {
                        val m = 1f - u
                        // Horizontal only: a pixel right of the nose (dx > 0) samples farther
                        // right, which draws the sides inward. Face Slim below uses the same
                        // scheme around fcx and jawCy.
                        dispX += dx * noseStrength * (m * m)
                    }
                }

                // Face Slim (squeeze laterally toward jaw center)
                if (slimStrength > 0f) {
                    val dx = fx - fcx
                    val a = dx / jawRx; val b = (fy - jawCy) / jawRy
                    val u = sqrt(a * a + b * b)
                    if (u < 1f) {
                        val m = 1f - u
                        dispX += dx * slimStrength * (m * m)
                    }
                }

                // Chin Shorten (pull content downward => shorten chin)
                if (chinEff > 0f) {
                    val a = (fx - fcx) / chinRx; val b = (fy - chinCy) / chinRy
                    val u = sqrt(a * a + b * b)
                    if (u < 1f) {
                        val m = 1f - u
                        // Positive dispY makes the pixel take its colour from lower in the source,
                        // by up to chinEff at the gate centre.
                        dispY += (m * m) * chinEff
                    }
                }

                val magSq = dispX * dispX + dispY * dispY
                // Skipping tiny displacements before the gate avoids the polygon tests for most
                // pixels, which the gate would only shrink further.
                if (magSq < 0.25f) continue // skip displacements under 0.5 px

                val gate = if (usePoly) {
                    faceGate(fx, fy, fcx, fcy, inRx, inRy, feather)
                } else {
                    legacyEllipseGate(fx, fy, fcx, fcy, ovalRx, ovalRy)
                }
                if (gate <= 0f) continue

                // The gate scales the whole vector, so the result can drop under 0.5 px and is
                // checked again. Capping to maxDisp keeps the direction.
                dispX *= gate; dispY *= gate
                val mag = sqrt(dispX * dispX + dispY * dispY)
                if (mag < 0.5f) continue
                if (mag > maxDisp) { val s = maxDisp / mag; dispX *= s; dispY *= s }

                // backward sample at p + d
                val sx = fx + dispX
                val sy = fy + dispY
                rgb[rowBase + x] = sampleCatmull(src, w, h, sx, sy)
            }
        }
    }

    // Per-channel 4x4 Catmull-Rom over 16 edge-reflected taps
    private fun sampleCatmull(src: IntArray, w: Int, h: Int, sx: Float, sy: Float): Int {
        // Taps run from floor - 1 to floor + 2 on each axis, with out-of-frame indices mirrored by
        // reflect. Each channel is interpolated along four rows with tx, then down the column with
        // ty, and rounded with clampB. The result packs only the three channels as 0xRRGGBB.
        val fx = floor(sx); val fy = floor(sy)
        val tx = sx - fx; val ty = sy - fy
        val ix = fx.toInt(); val iy = fy.toInt()
        val x0 = reflect(ix - 1, w); val x1 = reflect(ix, w); val x2 = reflect(ix + 1, w); val x3 = reflect(ix + 2, w)
        val y0 = reflect(iy - 1, h); val y1 = reflect(iy, h); val y2 = reflect(iy + 1, h); val y3 = reflect(iy + 2, h)
        val r0 = clampB(cubic(rowR(src, y0 * w, x0, x1, x2, x3, tx), rowR(src, y1 * w, x0, x1, x2, x3, tx),
            rowR(src, y2 * w, x0, x1, x2, x3, tx), rowR(src, y3 * w, x0, x1, x2, x3, tx), ty))
        val g0 = clampB(cubic(rowG(src, y0 * w, x0, x1, x2, x3, tx), rowG(src, y1 * w, x0, x1, x2, x3, tx),
            rowG(src, y2 * w, x0, x1, x2, x3, tx), rowG(src, y3 * w, x0, x1, x2, x3, tx), ty))
        val b0 = clampB(cubic(rowB(src, y0 * w, x0, x1, x2, x3, tx), rowB(src, y1 * w, x0, x1, x2, x3, tx),
            rowB(src, y2 * w, x0, x1, x2, x3, tx), rowB(src, y3 * w, x0, x1, x2, x3, tx), ty))
        return (r0 shl 16) or (g0 shl 8) or b0
    }

    private fun rowR(src: IntArray, base: Int, x0: Int, x1: Int, x2: Int, x3: Int, tx: Float): Float =
        cubic(((src[base + x0] ushr 16) and 0xFF).toFloat(), ((src[base + x1] ushr 16) and 0xFF).toFloat(),
            ((src[base + x2] ushr 16) and 0xFF).toFloat(), ((src[base + x3] ushr 16) and 0xFF).toFloat(), tx)

    private fun rowG(src: IntArray, base: Int, x0: Int, x1: Int, x2: Int, x3: Int, tx: Float): Float =
        cubic(((src[base + x0] ushr 8) and 0xFF).toFloat(), ((src[base + x1] ushr 8) and 0xFF).toFloat(),
            ((src[base + x2] ushr 8) and 0xFF).toFloat(), ((src[base + x3] ushr 8) and 0xFF).toFloat(), tx)

    private fun rowB(src: IntArray, base: Int, x0: Int, x1: Int, x2: Int, x3: Int, tx: Float): Float =
        cubic((src[base + x0] and 0xFF).toFloat(), (src[base + x1] and 0xFF).toFloat(),
            (src[base + x2] and 0xFF).toFloat(), (src[base + x3] and 0xFF).toFloat(), tx)

    /**
     * Drops the snapshot buffer; the next apply allocates it again.
     */
    fun dispose() {
        srcCopy = IntArray(0)
    }

    // Round to nearest and clamp to a 0..255 channel value
    private fun clampB(v: Float): Int {
        // Adding 0.5 before truncation rounds to nearest for non-negative values; Catmull-Rom
        // overshoot beyond 0..255 is clamped.
        val i = (v + 0.5f).toInt()
        if (i < 0) return 0
        if (i > 255) return 255
        return i
    }

    // Catmull-Rom interpolation between p1 and p2
    private fun cubic(p0: Float, p1: Float, p2: Float, p3: Float, t: Float): Float =
        p1 + 0.5f * t * (p2 - p0 + t * (2f * p0 - 5f * p1 + 4f * p2 - p3 + ((p1 - p2) * 3f + p3 - p0) * t))

    /**
     * Returns the squared distance to the closest point on segment A-B. Segments shorter than
     * 0.001 px are treated as point A, which avoids dividing by a near-zero length.
     */
    private fun distToSeg(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float {
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        val t: Float
        if (len2 <= 1e-6f) {
            t = 0f
        } else {
            var tt = ((px - ax) * dx + (py - ay) * dy) / len2
            if (tt < 0f) tt = 0f else if (tt > 1f) tt = 1f
            t = tt
        }
        val cx = ax + t * dx; val cy = ay + t * dy
        val ex = px - cx; val ey = py - cy
        return ex * ex + ey * ey
    }

    // Mirror an out-of-range index back into [0, n), then clamp
    private fun reflect(i: Int, n: Int): Int {
        // Edge-mirrors with the border pixel repeated: -1 gives 0, -2 gives 1, n gives n - 1.
        // Indices still out of range after one mirror are clamped.
        var r = i
        if (r < 0) r = -r - 1
        if (r >= n) r = n * 2 - 1 - r
        if (r < 0) return 0
        if (r >= n) return n - 1
        return r
    }

    companion object {
        private const val WARP_PRIM_CAP = 0.06f
        /**
         * Fraction of the gap to the target closed per advanceSmoothing call.
         */
        private const val EMA = 0.25f
        private const val SNAP_EPS = 0.001f
        /**
         * Radii of the full-strength inner ellipse, as fractions of face width and height.
         */
        private const val FACE_INSCRIBE_X = 0.38f   // inscribed full-gate rx
        private const val FACE_INSCRIBE_Y = 0.42f   // inscribed full-gate ry
        private const val FACE_FEATHER = 0.05f      // fade-band px = faceWL * this
        private const val WARP_PEAK_SHAPE = 0.14814815f // peak of u*(1-u)^2 (4/27, at u = 1/3)

        // face oval landmark indices
        private val FACE_OVAL = intArrayOf(
            10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288,
            397, 365, 379, 378, 400, 377, 152, 148, 176, 149, 150, 136,
            172, 58, 132, 93, 234, 127, 162, 21, 54, 103, 67, 109
        )
        // padding factor applied to the face polygon around its center
        private const val FACE_PAD = 1.06f
    }
}
