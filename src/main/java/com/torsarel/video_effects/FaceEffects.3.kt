package com.torsarel.video_effects

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import java.util.Arrays
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class FaceEffects {

    // --------------------------------------------------------------------------------
    // Procedural eye material: two octaves of value noise around a mean of 1.
    // --------------------------------------------------------------------------------

    /** Value noise on the integer lattice, smoothstep-interpolated between the four corners. */
    private fun valNoise(x: Float, y: Float): Float {
        val ix = floor(x).toInt()
        val iy = floor(y).toInt()
        val fx = x - ix
        val fy = y - iy
        // The smoothstep fade has zero slope at lattice points, which hides the grid.
        val sx = fx * fx * (3f - fx * 2f)
        val h00 = hash01(ix, iy, 7)
        val h10 = hash01(ix + 1, iy, 7)
        val h01 = hash01(ix, iy + 1, 7)
        val h11 = hash01(ix + 1, iy + 1, 7)
        val top = h00 + (h10 - h00) * sx
        return top + (h01 + (h11 - h01) * sx - top) * (fy * fy * (3f - fy * 2f))
    }

    /** Sample the procedural iris disc as a multiplicative luminance factor. ~1 mean. */
    private fun sampleEyeMaterial(u: Float, v: Float): Float {
        // The octave weights sum to 1. The second octave is scaled by 2.7 and offset so its
        // lattice doesn't line up with the first.
        val n0 = valNoise(u * 6f, v * 6f) * 0.65f + valNoise(u * 6f * 2.7f + 11.3f, v * 6f * 2.7f + 7.1f) * 0.35f
        // For n0 in [0, 1] the factor spans 0.78 to 1.22; n0 = 0.75 gives 1.11.
        return (1f + 0.22f * (n0 - 0.5f) * 2f).coerceAtLeast(0.0f)
    }

    // --------------------------------------------------------------------------------
    // Histogram helpers.
    // --------------------------------------------------------------------------------

    /** Percentile of a histogram, returned as the matching bin's center in [0,1]. */
    private fun percentile(hist: IntArray, total: Int, frac: Float): Float {
        val target = frac * total
        var acc = 0
        for (i in hist.indices) {
            acc += hist[i]
            // Returns the bin centre; with 32 bins, bin 26 gives 26.5/32 ≈ 0.83.
            if (acc >= target) return (i + 0.5f) / hist.size
        }
        return 1f
    }

    /** Apply a linear tone-even target→[tlo,thi] by matching q10–q90 of the source. */
    private fun toneEvenMap(y: Float, q10: Float, q90: Float, tlo: Float, thi: Float): Float {
        // A flat source range would divide by almost zero, so the input is returned unchanged.
        if (q90 - q10 < 0.001f) return y
        val r = ((y - q10) / (q90 - q10)).coerceIn(0f, 1f)
        return tlo + r * (thi - tlo)
    }

    /** Multiplicative gain at luminance y to move it toward the target (fades out as y→0). */
    private fun toneEvenScale(y: Float, q10: Float, q90: Float, tlo: Float, thi: Float, wGuide: Float): Float {
        // Avoids dividing by y; near-black pixels keep gain 1.
        if (y < 0.001f) return 1f
        // For example, y = 0.4 mapped to 0.5 gives a ratio of 1.25, and wGuide = 0.5 yields a gain
        // of 1.125.
        return 1f + (toneEvenMap(y, q10, q90, tlo, thi) / y - 1f) * wGuide
    }

    /** Shifts [c] to luminance [l], then pulls out-of-range channels back toward that luminance. */
    private fun setLum(c: FloatArray, l: Float, linear: Boolean = false) {
        val d = l - lumOf(c[0], c[1], c[2], linear)
        c[0] += d
        c[1] += d
        c[2] += d
        val lm = lumOf(c[0], c[1], c[2], linear)
        val mn = min(c[0], min(c[1], c[2]))
        val mx = max(c[0], max(c[1], c[2]))
        if (mn < 0f) {
            val span = lm - mn
            if (span > 1e-6f) {
                // Scales chroma around lm so the smallest channel lands exactly on 0 while
                // luminance stays lm.
                c[0] = (c[0] - lm) * lm / span + lm
                c[1] = (c[1] - lm) * lm / span + lm
                c[2] = (c[2] - lm) * lm / span + lm
            }
        }
        if (mx > 1f) {
            val span = mx - lm
            if (span > 1e-6f) {
                val room = 1f - lm
                // Same idea at the top: the largest channel lands exactly on 1.
                c[0] = (c[0] - lm) * room / span + lm
                c[1] = (c[1] - lm) * room / span + lm
                c[2] = lm + (c[2] - lm) * room / span
            }
        }
    }

    /**
     * Raises the chroma of [c] (around luminance [y]) toward that of the target colour, by at most
     * 1.6x and never past the [0,1] range; never lowers it.
     */
    private fun reanchorSat(c: FloatArray, tr: Float, tg: Float, tb: Float, y: Float, linear: Boolean = false) {
        val tl = lumOf(tr, tg, tb, linear)
        val dr = tr - tl
        val dg = tg - tl
        val db = tb - tl
        val targetSat = sqrt(dr * dr + dg * dg + db * db)
        if (targetSat < 0.0001f) return
        val cr = c[0] - y
        val cg = c[1] - y
        val cb = c[2] - y
        val curSat = sqrt(cr * cr + cg * cg + cb * cb)
        if (curSat < 1e-5f) return
        val ratio = targetSat / curSat
        // A target less saturated than the current colour never desaturates it.
        if (ratio < 1f) return
        var k = min(ratio, 1.6f)
        val mx = max(c[0], max(c[1], c[2]))
        val mn = min(c[0], min(c[1], c[2]))
        // Caps k so the brightest channel reaches at most 1. For example, y = 0.5 and mx = 0.8
        // give (1 − 0.5) / 0.3 ≈ 1.67.
        if (mx > y) k = min(k, (1f - y) / (mx - y))
        if (mn < y) k = min(k, y / (y - mn))
        // If a channel is already out of range, the caps fall below 1; k is then held at 1 and the
        // colour is left unchanged.
        k = max(1f, k)
        c[0] = cr * k + y
        c[1] = cg * k + y
        c[2] = y + cb * k
    }

    private class Bbox(val x0: Int, val y0: Int, val w: Int, val h: Int)

    /** Padded, clamped pixel bounds of [pts]; null when the clamped box is empty. */
    private fun bboxOf(pts: List<PointF>, pad: Float, w: Int, h: Int): Bbox? {
        /**
         * With no points, the extremes clamp to an inverted box, which yields null on any bitmap
         * larger than 1x1.
         */
        var minX = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        for (p in pts) {
            if (p.x < minX) minX = p.x
            if (p.x > maxX) maxX = p.x
            if (p.y < minY) minY = p.y
            if (p.y > maxY) maxY = p.y
        }
        val x0 = (minX - pad).toInt().coerceIn(0, w - 1)
        val y0 = (minY - pad).toInt().coerceIn(0, h - 1)
        /**
         * Adding 1 makes the bound exclusive after truncation, and the clamp to at least 1 keeps
         * one column or row.
         */
        val x1 = (maxX + pad + 1f).toInt().coerceIn(1, w)
        val y1 = (maxY + pad + 1f).toInt().coerceIn(1, h)
        return if (x1 > x0 && y1 > y0) Bbox(x0, y0, x1 - x0, y1 - y0) else null
    }

    /**
     * Draws [path] into the shared mask bitmap (cleared inside [bb] first) and copies that region
     * into [maskPx]. A non-negative [slot] runs the result through the EMA stabilizer.
     */
    private fun rasterMask(path: Path, feather: Float, bb: Bbox, shader: Shader?, slot: Int = -1, strokeWidth: Float = 0f) {
        val bmp = maskBmp ?: return
        // Only the bbox is cleared. Pixels outside it may still hold earlier zones' paint and are
        // never read back.
        val canvas = maskCanvas ?: return
        canvas.drawRect(
            bb.x0.toFloat(), bb.y0.toFloat(),
            (bb.x0 + bb.w).toFloat(), (bb.y0 + bb.h).toFloat(), clearPaint
        )
        val paint = maskPaint
        if (strokeWidth > 0f) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
        } else {
            paint.style = Paint.Style.FILL
        }
        paint.color = Color.WHITE
        // The paint is shared across calls, so style, shader and blur are all set anew each time.
        paint.shader = shader
        paint.maskFilter = if (feather > 0f) blurFor(feather) else null
        canvas.drawPath(path, paint)
        // The buffer only grows, and rows are packed with stride bb.w.
        if (maskPx.size < bb.w * bb.h) maskPx = IntArray(bb.w * bb.h)
        bmp.getPixels(maskPx, 0, bb.w, bb.x0, bb.y0, bb.w, bb.h)
        if (slot >= 0) stabilizeMask(slot, bb)
    }

    /**
     * Blends the fresh mask alpha in [maskPx] with the slot's previous alpha. The weight of the new
     * mask rises from 0.3 to 1 with how far the bbox moved or resized, relative to [faceWpx].
     */
    private fun stabilizeMask(slot: Int, bb: Bbox) {
        // While disabled or syncing, the stored history is left as it was, so it resumes from the
        // last blended frame.
        if (!MASK_EMA || trackingSync) return
        val n = bb.w * bb.h
        val alpha = if (emaValid[slot] && faceWpx > 1f) {
            val pcx = emaX0[slot] + emaW[slot] * 0.5f
            val pcy = emaY0[slot] + emaH[slot] * 0.5f
            val move = hypot(bb.x0 + bb.w * 0.5f - pcx, bb.y0 + bb.h * 0.5f - pcy) +
                (abs(bb.w - emaW[slot]) + abs(bb.h - emaH[slot]))
            // The new mask's weight rises from 0.3 to 1 as displacement goes from 0.3% to 1.2% of
            // face width. With faceWpx = 400, a move under 1.2 px keeps 70% of the history, and a
            // move over 4.8 px takes the new mask whole.
            smoothstep(0.003f, 0.012f, move / faceWpx) * 0.7f + 0.3f
        } else {
            1f
        }
        var prev = emaAlpha[slot]
        // At full weight the blend is skipped, but the history below is still refreshed.
        if (alpha < 0.999f && prev != null) {
            val px0 = emaX0[slot]
            val py0 = emaY0[slot]
            val pw = emaW[slot]
            val ph = emaH[slot]
            val keep = 1f - alpha
            for (yy in 0 until bb.h) {
                val sy = bb.y0 + yy - py0
                val row = bb.w * yy
                for (xx in 0 until bb.w) {
                    val i = row + xx
                    val cur = maskPx[i] ushr 24 and 0xff
                    val sx = bb.x0 + xx - px0
                    // Pixels outside the previous bbox have no history and keep their new value.
                    val old = if (sy in 0 until ph && sx in 0 until pw) prev[sy * pw + sx].toInt() and 0xff else cur
                    val a = (cur * alpha + old * keep + 0.5f).toInt().coerceIn(0, 255)
                    maskPx[i] = maskPx[i] and 0xffffff or (a shl 24)
                }
            }
        }
        if (prev == null || prev.size < n) {
            prev = ByteArray(n)
            emaAlpha[slot] = prev
        }
        // The blended alpha, not the raw one, becomes the history, so older frames keep decaying
        // geometrically across calls.
        for (i in 0 until n) prev[i] = (maskPx[i] ushr 24 and 0xff).toByte()
        emaX0[slot] = bb.x0
        emaY0[slot] = bb.y0
        emaW[slot] = bb.w
        emaH[slot] = bb.h
        emaValid[slot] = true
    }

    /** Cached blur filter for the feather radius rounded to whole pixels (at least 1). */
    private fun blurFor(feather: Float): BlurMaskFilter {
        // The cache is keyed by the rounded radius: 1.6 and 2.4 share radius 2, and 0.3 uses 1.
        val r = Math.round(feather).coerceAtLeast(1)
        return blurCache.getOrPut(r) { BlurMaskFilter(r.toFloat(), BlurMaskFilter.Blur.NORMAL) }
    }

    /** 85th-percentile luminance of [rgb] under the current mask in [bb]; -1 when the mask is empty. */
    private fun maskP85(rgb: IntArray, w: Int, bb: Bbox): Float {
        val hist = regionHist
        Arrays.fill(hist, 0)
        var count = 0
        for (yy in 0 until bb.h) {
            val mrow = bb.w * yy
            // The frame uses stride w, while the mask uses stride bb.w.
            val srow = (bb.y0 + yy) * w + bb.x0
            for (xx in 0 until bb.w) {
                // Any nonzero alpha counts fully, however faint.
                if ((maskPx[mrow + xx] ushr 24 and 0xff) != 0) {
                    val p = rgb[srow + xx]
                    val l = lum((p ushr 16 and 0xff) / 255f, (p ushr 8 and 0xff) / 255f, (p and 0xff) / 255f)
                    // 32 bins, so l = 1 falls into bin 31.
                    val bin = (l * 31).toInt().coerceIn(0, 31)
                    hist[bin]++
                    count++
                }
            }
        }
        return if (count > 0) percentile(hist, count, 0.85f) else -1f
    }

    /** Closed, smoothed outline through the given landmarks, built in the shared scratch path. */
    private fun pathOf(snap: FaceLandmarks.FaceSnapshot, idx: IntArray): Path {
        val ring = smoothRing(idx.map { pt(snap, it) })
        // The returned path is shared scratch and is overwritten by the next call.
        val path = scratchPath
        path.rewind()
        path.fillType = Path.FillType.WINDING
        ring.forEachIndexed { i, p ->
            if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
        }
        path.close()
        return path
    }

    /** Closed centripetal Catmull-Rom resampling of [pts], [seg] points per edge. */
    private fun smoothRing(pts: List<PointF>, seg: Int = 6): List<PointF> {
        val size = pts.size
        // Fewer than four points cannot form the four-point window and are returned as given.
        if (size < 4) return pts
        val out = ArrayList<PointF>(size * seg)
        for (i in 0 until size) {
            val p0 = pts[(i - 1 + size) % size]
            val p1 = pts[i]
            val p2 = pts[(i + 1) % size]
            val p3 = pts[(i + 2) % size]
            // Centripetal parameterization uses the square root of chord length, which avoids
            // cusps and loops at unevenly spaced landmarks.
            val t1 = knot(p0, p1)
            val t2 = t1 + knot(p1, p2)
            val t3 = t2 + knot(p2, p3)
            val span = t2 - t1
            // Coincident landmarks add their point once instead of dividing by a zero-length span.
            if (span < 0.0001f) {
                out.add(p1)
            } else {
                for (s in 0 until seg) {
                    // t runs from t1 up to, but not including, t2, so each segment's end is
                    // emitted as the next segment's start.
                    val t = s.toFloat() / seg * span + t1
                    val a1 = bary(p0, p1, 0f, t1, t)
                    val a2 = bary(p1, p2, t1, t2, t)
                    val a3 = bary(p2, p3, t2, t3, t)
                    // Barry–Goldman pyramid: two more rounds of interpolation over the widening
                    // knot ranges give the curve point.
                    out.add(bary(bary(a1, a2, 0f, t2, t), bary(a2, a3, t1, t3, t), t1, t2, t))
                }
            }
        }
        return out
    }

    private fun knot(a: PointF, b: PointF): Float =
        sqrt(hypot(b.x - a.x, b.y - a.y)).coerceAtLeast(0.001f)

    private fun bary(a: PointF, b: PointF, ta: Float, tb: Float, t: Float): PointF {
        val dt = tb - ta
        if (dt < 1e-6f) return b
        val u = (t - ta) / dt
        return PointF(a.x + (b.x - a.x) * u, a.y + (b.y - a.y) * u)
    }

    /** Percentile of a histogram with 8-wide bins over 0..255, as the bin's center value. */
    private fun histPercentileByte(hist: FloatArray, total: Float, q: Float): Float {
        val target = total * q
        var acc = 0f
        for (i in hist.indices) {
            acc += hist[i]
            // Bin i covers i*8 to i*8+7, so its centre is i*8+4; the last bin gives 252.
            if (acc >= target) return i * 8f + 4f
        }
        return 252f
    }

    // ================================================================================
    // EMA mask stabilizer — keeps the reused zone masks steady between rebuilds.
    // ================================================================================
    private var maskPx = IntArray(0)   // room for the largest zone bbox; reused across zones/frames
    private var maskCanvas: Canvas? = null
    private var maskBmp: Bitmap? = null
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clearPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    private val blurCache = HashMap<Int, BlurMaskFilter>()
    private val scratchPath = Path()
    private val regionHist = IntArray(32)
    // Per-slot smoothed-alpha buffers (reused), with the bbox each one was taken from.
    private val emaAlpha = arrayOfNulls<ByteArray>(5)
    private val emaX0 = IntArray(5); private val emaY0 = IntArray(5)
    private val emaW = IntArray(5); private val emaH = IntArray(5)
    private val emaValid = BooleanArray(5)
    private var faceWpx = 0f   // face bbox width in mask pixels, for a size-invariant displacement gate
    // While set, stabilizeMask leaves masks unblended and its history untouched.
    @Volatile var trackingSync: Boolean = false

    companion object {
        // Switches the EMA mask stabilizer on or off.
        @Volatile
        var MASK_EMA: Boolean = true
    }
}
