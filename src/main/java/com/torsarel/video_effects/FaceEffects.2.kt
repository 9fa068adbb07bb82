package com.torsarel.video_effects

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class FaceEffects {

    /**
     * Null means the effect is off. When set, the value is the colour passed through gradedTint.
     */
    @Volatile private var eyeColor: Int? = null
    @Volatile private var lipstick: Int? = null
    @Volatile private var eyeshadow: Int? = null
    @Volatile private var blush: Int? = null
    @Volatile private var brows: Int? = null
    @Volatile private var eyeliner: Int? = null
    @Volatile private var contour = 0f
    @Volatile private var highlight = 0f

    @Volatile private var teethWhitening: Float = 0f
    @Volatile private var eyeBrightening: Float = 0f
    @Volatile private var underEyeBrightening: Float = 0f

    @Volatile private var eyeColorOpacity = 0.5f
    @Volatile private var lipstickOpacity = 0.6f
    @Volatile private var eyeshadowOpacity = 0.45f
    @Volatile private var blushOpacity = 0.4f
    @Volatile private var browOpacity = 0.6f
    @Volatile private var eyelinerOpacity = 0.7f

    // Lip texture variant: "full", "ombre" or "blurred".
    @Volatile private var lipStyle = "full"

    @Volatile private var lipTexFull: MakeupTexture? = null
    @Volatile private var lipTexOmbre: MakeupTexture? = null
    @Volatile private var lipTexBlurred: MakeupTexture? = null
    @Volatile var contourTex: MakeupTexture? = null
    @Volatile var highlightTex: MakeupTexture? = null
    @Volatile private var makeupDebugTex: MakeupTexture? = null
    @Volatile private var makeupMesh: MakeupMesh? = null
    @Volatile var softStep = 1
    @Volatile var meshLowFx = false

    // Projected mesh vertices in pixels (x, y per landmark).
    private val meshXy = FloatArray(936)

    @Volatile private var glasses = false
    @Volatile private var glassesBmp: Bitmap? = null
    @Volatile private var crown = false
    @Volatile private var crownBmp: Bitmap? = null
    @Volatile private var catEars = false
    @Volatile private var catEarsBmp: Bitmap? = null
    @Volatile private var sunglasses = false
    @Volatile private var sunglassesBmp: Bitmap? = null
    @Volatile private var flowerCrown = false
    @Volatile private var flowerCrownBmp: Bitmap? = null
    @Volatile private var partyHat = false
    @Volatile private var partyHatBmp: Bitmap? = null
    @Volatile private var bunnyEars = false
    @Volatile private var bunnyEarsBmp: Bitmap? = null
    @Volatile private var mustache = false
    @Volatile private var mustacheBmp: Bitmap? = null
    @Volatile private var halo = false
    @Volatile private var haloBmp: Bitmap? = null

    // Frame-sized scratch bitmaps.
    private var maskBmp: Bitmap? = null
    private var maskCanvas: Canvas? = null
    private var bw = 0
    private var bh = 0

    private var bitmap: Bitmap? = null
    private var accCanvas: Canvas? = null
    private var argb = IntArray(0)

    private val emaValid: BooleanArray

    private fun lipTexForStyle(): MakeupTexture? = when (lipStyle) {
        "ombre" -> lipTexOmbre
        "blurred" -> lipTexBlurred
        else -> lipTexFull
    }

    /**
     * This is true when any makeup is set, when an accessory is enabled with its bitmap loaded, or
     * when the debug grid is on.
     */
    fun hasActiveEffect(): Boolean =
        eyeColor != null || lipstick != null || eyeshadow != null ||
                blush != null || brows != null || eyeliner != null ||
                contour > 0f || highlight > 0f ||
                teethWhitening > 0f || eyeBrightening > 0f || underEyeBrightening > 0f ||
                (glasses && glassesBmp != null) ||
                (crown && crownBmp != null) ||
                (catEars && catEarsBmp != null) ||
                (sunglasses && sunglassesBmp != null) ||
                (flowerCrown && flowerCrownBmp != null) ||
                (partyHat && partyHatBmp != null) ||
                (bunnyEars && bunnyEarsBmp != null) ||
                (mustache && mustacheBmp != null) ||
                (halo && haloBmp != null) ||
                MAKEUP_DEBUG_GRID

    fun draw(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot) {
        // The counter wraps at 100000 so it stays bounded.
        ++frameCounter
        if (frameCounter >= 100000) frameCounter = 0
        // Frames with fewer than 478 landmarks draw nothing. Landmark indices up to 454 are read
        // below.
        if (snap.count < 478) return

        // Each toggle and bitmap pair is read once here, so all accessory drawing in this frame
        // sees one consistent set.
        val acc = AccessorySnap(
            if (glasses) glassesBmp else null,
            if (crown) crownBmp else null,
            if (catEars) catEarsBmp else null,
            if (sunglasses) sunglassesBmp else null,
            if (flowerCrown) flowerCrownBmp else null,
            if (partyHat) partyHatBmp else null,
            if (bunnyEars) bunnyEarsBmp else null,
            if (mustache) mustacheBmp else null,
            if (halo) haloBmp else null,
        )

        ensure(w, h)
        // fw and fh must be set before pt() is called, since pt() scales normalised landmarks by
        // them.
        fw = w.toFloat(); fh = h.toFloat()
        // Face width in pixels, taken between landmarks 234 and 454. faceScale() uses it.
        faceWpx = hypot(
            (pt(snap, 454).x - pt(snap, 234).x).toDouble(),
            (pt(snap, 454).y - pt(snap, 234).y).toDouble()
        ).toFloat()
        // Confidence × pose gate — passed to every draw*() below. Fades out as
        // |yaw| goes from 50° to 75° and |pitch| from 40° to 65°. Early-out if
        // everything is faded.
        val gBase = snap.confidence
        val g = if (snap.hasPose) {
            val yawAbs = kotlin.math.abs(snap.headYaw)
            val pitchAbs = kotlin.math.abs(snap.headPitch)
            // For example, a yaw of 62.5° gives t = 0.5 and smoothstep 0.5, so the yaw fade is
            // 0.5.
            val yawFade = 1f - smoothstep(50f, 75f, yawAbs)
            val pitchFade = 1f - smoothstep(40f, 65f, pitchAbs)
            gBase * (yawFade * pitchFade)
        } else gBase
        // Returning here also skips updateSkinLuma, so fully faded frames leave the skin EMA
        // unchanged.
        if (g <= 0f) return

        // Sample the skin luma once per frame; skinRef() reads the result.
        updateSkinLuma(rgb, w, h, snap)

        // Contour is drawn before blush so blush sits on top.
        if (contour > 0f) drawContour(rgb, w, h, snap, contour * g)
        if (highlight > 0f) drawHighlight(rgb, w, h, snap, highlight * g)

        // Each draw*() blends onto rgb in place. `g` scales the style opacity.
        eyeshadow?.let { drawEyeshadow(rgb, w, h, snap, gradedTint(it), eyeshadowOpacity * g) }
        eyeliner?.let { drawEyeliner(rgb, w, h, snap, gradedTint(it), eyelinerOpacity * g) }
        brows?.let { drawBrows(rgb, w, h, snap, gradedTint(it), browOpacity * g) }
        blush?.let { drawBlush(rgb, w, h, snap, gradedTint(it), blushOpacity * g) }
        lipstick?.let { drawLips(rgb, w, h, snap, gradedTint(it), lipstickOpacity * g) }
        eyeColor?.let { drawEyeColor(rgb, w, h, snap, gradedTint(it), eyeColorOpacity * g) }

        if (teethWhitening > 0f) drawTeethWhiten(rgb, w, h, snap, teethWhitening * g)
        if (eyeBrightening > 0f) drawEyeBrighten(rgb, w, h, snap, eyeBrightening * g)
        if (underEyeBrightening > 0f) drawUnderEye(rgb, w, h, snap, underEyeBrightening * g)
        // Debug mesh overlay — drawn after every makeup layer so it paints on top.
        if (MAKEUP_DEBUG_GRID) drawDebugGrid(rgb, w, h, snap)

        // When no accessory is active, the frame-sized accessory scratch is freed.
        if (acc.any) drawAccessories(rgb, w, h, snap, acc, g)
        else if (bitmap != null) releaseAccScratch()
    }

    /**
     * Composite the debug texture as an overlay through the per-vertex `uv`
     * mapping, using the texture's own alpha. Triangles whose winding
     * disagrees with the mesh's overall orientation are culled.
     */
    private fun drawDebugGrid(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot) {
        val mm = makeupMesh ?: return
        val tex = makeupDebugTex ?: return
        val mxy = meshXy
        // The projection overwrites the shared meshXy buffer in place.
        MeshRaster.project(snap.xy, w, h, mxy)
        val uv = mm.uv
        val idx = mm.tris
        // Overall orientation of the projected mesh relative to its uv layout.
        var k0 = 0f
        // k0 sums, over all triangles, the signed screen area times the signed uv area. Its sign
        // says whether the projected mesh keeps or mirrors the uv layout as a whole.
        for (t in 0 until idx.size / 3) {
            val a = idx[t*3]; val b = idx[t*3+1]; val c = idx[t*3+2]
            k0 += MeshRaster.edgeFn(mxy[a*2], mxy[a*2+1], mxy[b*2], mxy[b*2+1], mxy[c*2], mxy[c*2+1]) *
                  MeshRaster.edgeFn(uv[a*2], uv[a*2+1], uv[b*2], uv[b*2+1], uv[c*2], uv[c*2+1])
        }
        // Culling is skipped when k0 is exactly zero. Otherwise a triangle is dropped when the
        // sign of its screen area times its uv area disagrees with k0.
        val cull = k0 != 0f
        for (t in 0 until idx.size / 3) {
            val a = idx[t*3]; val b = idx[t*3+1]; val c = idx[t*3+2]
            val pax = mxy[a*2]; val pay = mxy[a*2+1]
            val pbx = mxy[b*2]; val pby = mxy[b*2+1]
            val pcx = mxy[c*2]; val pcy = mxy[c*2+1]
            val ua = uv[a*2]; val va = uv[a*2+1]
            var ubx = uv[b*2]; var vbx = uv[b*2+1]
            var pbx1 = pbx; var pby1 = pby
            var ucx = uv[c*2]; var vcx = uv[c*2+1]
            var pcx1 = pcx; var pcy1 = pcy
            var area = MeshRaster.edgeFn(pax, pay, pbx1, pby1, pcx1, pcy1)
            val uvArea = MeshRaster.edgeFn(ua, va, ubx, vbx, ucx, vcx)
            if (cull && (uvArea * area * k0 < 0f)) continue
            // b and c are swapped together with their uv so the edge functions below are positive
            // inside the triangle. The uv orientation test above uses the unswapped order.
            if (area < 0f) {
                area = -area
                // Swap b/c so the area is positive.
                val tmpX = pbx1; pbx1 = pcx1; pcx1 = tmpX
                val tmpY = pby1; pby1 = pcy1; pcy1 = tmpY
                val tmpU = ubx; ubx = ucx; ucx = tmpU
                val tmpV = vbx; vbx = vcx; vcx = tmpV
            }
            // Degenerate triangles are skipped so that invA stays finite.
            if (area < 1e-6f) continue
            val invA = 1f / area

            // Top-left fill rule for samples lying exactly on an edge.
            val tl0 = MeshRaster.isTopLeftEdge(pbx1, pby1, pcx1, pcy1)
            val tl1 = MeshRaster.isTopLeftEdge(pcx1, pcy1, pax, pay)
            val tl2 = MeshRaster.isTopLeftEdge(pax, pay, pbx1, pby1)

            var x0 = floor(min(pax, min(pbx1, pcx1))).toInt()
            var x1 = ceil(max(pax, max(pbx1, pcx1))).toInt()
            var y0 = floor(min(pay, min(pby1, pcy1))).toInt()
            var y1 = ceil(max(pay, max(pby1, pcy1))).toInt()
            if (x0 < 0) x0 = 0
            if (y0 < 0) y0 = 0
            if (x1 > w - 1) x1 = w - 1
            if (y1 > h - 1) y1 = h - 1
            // The box is empty when the triangle lies wholly off-frame.
            if (x0 > x1 || y0 > y1) continue

            for (py in y0..y1) {
                val sy = py + 0.5f
                for (px in x0..x1) {
                    val sx = px + 0.5f
                    val w0 = MeshRaster.edgeFn(pbx1, pby1, pcx1, pcy1, sx, sy)
                    val w1 = MeshRaster.edgeFn(pcx1, pcy1, pax, pay, sx, sy)
                    val w2 = MeshRaster.edgeFn(pax, pay, pbx1, pby1, sx, sy)
                    // Samples are taken at pixel centres. A centre lying exactly on an edge shared
                    // by two triangles passes in only one of them, so it is not blended twice.
                    if (!(w0 > 0f || (w0 == 0f && tl0))) continue
                    if (!(w1 > 0f || (w1 == 0f && tl1))) continue
                    if (!(w2 > 0f || (w2 == 0f && tl2))) continue

                    // w0, w1 and w2 are the weights of a, b and c. They sum to the area, so
                    // multiplying by invA normalises them to barycentric coordinates.
                    val texU = (w0 * ua + w1 * ubx + w2 * ucx) * invA
                    val texV = (w0 * va + w1 * vbx + w2 * vcx) * invA
                    val samp = MeshRaster.bilinearFetchArgb(tex, texU, texV)
                    val sa = (samp ushr 24) and 0xFF
                    // Fully transparent texels leave the pixel unchanged.
                    if (sa <= 0) continue

                    // Plain translucent Normal blend on RGB (gamma-space).
                    val sr = (samp ushr 16) and 0xFF
                    val sg = (samp ushr 8) and 0xFF
                    val sb = samp and 0xFF

                    val pi = py * w + px
                    val orig = rgb[pi]
                    val dr = (orig ushr 16) and 0xFF
                    val dg = (orig ushr 8) and 0xFF
                    val db = orig and 0xFF
                    // Integer blend by texel alpha. For example, with dr = 100, sr = 200 and sa =
                    // 128, the result is 100 + 100 * 128 / 255 = 150.
                    val outR = dr + ((sr - dr) * sa / 255)
                    val outG = dg + ((sg - dg) * sa / 255)
                    val outB = db + ((sb - db) * sa / 255)
                    rgb[pi] = (outR shl 16) or (outG shl 8) or outB
                }
            }
        }
    }

    private fun ensure(w: Int, h: Int) {
        // Buffers are reallocated only when the frame size changes.
        if (bw == w && bh == h && maskBmp != null) return
        maskBmp?.recycle()
        maskBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        maskCanvas = Canvas(maskBmp!!)
        // The accessory scratch is dropped too. ensureAccScratch recreates it at the new size when
        // needed.
        releaseAccScratch()
        bw = w; bh = h
        // New frame size → cached EMA state is stale.
        java.util.Arrays.fill(emaValid, false)
    }

    private fun ensureAccScratch(w: Int, h: Int) {
        // The scratch checks its own size, because it can be created after ensure() ran.
        if (bitmap != null && bitmap!!.width == w && bitmap!!.height == h) return
        bitmap?.recycle()
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        accCanvas = Canvas(bitmap!!)
        argb = IntArray(w * h)
    }

    private fun releaseAccScratch() {
        bitmap?.recycle(); bitmap = null
        accCanvas = null; argb = IntArray(0)
    }

    private fun pt(snap: FaceLandmarks.FaceSnapshot, idx: Int): PointF =
        PointF(snap.xy[idx * 2] * fw, snap.xy[idx * 2 + 1] * fh)

    private var fw = 0f; private var fh = 0f
    private var faceWpx = 0f

    // Smoothed skin luma: the mean of the valid bilinear samples at the
    // SKIN_SAMPLE landmarks, blended each frame as an EMA with α = 0.15.
    //
    // `skinLumaEma` stays at -1f (the sentinel) until the first valid
    // frame writes a real value. `skinRef()` reads it directly when
    // positive, otherwise falls back to 0.68.
    private var skinLumaEma = -1f

    private var frameCounter = 0

    private fun updateSkinLuma(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot) {
        var sum = 0f; var n = 0
        for (idx in SKIN_SAMPLE) {
            val ix = idx * 2; val iy = ix + 1
            if (iy >= snap.xy.size) continue
            // The -0.5 shift moves to pixel-centre coordinates for bilinear sampling. The range
            // check allows a one-pixel margin, and lumAt clamps the neighbours.
            val px = snap.xy[ix] * w - 0.5f; val py = snap.xy[iy] * h - 0.5f
            if (px < -1f || px > w || py < -1f || py > h) continue
            val fx = floor(px).toInt(); val fy = floor(py).toInt()
            val tx = px - fx; val ty = py - fy
            val y0 = lumAt(rgb, w, h, fx, fy) + (lumAt(rgb, w, h, fx + 1, fy) - lumAt(rgb, w, h, fx, fy)) * tx
            val y1 = lumAt(rgb, w, h, fx, fy + 1) + (lumAt(rgb, w, h, fx + 1, fy + 1) - lumAt(rgb, w, h, fx, fy + 1)) * tx
            val l = y0 + (y1 - y0) * ty
            // Samples outside 0.04..0.99 are dropped so that clipped highlights and deep shadow do
            // not bias the estimate.
            if (l < 0.04f || l > 0.99f) continue   // ignore blown-out / shadowed
            sum += l; n++
        }
        // Fewer than three usable samples leaves the EMA as it was.
        if (n >= 3) {
            val s = sum / n
            // The first valid frame seeds the EMA directly. Later frames move it 15% toward the
            // new mean, so with ema 0.50 and s 0.70 it becomes 0.53.
            skinLumaEma = if (skinLumaEma < 0f) s else 0.15f * s + 0.85f * skinLumaEma
        }
    }

    /** Luma of the pixel at (x, y), with coordinates clamped to the frame. */
    private fun lumAt(rgb: IntArray, w: Int, h: Int, x: Int, y: Int): Float {
        val cx = x.coerceIn(0, w - 1); val cy = y.coerceIn(0, h - 1)
        val c = rgb[cy * w + cx]
        return lum((c ushr 16 and 0xFF) / 255f, (c ushr 8 and 0xFF) / 255f, (c and 0xFF) / 255f)
    }

    /** The smoothed skin luma. Returns 0.68 until the first valid frame
     *  writes the EMA. */
    private fun skinRef(): Float = if (skinLumaEma > 0f) skinLumaEma else 0.68f

    /** Attenuation for bright values `y`: 1 below a floor of 1.15 × skin luma
     *  (or `regionP85` when that is higher), easing down to 0.7 over the next
     *  0.4 × skin luma. */
    private fun lightThin(y: Float, regionP85: Float = -1f): Float {
        val skin = skinRef()
        // With the fallback skin 0.68, the floor is 0.782 and the ramp ends at 1.054. Values at or
        // above that end are scaled to 0.7.
        val floor = maxOf(skin * 1.15f, regionP85)
        return 1f - smoothstep(floor, floor + skin * 0.4f, y) * 0.30f
    }

    /** Reference face-feature measurement in PIXELS, with the frame-width
     *  fallback while no face width is known. */
    private fun faceScale(kFace: Float, kFrame: Float): Float =
        if (faceWpx > 0f) faceWpx * kFace else fw * kFrame

    private fun smoothstep(e0: Float, e1: Float, x: Float): Float {
        // Equal edges become a hard step, which avoids dividing by zero.
        if (e0 == e1) return if (x < e0) 0f else 1f
        // t is clamped, so the result is 0 below e0 and 1 above e1.
        val t = ((x - e0) / (e1 - e0)).coerceIn(0f, 1f); return t * t * (3f - 2f * t)
    }

    /** Soft-light blend of base `a` with blend value `b`. */
    private fun softLight(a: Float, b: Float): Float =
        if (b < 0.5f) a * 2f * b + a * a * (1f - b * 2f)
        else sqrt(a) * (b * 2f - 1f) + a * 2f * (1f - b)

    /** Luma in linear light (Rec.709 weights) or in the gamma-encoded signal. */
    private fun lumOf(r: Float, g: Float, b: Float, linear: Boolean) =
        if (linear) lum709(r, g, b) else lum(r, g, b)

    private fun s2lExact(v: Float): Float {
        // This is the standard sRGB transfer curve. Input is clamped to 0..1 first.
        val c = clamp01(v); return if (c <= 0.04045f) c / 12.92f else ((c + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
    }
    private fun l2sExact(v: Float): Float {
        val c = clamp01(v); return if (c <= 0.0031308f) c * 12.92f else c.toDouble().pow(0.4166666666666667).toFloat() * 1.055f - 0.055f
    }
    /**
     * The tables are filled once per instance, so per-pixel conversions avoid pow().
     */
    private val s2lTab = FloatArray(4097) { s2lExact(it / 4096f) }
    private val l2sTab = FloatArray(4097) { l2sExact(it / 4096f) }

    /** Table-driven sRGB ↔ linear conversions (nearest of 4097 entries). */
    private fun s2l(v: Float) = s2lTab[(clamp01(v) * 4096f + 0.5f).toInt()]
    private fun l2s(v: Float) = l2sTab[(clamp01(v) * 4096f + 0.5f).toInt()]

    /** Soft-light of `p` over `b` evaluated in linear light, mixed by `a`,
     *  and converted back to sRGB. */
    private fun cSoftLight(b: Float, p: Float, a: Float): Float {
        val lb = s2l(b); val lp = s2l(p)
        return l2s(lb + (softLight(lb, lp) - lb) * a)
    }
    private fun cMultiply(b: Float, p: Float, a: Float): Float {
        val lb = s2l(b)
        // Multiply is applied in linear light and mixed by `a`. At a = 0 the base is returned
        // after the round trip through the tables.
        return l2s(lb + (lb * s2l(p) - lb) * a)
    }
    private fun cScreenAdd(b: Float, g: Float): Float {
        val lb = s2l(b)
        // This moves the linear base toward 1 by fraction g. For example, lb = 0.2 and g = 0.5
        // give 0.6 before converting back.
        return l2s(lb + g * (1f - lb))
    }

    companion object {
        @Volatile private var MAKEUP_DEBUG_GRID = false

        // Landmarks sampled for the skin luma estimate.
        private val SKIN_SAMPLE = intArrayOf(
            50, 280, 101, 330, 205, 425, 36, 266,
            4, 195, 5, 1, 197, 151, 9, 8,
        )
    }

}
