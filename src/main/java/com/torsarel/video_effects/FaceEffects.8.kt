package com.torsarel.video_effects

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class FaceEffects {

    // Accessory composite scratch.
    private var argb = IntArray(0)        // ARGB roundtrip for accessory composite
    private var bitmap: Bitmap? = null
    private var accCanvas: Canvas? = null
    private val accPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
    private val accUnion = RectF()          // measured draw extent in view coords
    private var accMeasuring = false        // true while accessories are drawn only to measure accUnion

    private var fw = 0f
    private var maskPx = IntArray(0)
    @Volatile private var makeupMesh: MakeupMesh? = null
    @Volatile private var highlightTex: MakeupTexture? = null

    private class Bbox(val x0: Int, val y0: Int, val w: Int, val h: Int)

    // ======================================================================
    // Highlight
    // ======================================================================
    // Mesh-textured highlight when available; otherwise soft brushes on the nose bridge,
    // cheeks, above the upper lip, chin and forehead.
    private fun drawHighlight(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, amt: Float) {
        if (MESH_MAKEUP) {
            // Each volatile field is read once into a local, so the null check and the draw use
            // the same mesh and texture even if another thread swaps them.
            val mesh = makeupMesh
            val tex = highlightTex
            if (mesh?.feature(8) != null && tex != null) {
                drawSculptMesh(rgb, w, h, snap, mesh, tex, 8, amt)
                return
            }
        }
        val left = pt(snap, 234)
        val right = pt(snap, 454)
        val faceW = kotlin.math.hypot(right.x - left.x, right.y - left.y)
        /**
         * Below 8 px between the face edges the brushes would be too small to matter, and the
         * angles would be noisy.
         */
        if (faceW < 8f) return
        val roll = atan2(right.y - left.y, right.x - left.x)
        val bridgeTop = pt(snap, 6)
        val noseTip = pt(snap, 4)
        val noseAng = atan2(noseTip.y - bridgeTop.y, noseTip.x - bridgeTop.x)
        val philtrum = pt(snap, 164)
        val chin = pt(snap, 152)
        val foreheadLo = pt(snap, 151)
        val foreheadHi = pt(snap, 10)
        val bridge = mid(bridgeTop, noseTip, 0.45f)
        val tenth = faceW * 0.1f
        softBrush(rgb, w, h, bridge.x, bridge.y, faceW * 0.026f, tenth, noseAng, amt * 0.28f, false)
        val c = cos(roll)
        val s = sin(roll)
        // Small shift perpendicular to the face's horizontal axis.
        val lift = 0.02f * faceW
        val ox = lift * s
        val oy = -lift * c
        val lc = centroidOf(snap, LEFT_CHEEK)
        val rc = centroidOf(snap, RIGHT_CHEEK)
        val cheekRy = faceW * 0.05f
        val cheekCap = amt * 0.22f
        softBrush(rgb, w, h, lc.x + ox, lc.y + oy, tenth, cheekRy, roll, cheekCap, false)
        softBrush(rgb, w, h, rc.x + ox, rc.y + oy, tenth, cheekRy, roll, cheekCap, false)
        softBrush(rgb, w, h, philtrum.x, philtrum.y, faceW * 0.045f, faceW * 0.025f, roll, amt * 0.2f, false)
        softBrush(rgb, w, h, chin.x + ox, chin.y + oy, cheekRy, faceW * 0.035f, roll, amt * 0.16f, false)
        val forehead = mid(foreheadLo, foreheadHi, 0.5f)
        softBrush(rgb, w, h, forehead.x, forehead.y, faceW * 0.07f, faceW * 0.06f, roll, amt * 0.14f, false)
    }

    // ======================================================================
    // Teeth whiten
    // ======================================================================
    private fun drawTeethWhiten(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, amt: Float) {
        // Gate by mouth openness when blendshapes are available.
        val open = if (snap.hasBlend) smoothstep(0.06f, 0.22f, snap.jawOpen) else 1f
        // With blendshapes present, a closed jaw (jawOpen ≤ 0.06) zeroes the effect.
        val a = amt * open
        if (a <= 0f) return
        // Feather is 1.5 px plus 0.4% of fw; for example fw = 1000 gives 5.5 px.
        val feather = fw * 0.004f + 1.5f
        // Padding the box by 2 px plus the feather keeps the soft mask edge inside it; if no box
        // is returned, nothing is drawn.
        val mouth = bboxOf(INNER_LIPS.map { pt(snap, it) }, 2f + feather, w, h) ?: return
        // Mask into slot 9.
        rasterMask(pathOf(snap, INNER_LIPS), feather, mouth, null, 9)
        // 32-bin luminance histogram of the teeth pixels.
        val lut = IntArray(32)
        var luts = 0
        val h2 = mouth.h

        // The first pass applies the same brightness and saturation gates as the second, so the
        // histogram only counts pixels that are later whitened.
        for (yy in 0 until h2) {
            val mr = yy * mouth.w
            val ai = (mouth.y0 + yy) * w + mouth.x0
            for (xx in 0 until mouth.w) {
                // maskPx is local to the box, with stride mouth.w, and holds coverage in its alpha
                // byte.
                val m = (maskPx[mr + xx].ushr(24)) / 255f
                if (m <= 0f) continue
                val packed = rgb[ai + xx]
                val rr = ((packed ushr 16) and 0xff) / 255f
                val gg = ((packed ushr 8) and 0xff) / 255f
                val bb = (packed and 0xff) / 255f
                val y = lum(rr, gg, bb)
                // Whiteness gate: bright enough and not strongly saturated.
                if (smoothstep(0.25f, 0.5f, y) <= 0f) continue
                val mx = max(rr, max(gg, bb))
                val mn = min(rr, min(gg, bb))
                if (1f - smoothstep(0.35f, 0.6f, if (mx > 0.001f) (mx - mn) / mx else 0f) <= 0f) continue
                // y = 1 maps to bin 31, and the clamp keeps rounding outside 0..1 inside the 32
                // bins.
                val bin = (y * 31).toInt()
                val idx = if (bin < 0) 0 else if (bin < 32) bin else 31
                lut[idx]++; luts++
            }
        }

        val lo: Float
        val hi: Float
        val clip: Boolean
        // With fewer than 24 counted pixels the percentiles are unreliable, so tone-even is turned
        // off; lo and hi are then unused.
        if (luts >= 24) {
            lo = percentile(lut, luts, 0.20f)
            hi = percentile(lut, luts, 0.80f)
            clip = hi - lo > 0.02f   // narrow spread → skip tone-even
        } else {
            lo = 0f; hi = 1f; clip = false
        }
        for (yy in 0 until h2) {
            val mr = yy * mouth.w
            val ai = (mouth.y0 + yy) * w + mouth.x0
            for (xx in 0 until mouth.w) {
                val m = (maskPx[mr + xx].ushr(24)) / 255f
                if (m <= 0f) continue
                val packed = rgb[ai + xx]
                val rr = ((packed ushr 16) and 0xff) / 255f
                val gg = ((packed ushr 8) and 0xff) / 255f
                val bb = (packed and 0xff) / 255f
                val y = lum(rr, gg, bb)
                // Whiteness gate: bright enough and not strongly saturated.
                val bright = smoothstep(0.25f, 0.5f, y)
                if (bright <= 0f) continue
                val mx = max(rr, max(gg, bb))
                val mn = min(rr, min(gg, bb))
                val strength = m * a * bright * (1f - smoothstep(0.35f, 0.6f, if (mx > 0.001f) (mx - mn) / mx else 0f))
                if (strength <= 0f) continue
                // Raise blue toward the red/green mean, then lift toward white.
                val yellowness = (rr + gg) * 0.5f - bb
                // Example: r = g = 0.8 and b = 0.6 give yellowness 0.2, which is past the 0.12
                // ramp, so b1 = 0.6 + 0.12 = 0.72.
                val b1 = yellowness * 0.6f * smoothstep(0.02f, 0.12f, yellowness.coerceAtLeast(0f)) + bb
                var br = rr + (1f - rr) * 0.1f
                var bgc = gg + (1f - gg) * 0.1f
                var bBl = b1 + (1f - b1) * 0.1f
                if (clip) {
                    // Per-pixel tone-even from the pixel's own luminance.
                    val s = toneEvenScale(y, lo, hi, 0.55f, 0.92f, 0.3f)
                    br *= s; bgc *= s; bBl *= s
                }
                // Each channel blends from the original toward the target by strength, so zero
                // strength leaves the pixel unchanged; the alpha byte is written as zero.
                rgb[ai + xx] = (to8(rr + (br - rr) * strength) shl 16) or (to8(gg + (bgc - gg) * strength) shl 8) or to8(bb + (bBl - bb) * strength)
            }
        }
    }

    // Brighten the whites of both eyes.
    private fun drawEyeBrighten(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, amt: Float) {
        brightenOneSclera(rgb, w, h, snap, amt, 468, IRIS0_RING, EYE_RING_0, EAR_0, snap.blinkRight, 10)
        brightenOneSclera(rgb, w, h, snap, amt, 473, IRIS1_RING, EYE_RING_1, EAR_1, snap.blinkLeft, 11)
    }

    // Lifts bright pixels inside the eye ring but outside the iris radius.
    private fun brightenOneSclera(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, amt: Float, irisIdx: Int, iris: IntArray, eyeRing: IntArray, ear: IntArray, blink: Float, slot: Int) {
        // A closed or blinking eye gives a zero gate and skips all work.
        val ol = eyeOpenGate(snap, ear, blink); if (ol <= 0f) return
        val ic = pt(snap, irisIdx)
        var sum = 0f
        for (idx in iris) {
            val p = pt(snap, idx)
            sum += kotlin.math.hypot((p.x - ic.x).toDouble(), (p.y - ic.y).toDouble()).toFloat()
        }
        // ir is the mean distance from the iris centre to its ring points; under 2 px the
        // iris/sclera split is meaningless.
        val ir = sum / iris.size
        if (ir < 2f) return
        val bbox = bboxOf(eyeRing.map { pt(snap, it) }, 2f, w, h) ?: return
        rasterMask(pathOf(snap, eyeRing), 0.10f * ir, bbox, null, slot)
        for (yy in 0 until bbox.h) {
            val mr = yy * bbox.w; val ai = (bbox.y0 + yy) * w + bbox.x0
            for (xx in 0 until bbox.w) {
                val m = (maskPx[mr + xx].ushr(24)) / 255f; if (m <= 0f) continue
                val d = kotlin.math.hypot((bbox.x0 + xx - ic.x).toDouble(), (bbox.y0 + yy - ic.y).toDouble()).toFloat()
                // For ir = 10, pixels within 9.5 px of the iris centre are untouched and those
                // beyond 11.5 px get full weight.
                val sclW = smoothstep(0.95f * ir, 1.15f * ir, d)   // zero inside the iris
                if (sclW <= 0f) continue
                val i = ai + xx; val packed = rgb[i]
                val rr = ((packed ushr 16) and 0xff) / 255f
                val gg = ((packed ushr 8) and 0xff) / 255f
                val bb = (packed and 0xff) / 255f
                val str = m * amt * ol * sclW * smoothstep(0.35f, 0.6f, lum(rr, gg, bb))
                if (str <= 0f) continue
                // Reduce red excess over the green/blue mean, then lift toward white.
                val out = rr - (rr - (gg + bb) * 0.5f).coerceAtLeast(0f) * 0.4f
                rgb[i] = (to8(rr + (out + (1f - out) * 0.18f - rr) * str) shl 16) or
                    (to8(gg + (gg + (1f - gg) * 0.18f - gg) * str) shl 8) or
                    to8(bb + (bb + (1f - bb) * 0.18f - bb) * str)
            }
        }
    }

    // Under-eye brightening: an ellipse below each eye, gated by skin luminance.
    private fun drawUnderEye(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, amt: Float) {
        for (ring in arrayOf(EYE_RING_0, EYE_RING_1)) underEyeOne(rgb, w, h, snap, amt, ring)
    }

    private fun underEyeOne(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, amt: Float, eyeRing: IntArray) {
        val ring = eyeRing.map { pt(snap, it) }
        val cx = ring.map { it.x }.average().toFloat()
        val cy = ring.map { it.y }.average().toFloat()
        val fore = pt(snap, 234)
        val aft = pt(snap, 454)
        val ang = atan2((aft.y - fore.y), (aft.x - fore.x))
        val cos = cos(ang); val sin = sin(ang)
        var minX0 = Float.MAX_VALUE; var maxX0 = -Float.MAX_VALUE; var minY0 = Float.MAX_VALUE; var maxY0 = -Float.MAX_VALUE
        for (p in ring) {
            val dx = p.x - cx; val dy = p.y - cy
            // Ring points are rotated into the face axis given by landmarks 234 → 454, so span is
            // measured along the face, not the image.
            val x0 = dx * cos + dy * sin; val y0 = -dx * sin + dy * cos
            if (x0 < minX0) minX0 = x0; if (x0 > maxX0) maxX0 = x0
            if (y0 < minY0) minY0 = y0; if (y0 > maxY0) maxY0 = y0
        }
        val span = maxX0 - minX0; if (span < 4f) return    // ring too small — nothing to lift
        var eh = 0.3f * span + 0.5f * (maxY0 - minY0)
        val cheek = pt(snap, 152)
        // Offset toward the chin side of the eye.
        if (-(cheek.x - cx) * sin + (cheek.y - cy) * cos < 0f) eh = -eh
        val bx = cx - sin * eh
        val by = cy + eh * cos
        // Both operands scale the same positive span, so this is always 0.55 × span, the major
        // semi-axis; a square of that half-size holds the ellipse at any roll.
        val ex = max(0.55f * span, 0.38f * span)
        val corners = arrayOf(PointF(bx - ex, by - ex), PointF(bx + ex, by + ex))
        val bbox = bboxOf(corners.toList(), 0f, w, h) ?: return
        for (yy in 0 until bbox.h) {
            val ai = (bbox.y0 + yy) * w + bbox.x0
            for (xx in 0 until bbox.w) {
                val dx = (bbox.x0 + xx) - bx; val dy = (bbox.y0 + yy) - by
                val x0 = (dx * cos + dy * sin) / (0.55f * span)
                val y0 = (-dx * sin + dy * cos) / (0.38f * span)
                val d = sqrt(x0 * x0 + y0 * y0)
                if (d >= 1f) continue
                val soft = smoothstep(1f, 0f, d)
                val i = ai + xx; val packed = rgb[i]
                val rr = ((packed ushr 16) and 0xff) / 255f
                val gg = ((packed ushr 8) and 0xff) / 255f
                val bb = (packed and 0xff) / 255f
                val gate = smoothstep(skinRef() * 0.22f, skinRef() * 0.59f, lum(rr, gg, bb))   // skin only
                val ms = soft * soft * amt * gate * 0.7f
                if (ms <= 0f) continue
                // Lift toward white, red most, blue least.
                val nr = rr + (rr + (1f - rr) * 0.12f - rr) * ms
                val ng = gg + (gg + (1f - gg) * 0.10f - gg) * ms
                val nb = bb + (bb + (1f - bb) * 0.07f - bb) * ms
                rgb[i] = (to8(nr) shl 16) or (to8(ng) shl 8) or to8(nb)
            }
        }
    }

    // ======================================================================
    // Accessories (drawn on the scratch canvas, composited back into rgb)
    // ======================================================================
    private fun drawAccessories(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, acc: AccessorySnap, cf: Float) {
        ensureAccScratch(w, h); val bmp = bitmap ?: return; val cv = accCanvas ?: return
        // MEASURE pass: draw only to learn the bounds of what actually paints (accUnion).
        accUnion.setEmpty(); accMeasuring = true
        // The measure pass must run before any pixels are loaded, because the composite below only
        // copies the measured rectangle in and out of the bitmap.
        drawEnabledAccessories(cv, snap, acc)
        accMeasuring = false
        // Floor and ceil widen the measured extent to whole pixels, and clamping to the frame
        // means accessories drawn wholly off-screen give zero width or height and stop at the
        // check below.
        val x0 = kotlin.math.floor(accUnion.left).toInt().coerceIn(0, w)
        val y0 = kotlin.math.floor(accUnion.top).toInt().coerceIn(0, h)
        val x1 = kotlin.math.ceil(accUnion.right).toInt().coerceIn(0, w)
        val y1 = kotlin.math.ceil(accUnion.bottom).toInt().coerceIn(0, h)
        val bw = x1 - x0; val bh = y1 - y0
        if (bw <= 0 || bh <= 0) return   // nothing drawn inside the frame
        // Alpha rises 1.5 times faster than cf and saturates, e.g. cf 0.4 gives 0.6, i.e. 153; cf
        // ≥ 0.67 is fully opaque.
        accPaint.alpha = (255f * (1.5f * cf).coerceAtMost(1f)).coerceIn(0f, 255f).toInt()
        // COMPOSITE pass over the drawn bounds only: load the frame pixels (opaque),
        // draw the accessories over them, then read the result back.
        var i = 0
        for (yy in y0 until y1) {
            var ai = yy * w + x0
            val ae = ai + bw
            // Frame pixels carry no alpha, so 0xFF is forced into the top byte; otherwise
            // setPixels would load them as fully transparent and the accessories would blend over
            // nothing.
            while (ai < ae) { argb[i++] = rgb[ai++] or (0xFF shl 24) }
        }
        // argb is packed with row stride bw, not w, so it holds exactly bw × bh pixels starting at
        // (x0, y0).
        bmp.setPixels(argb, 0, bw, x0, y0, bw, bh)
        drawEnabledAccessories(cv, snap, acc)
        bmp.getPixels(argb, 0, bw, x0, y0, bw, bh)
        i = 0
        for (yy in y0 until y1) {
            var ai = yy * w + x0
            val ae = ai + bw
            // The alpha byte is stripped again so rgb keeps the same RGB-only layout that the
            // other effects write.
            while (ai < ae) { rgb[ai++] = argb[i++] and 0x00FFFFFF }
        }
    }

    companion object {
        @Volatile private var MESH_MAKEUP = true
        private val INNER_LIPS = intArrayOf(78, 95, 88, 178, 87, 14, 317, 402, 318, 324, 308, 415, 310, 311, 312, 13,
            82, 81, 80, 191)
        private val LEFT_CHEEK = intArrayOf(116, 111, 117, 118, 119, 120, 121, 126, 142)
        private val RIGHT_CHEEK = intArrayOf(345, 340, 346, 347, 348, 349, 350, 355, 371)
        private val IRIS0_RING = intArrayOf(469, 470, 471, 472)
        private val IRIS1_RING = intArrayOf(474, 475, 476, 477)
        private val EYE_RING_0 = intArrayOf(33, 246, 161, 160, 159, 158, 157, 173, 133, 155, 154, 153, 145, 144, 163,
            7)
        private val EYE_RING_1 = intArrayOf(362, 398, 384, 385, 386, 387, 388, 466, 263, 249, 390, 373, 374, 380, 381,
            382)
        private val EAR_0 = intArrayOf(33, 160, 158, 133, 153, 144)
        private val EAR_1 = intArrayOf(362, 385, 387, 263, 373, 380)
    }
}
