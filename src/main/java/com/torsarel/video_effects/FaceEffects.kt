/*
 * Applies makeup, skin and eye retouching and bitmap accessories to one video frame held as a
 * packed RGB int array, changing the pixels in place from the face landmarks in a
 * FaceLandmarks.FaceSnapshot. Callers set the volatile style properties, then call draw once per
 * frame. draw sizes the scratch buffers, computes a confidence-and-pose gate and refreshes a
 * smoothed skin luma, then runs every enabled effect in a fixed order. Most effects either paint a
 * feathered path into a shared mask bitmap, copied into maskPx and optionally steadied per slot
 * across frames, or rasterise textured triangles of a MakeupMesh. Either way, the colour blend
 * runs in linear light through lookup tables. Accessories are drawn with a Canvas onto a scratch
 * bitmap in a measuring pass and then a compositing pass, and dispose frees all bitmaps, including
 * the accessory images the caller handed over.
 */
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
import android.graphics.RectF
import android.graphics.Shader
import java.util.Arrays
import java.util.HashMap
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Effect settings are volatile properties that may be written between frames, while the mask
 * bitmap, maskPx, paths, mesh buffers and EMA history are plain per-instance scratch that every
 * effect reuses, so one instance can render only one frame at a time.
 */
class FaceEffects {

    /**
     * Each nullable colour property switches its effect on when it is non-null. Its paired opacity
     * is multiplied by the frame gate in draw before it reaches the effect.
     */
    @Volatile var eyeColor: Int? = null                      // 瞳色
    @Volatile var eyeColorOpacity: Float = 0.5f

    @Volatile var lipstick: Int? = null
    @Volatile var lipstickOpacity: Float = 0.6f

    @Volatile var eyeshadow: Int? = null
    @Volatile var eyeshadowOpacity: Float = 0.45f
    /**
     * When null, or equal to the graded main colour, drawEyeshadow shades with the main colour
     * alone. Otherwise it fades from the main colour at the lash radius to this colour at the lid
     * radius.
     */
    @Volatile var eyeshadowColor2: Int? = null               // 眼影第二色

    // 可选的颜色分级函数，作用于各妆容色
    @Volatile var tintGrader: ((Int) -> Int)? = null

    /**
     * draw calls this once per colour effect per frame, and drawEyeshadow calls it for the second
     * colour. Without a grader the colour passes through unchanged.
     */
    private fun gradedTint(c: Int): Int = tintGrader?.invoke(c) ?: c

    /**
     * 0 turns the flakes off. Larger values scale the flake brightness linearly, through g = flake
     * × SHIMMER_FLAKE_W × shimmer × strength in drawEyeshadow.
     */
    @Volatile var eyeshadowShimmer: Float = 0f
    /**
     * Forces the shimmer to zero for the frame while keeping eyeshadowShimmer as it is.
     */
    @Volatile var suppressShimmer = false
    // While set, stabilizeMask leaves masks unblended and its history untouched.
    @Volatile var trackingSync: Boolean = false

    @Volatile var blush: Int? = null
    @Volatile var blushOpacity: Float = 0.4f

    /**
     * Brow colour, used by drawBrows as a linear-light multiply with strength browOpacity × gate.
     */
    @Volatile var brows: Int? = null                         // 眉毛
    @Volatile var browOpacity: Float = 0.6f

    /**
     * Liner colour, multiplied in by either the SDF stroke or the mask band, depending on
     * MESH_MAKEUP.
     */
    @Volatile var eyeliner: Int? = null
    @Volatile var eyelinerOpacity: Float = 0.7f
    // Eyeliner style: "classic", "wing" (extra flick node off the outer corner),
    // "tightline" (thinner stroke, inset toward the eye centre).
    @Volatile var eyelinerStyle: String = "classic"

    /**
     * Strength of the contour effect. At 0 it is skipped, and above 0 it scales the sculpt texture
     * or the burn brush caps after the frame gate.
     */
    @Volatile var contour: Float = 0f                        // 修容强度
    /**
     * Strength of the highlight lift; 0 skips it, and it feeds the same sculpt or brush routines
     * as contour without the darkening.
     */
    @Volatile var highlight: Float = 0f

    /**
     * Lip finish ("matte", "satin", "gloss"). It scales the specular term in [drawLips]:
     * matte removes it, gloss raises it above the default.
     */
    @Volatile var lipFinish: String = "satin"
    /**
     * Lip makeup sub-style: "full", "ombre" (centre-rich fade) or "blurred" (sheer gradient
     * without specular or liner). Read by [drawLips].
     */
    @Volatile var lipStyle: String = "full"

    /**
     * The three retouch strengths run only when above 0, and each is scaled by the frame gate in
     * draw.
     */
    @Volatile var teethWhitening: Float = 0f
    @Volatile var eyeBrightening: Float = 0f
    @Volatile var underEyeBrightening: Float = 0f

    /**
     * An accessory is drawn only when its flag is true and its bitmap is non-null, and both draw
     * and hasActiveEffect apply that pairing.
     */
    @Volatile var glasses = false
    @Volatile var crown = false
    @Volatile var catEars = false                            // 猫耳
    @Volatile var sunglasses = false
    @Volatile var flowerCrown = false                        // 花卉皇冠
    @Volatile var partyHat = false
    @Volatile var bunnyEars = false                          // 兔耳
    @Volatile var mustache = false
    @Volatile var halo = false

    /**
     * Accessory images. dispose recycles them, so once set they belong to this instance and must
     * not be recycled or reused elsewhere.
     */
    @Volatile var glassesBmp: Bitmap? = null
    @Volatile var crownBmp: Bitmap? = null
    @Volatile var catEarsBmp: Bitmap? = null
    @Volatile var sunglassesBmp: Bitmap? = null
    @Volatile var flowerCrownBmp: Bitmap? = null
    @Volatile var partyHatBmp: Bitmap? = null
    @Volatile var bunnyEarsBmp: Bitmap? = null
    @Volatile var mustacheBmp: Bitmap? = null
    @Volatile var haloBmp: Bitmap? = null

    /**
     * Prebuilt makeup mesh, or null, in which case [drawLips] uses the classic path.
     */
    @Volatile var makeupMesh: MakeupMesh? = null
    /**
     * Read only by drawDebugGrid, which runs only while MAKEUP_DEBUG_GRID is set.
     */
    @Volatile var makeupDebugTex: MakeupTexture? = null
    /**
     * lipTexForStyle picks one of these three lip textures from lipStyle. A null pick sends
     * drawLips to the landmark path.
     */
    @Volatile var lipTexFull: MakeupTexture? = null
    @Volatile var lipTexOmbre: MakeupTexture? = null
    @Volatile var lipTexBlurred: MakeupTexture? = null
    /**
     * Feature textures for the mesh paths: eyeshadowTex serves features 1 and 2, blushTex 3 and 4,
     * browTex 5 and 6, contourTex 7 and highlightTex 8. Strength comes from texel alpha × red.
     */
    @Volatile var eyeshadowTex: MakeupTexture? = null
    @Volatile var blushTex: MakeupTexture? = null
    @Volatile var browTex: MakeupTexture? = null            // 眉形纹理
    @Volatile var contourTex: MakeupTexture? = null
    @Volatile var highlightTex: MakeupTexture? = null

    // Accessory composite scratch.
    private var accCanvas: Canvas? = null
    private var accMeasuring = false        // true while accessories are drawn only to measure accUnion
    /**
     * Scratch bitmap for the accessory composite; null whenever no accessory was drawn in the last
     * frame.
     */
    private var bitmap: Bitmap? = null
    /**
     * bw and bh record the size maskBmp was created for, and ensure compares against them to
     * decide whether to rebuild.
     */
    private var bw = 0
    private var bh = 0
    /**
     * pt multiplies normalised landmark coordinates by these two, so they hold the frame width and
     * height in pixels, set at the start of each draw.
     */
    private var fw = 0f   // face scale (px) used for parameter scaling
    private var fh = 0f
    /**
     * Distance between landmarks 234 and 454 in pixels. faceScale sizes feathers from it, and
     * stabilizeMask divides bbox motion by it.
     */
    private var faceWpx = 0f   // face bbox width in mask pixels, for a size-invariant displacement gate
    /**
     * Counts frames and wraps to 0 at 100000. drawEyeshadow derives the shimmer salt from it.
     */
    private var frameCounter = 0
    // Frame-sized scratch bitmaps.
    private var maskBmp: Bitmap? = null
    private var maskCanvas: Canvas? = null
    /**
     * When true, every mesh path samples textures with nearest lookup, and drawLipsMesh also drops
     * gloss and the liner.
     */
    @Volatile var meshLowFx = false

    // 468 个关键点的 x,y
    private val meshXy = FloatArray(936)
    /**
     * Lip-mesh luma histogram with 32 bins of 8 byte levels each, weighted by texel alpha.
     */
    private val meshHist = FloatArray(REGION_HIST_BINS)
    /**
     * Block size for drawSculptMesh. At 1 every covered pixel is shaded; at n > 1 each n×n block
     * takes the colour computed at its centre.
     */
    @Volatile var softStep = 1
    // Reused scratch buffers for the SDF eyeliner: spine nodes and the sampled curve.
    private val sdfCx = FloatArray(12)
    private val sdfCy = FloatArray(12)
    private val sdfHw = FloatArray(12)
    private val sdfX = FloatArray(64)
    private val sdfY = FloatArray(64)
    private val sdfW = FloatArray(64)
    /**
     * Holds the accessory bounds region, packed row by row with stride equal to the region width.
     * ensureAccScratch sizes it to the whole frame, so any region fits.
     */
    private var argb = IntArray(0)        // ARGB roundtrip for accessory composite
    /**
     * Union of the bounds that every accessory would paint, gathered while accMeasuring is set.
     * The composite pass then works only inside it.
     */
    private val accUnion = RectF()          // measured draw extent in view coords
    private val accPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    // ================================================================================
    // EMA mask stabilizer — keeps the reused zone masks steady between rebuilds.
    // ================================================================================
    private var maskPx = IntArray(0)   // room for the largest zone bbox; reused across zones/frames
    /**
     * The CLEAR transfer mode zeroes the bbox in maskBmp before each new mask, so masks from
     * earlier effects cannot leak in.
     */
    private val clearPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
    /**
     * A shared paint. rasterMask sets its style, stroke width, colour, shader and mask filter on
     * every call, so nothing carries over between masks.
     */
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Keyed by integer radius, so each BlurMaskFilter is built once and reused on later frames.
     */
    private val blurCache = HashMap<Int, BlurMaskFilter>()
    /**
     * Shared by pathOf, drawLips, drawLipLiner, ringMask and eyelinerOne. A path returned by
     * pathOf is overwritten by the next of these calls, so it must be rasterised first.
     */
    private val scratchPath = Path()
    private val scratchPath2 = Path()
    /**
     * 32-bin luma histogram reused by maskP85 and by the landmark blush path.
     */
    private val regionHist = IntArray(REGION_HIST_BINS)

    // 各遮罩槽位的 EMA 平滑状态
    // Per-slot smoothed-alpha buffers (reused), with the bbox each one was taken from.
    private val emaAlpha = arrayOfNulls<ByteArray>(MASK_SLOTS)
    private val emaX0 = IntArray(MASK_SLOTS)
    private val emaY0 = IntArray(MASK_SLOTS)
    private val emaW = IntArray(MASK_SLOTS)
    private val emaH = IntArray(MASK_SLOTS)
    private val emaValid = BooleanArray(MASK_SLOTS)

    // Smoothed skin luma: the mean of the valid bilinear samples at the
    // SKIN_SAMPLE landmarks, blended each frame as an EMA with α = 0.15.
    //
    // `skinLumaEma` stays at -1f (the sentinel) until the first valid
    // frame writes a real value. `skinRef()` reads it directly when
    // positive, otherwise falls back to 0.68.
    private var skinLumaEma = -1f

    // sRGB ↔ 线性 查找表，4096 等分（含端点共 4097 项）
    private val s2lTab = FloatArray(4097) { s2lExact(it / 4096f) }
    private val l2sTab = FloatArray(4097) { l2sExact(it / 4096f) }

    /**
     * Any lipStyle other than "ombre" or "blurred" falls back to the full texture.
     */
    private fun lipTexForStyle(): MakeupTexture? = when (lipStyle) {
        "ombre" -> lipTexOmbre
        "blurred" -> lipTexBlurred
        else -> lipTexFull
    }

    /**
     * True when draw would change anything. Colour effects count as soon as their colour is set,
     * whatever their opacity. Accessories need both flag and bitmap, and MAKEUP_DEBUG_GRID forces
     * true.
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

    /**
     * Per-frame entry point. rgb holds w × h packed pixels row by row, and each blend writes back
     * red, green and blue with a zero alpha byte. Effects run in order, and each reads pixels
     * already changed by the ones before it.
     */
    fun draw(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot) {
        // The counter advances even on frames that return early, so shimmer keeps changing while
        // no face is drawn.
        ++frameCounter
        if (frameCounter >= 100000) frameCounter = 0
        // The effects read landmark indices up to 477 (the iris rings), so snapshots with fewer
        // points are skipped.
        if (snap.count < 478) return

        // Reads each flag and bitmap pair once, so the measuring and compositing passes see the
        // same accessory set even if properties change during the frame.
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

        // ensure must come before any rasterMask call, and fw and fh must be set before pt or
        // faceWpx are used.
        ensure(w, h)
        fw = w.toFloat(); fh = h.toFloat()
        // Example: normalised x 0.3 and 0.7 on the same row of a 1000-pixel-wide frame give
        // faceWpx = 400.
        faceWpx = hypot(
            pt(snap, 454).x - pt(snap, 234).x,
            pt(snap, 454).y - pt(snap, 234).y
        )
        // Confidence × pose gate — passed to every draw*() below. Fades out as
        // |yaw| goes from 50° to 75° and |pitch| from 40° to 65°. Early-out if
        // everything is faded.
        val gBase = snap.confidence
        // Example: confidence 0.9, yaw 62.5° and pitch 0° give yawFade = 1 − 0.5 = 0.5 and
        // pitchFade = 1, so g = 0.45 and every opacity is scaled by that.
        val g = if (snap.hasPose) {
            val yawAbs = abs(snap.headYaw)
            val pitchAbs = abs(snap.headPitch)
            val yawFade = 1f - smoothstep(50f, 75f, yawAbs)
            val pitchFade = 1f - smoothstep(40f, 65f, pitchAbs)
            gBase * (yawFade * pitchFade)
        } else gBase
        // On a faded-out frame nothing else runs. The skin luma EMA is not updated, and the
        // accessory scratch stays allocated.
        if (g <= 0f) return

        // Sample the skin luma once per frame; skinRef() reads the result.
        updateSkinLuma(rgb, w, h, snap)

        // Contour is drawn before blush so blush sits on top.
        if (contour > 0f) drawContour(rgb, w, h, snap, contour * g)
        // Highlight also runs before the colour layers, so later effects sample the lifted skin.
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

        // When no accessory is active, the scratch bitmap and argb buffer are dropped until one is
        // turned on again.
        if (acc.any) drawAccessories(rgb, w, h, snap, acc, g)
        else if (bitmap != null) releaseAccScratch()
    }

    /**
     * Composite the debug texture as an overlay through the per-vertex `uv`
     * mapping, using the texture's own alpha. Triangles whose winding
     * disagrees with the mesh's overall orientation are culled.
     */
    private fun drawDebugGrid(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot) {
        // Needs both the mesh and the debug texture; either one missing leaves the frame
        // untouched.
        val mm = makeupMesh ?: return
        val tex = makeupDebugTex ?: return
        val mxy = meshXy
        // Fills meshXy with pixel positions, which the edge functions below compare against
        // pixel-centre samples.
        MeshRaster.project(snap.xy, w, h, mxy)
        val uv = mm.uv
        val idx = mm.tris
        // Overall orientation of the projected mesh relative to its uv layout.
        var orient = 0f
        // orient sums, over all triangles, the signed screen area times the signed uv area. Its sign
        // says whether the projected mesh keeps or mirrors the uv layout as a whole.
        for (t in 0 until idx.size / 3) {
            val a = idx[t*3]; val b = idx[t*3+1]; val c = idx[t*3+2]
            orient += MeshRaster.edgeFn(mxy[a*2], mxy[a*2+1], mxy[b*2], mxy[b*2+1], mxy[c*2], mxy[c*2+1]) *
                  MeshRaster.edgeFn(uv[a*2], uv[a*2+1], uv[b*2], uv[b*2+1], uv[c*2], uv[c*2+1])
        }
        // Culling is skipped when orient is exactly zero. Otherwise a triangle is dropped when the
        // sign of its screen area times its uv area disagrees with orient.
        val cull = orient != 0f
        for (t in 0 until idx.size / 3) {
            val a = idx[t*3]; val b = idx[t*3+1]; val c = idx[t*3+2]
            val pax = mxy[a*2]; val pay = mxy[a*2+1]
            var pbx = mxy[b*2]; var pby = mxy[b*2+1]
            var pcx = mxy[c*2]; var pcy = mxy[c*2+1]
            val ua = uv[a*2]; val va = uv[a*2+1]
            var ub = uv[b*2]; var vb = uv[b*2+1]
            var uc = uv[c*2]; var vc = uv[c*2+1]
            var area = MeshRaster.edgeFn(pax, pay, pbx, pby, pcx, pcy)
            val uvArea = MeshRaster.edgeFn(ua, va, ub, vb, uc, vc)
            if (cull && (uvArea * area * orient < 0f)) continue
            // A clockwise triangle is turned round by swapping vertices b and c. The uv pairs swap
            // with them so each vertex keeps its texture coordinate.
            if (area < 0f) {
                area = -area
                // Swap b/c so the area is positive.
                val tmpX = pbx; pbx = pcx; pcx = tmpX
                val tmpY = pby; pby = pcy; pcy = tmpY
                val tmpU = ub; ub = uc; uc = tmpU
                val tmpV = vb; vb = vc; vc = tmpV
            }
            // Slivers with nearly zero screen area are skipped, since 1/area would blow up.
            if (area < 1e-6f) continue
            val invA = 1f / area

            // Top-left fill rule for samples lying exactly on an edge.
            val tl0 = MeshRaster.isTopLeftEdge(pbx, pby, pcx, pcy)
            val tl1 = MeshRaster.isTopLeftEdge(pcx, pcy, pax, pay)
            val tl2 = MeshRaster.isTopLeftEdge(pax, pay, pbx, pby)

            // The pixel bounds are clamped to the frame. A triangle fully off-screen ends with x0
            // > x1 or y0 > y1 and is skipped.
            var x0 = floor(min(pax, min(pbx, pcx))).toInt()
            var x1 = ceil(max(pax, max(pbx, pcx))).toInt()
            var y0 = floor(min(pay, min(pby, pcy))).toInt()
            var y1 = ceil(max(pay, max(pby, pcy))).toInt()
            if (x0 < 0) x0 = 0
            if (y0 < 0) y0 = 0
            if (x1 > w - 1) x1 = w - 1
            if (y1 > h - 1) y1 = h - 1
            if (x0 > x1 || y0 > y1) continue

            for (py in y0..y1) {
                val sy = py + 0.5f
                for (px in x0..x1) {
                    val sx = px + 0.5f
                    // Each edge function is the signed area of the sub-triangle opposite one
                    // vertex. All three non-negative means the pixel centre is inside, and
                    // dividing by area gives barycentric weights.
                    val w0 = MeshRaster.edgeFn(pbx, pby, pcx, pcy, sx, sy)
                    val w1 = MeshRaster.edgeFn(pcx, pcy, pax, pay, sx, sy)
                    val w2 = MeshRaster.edgeFn(pax, pay, pbx, pby, sx, sy)
                    if (!(w0 > 0f || (w0 == 0f && tl0))) continue
                    if (!(w1 > 0f || (w1 == 0f && tl1))) continue
                    if (!(w2 > 0f || (w2 == 0f && tl2))) continue

                    val texU = (w0 * ua + w1 * ub + w2 * uc) * invA
                    val texV = (w0 * va + w1 * vb + w2 * vc) * invA
                    val samp = MeshRaster.bilinearFetchArgb(tex, texU, texV)
                    val sa = (samp ushr 24) and 0xFF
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
                    // Integer blend. Example: dr = 100, sr = 200 and sa = 128 give 100 + 12800 /
                    // 255 = 100 + 50 = 150.
                    val outR = dr + ((sr - dr) * sa / 255)
                    val outG = dg + ((sg - dg) * sa / 255)
                    val outB = db + ((sb - db) * sa / 255)
                    rgb[pi] = (outR shl 16) or (outG shl 8) or outB
                }
            }
        }
    }

    /**
     * Rebuilds maskBmp only when the frame size changes or after dispose. It also drops the
     * accessory scratch and invalidates every EMA slot, since the stored bboxes refer to the old
     * size.
     */
    private fun ensure(w: Int, h: Int) {
        if (bw == w && bh == h && maskBmp != null) return
        maskBmp?.recycle()
        maskBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        maskCanvas = Canvas(maskBmp!!)
        releaseAccScratch()
        bw = w; bh = h
        // New frame size → cached EMA state is stale.
        Arrays.fill(emaValid, false)
    }

    /**
     * Keeps the bitmap when its size matches. Otherwise it recycles it and creates a new bitmap,
     * canvas and full-frame argb buffer.
     */
    private fun ensureAccScratch(w: Int, h: Int) {
        if (bitmap != null && bitmap!!.width == w && bitmap!!.height == h) return
        bitmap?.recycle()
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        accCanvas = Canvas(bitmap!!)
        argb = IntArray(w * h)
    }

    /**
     * Also run from ensure on a resize and from draw when no accessory is active. The next
     * accessory frame allocates again.
     */
    private fun releaseAccScratch() {
        bitmap?.recycle(); bitmap = null
        accCanvas = null; argb = IntArray(0)
    }

    /**
     * Allocates a new PointF on each call, with the normalised coordinates scaled to frame pixels.
     */
    private fun pt(snap: FaceLandmarks.FaceSnapshot, idx: Int): PointF =
        PointF(snap.xy[idx * 2] * fw, snap.xy[idx * 2 + 1] * fh)

    /**
     * Samples luma bilinearly at each SKIN_SAMPLE landmark, using a half-pixel offset so that
     * integer pixel centres line up. Rejects samples that are out of frame or too dark or bright.
     * Needs at least 3 good samples, then folds their mean into skinLumaEma with weight 0.15.
     * Example: EMA 0.6 and frame mean 0.7 give 0.615.
     */
    private fun updateSkinLuma(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot) {
        var sum = 0f; var n = 0
        for (idx in SKIN_SAMPLE) {
            val ix = idx * 2; val iy = ix + 1
            // Skips landmark indices beyond the snapshot's array instead of failing.
            if (iy >= snap.xy.size) continue
            val px = snap.xy[ix] * w - 0.5f; val py = snap.xy[iy] * h - 0.5f
            // Allows up to one pixel outside the frame, because lumAt clamps the neighbours back
            // inside.
            if (px < -1f || px > w || py < -1f || py > h) continue
            val fx = floor(px).toInt(); val fy = floor(py).toInt()
            val tx = px - fx; val ty = py - fy
            val y0 = lumAt(rgb, w, h, fx, fy) + (lumAt(rgb, w, h, fx + 1, fy) - lumAt(rgb, w, h, fx, fy)) * tx
            val y1 = lumAt(rgb, w, h, fx, fy + 1) + (lumAt(rgb, w, h, fx + 1, fy + 1) - lumAt(rgb, w, h, fx, fy + 1)) * tx
            val l = y0 + (y1 - y0) * ty
            if (l < 0.04f || l > 0.99f) continue   // ignore blown-out / shadowed
            sum += l; n++
        }
        if (n >= 3) {
            val s = sum / n
            skinLumaEma = if (skinLumaEma < 0f) s else 0.15f * s + 0.85f * skinLumaEma
        }
    }

    /** Luma of the pixel at (x, y), with coordinates clamped to the frame. */
    private fun lumAt(rgb: IntArray, w: Int, h: Int, x: Int, y: Int): Float {
        // Clamping repeats the edge pixels, so bilinear samples at the border stay in bounds.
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
        // Example: skin 0.6 and p85 0.5 give a floor of 0.69 and an end of 0.93. y = 0.81 then
        // scales by 1 − 0.5 × 0.3 = 0.85, and any y ≥ 0.93 scales by 0.7.
        val floor = maxOf(skin * 1.15f, regionP85)
        return 1f - smoothstep(floor, floor + skin * 0.4f, y) * 0.30f
    }

    /** Reference face-feature measurement in PIXELS, with the frame-width
     *  fallback while no face width is known. */
    private fun faceScale(kFace: Float, kFrame: Float): Float =
        if (faceWpx > 0f) faceWpx * kFace else fw * kFrame

    /**
     * With e0 > e1 the ramp runs downward, so smoothstep(1, 0, d) is 1 at d = 0 and 0 at d ≥ 1.
     * With equal edges it is a hard step.
     */
    private fun smoothstep(e0: Float, e1: Float, x: Float): Float {
        if (e0 == e1) return if (x < e0) 0f else 1f
        val t = ((x - e0) / (e1 - e0)).coerceIn(0f, 1f); return t * t * (3f - 2f * t)
    }

    /** Soft-light blend of base `a` with blend value `b`. */
    private fun softLight(a: Float, b: Float): Float =
        if (b < 0.5f) a * 2f * b + a * a * (1f - b * 2f)
        else sqrt(a) * (b * 2f - 1f) + a * 2f * (1f - b)

    /** Luma in linear light (Rec.709 weights) or in the gamma-encoded signal. */
    private fun lumOf(r: Float, g: Float, b: Float, linear: Boolean) =
        if (linear) lum709(r, g, b) else lum(r, g, b)

    /**
     * Exact sRGB-to-linear transfer, clamped to [0,1]. It is used only to fill s2lTab.
     */
    private fun s2lExact(v: Float): Float {
        val c = clamp01(v); return if (c <= 0.04045f) c / 12.92f else ((c + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
    }
    /**
     * Exact linear-to-sRGB transfer with exponent 1/2.4, used only to fill l2sTab.
     */
    private fun l2sExact(v: Float): Float {
        val c = clamp01(v); return if (c <= 0.0031308f) c * 12.92f else c.toDouble().pow(0.4166666666666667).toFloat() * 1.055f - 0.055f
    }
    /** Table-driven sRGB ↔ linear conversions (nearest of 4097 entries). */
    private fun s2l(v: Float) = s2lTab[(clamp01(v) * 4096f + 0.5f).toInt()]
    /**
     * Nearest-entry lookup. Example: 0.25 maps to index 1024.5 truncated to 1024, which is exactly
     * the entry for 0.25.
     */
    private fun l2s(v: Float) = l2sTab[(clamp01(v) * 4096f + 0.5f).toInt()]

    /** Soft-light of `p` over `b` evaluated in linear light, mixed by `a`,
     *  and converted back to sRGB. */
    private fun cSoftLight(b: Float, p: Float, a: Float): Float {
        // Both base and blend go to linear before the soft-light mix, so a = 0 returns b apart
        // from table rounding.
        val lb = s2l(b); val lp = s2l(p)
        return l2s(lb + (softLight(lb, lp) - lb) * a)
    }
    /**
     * Linear-light multiply mixed by a. Example: a = 1 and p = 0.5 in sRGB multiply the linear
     * base by about 0.214.
     */
    private fun cMultiply(b: Float, p: Float, a: Float): Float {
        val lb = s2l(b)
        return l2s(lb + (lb * s2l(p) - lb) * a)
    }
    /**
     * Moves the linear value a fraction g toward 1. Example: linear 0.2 with g = 0.5 gives 0.6
     * before conversion back to sRGB.
     */
    private fun cScreenAdd(b: Float, g: Float): Float {
        val lb = s2l(b)
        return l2s(lb + g * (1f - lb))
    }

    // --------------------------------------------------------------------------------
    // Procedural eye material: two octaves of value noise around a mean of 1.
    // --------------------------------------------------------------------------------

    /** Value noise on the integer lattice, smoothstep-interpolated between the four corners. */
    private fun valNoise(x: Float, y: Float): Float {
        // The four lattice corners are hashed with salt 7 and mixed with smoothstep weights on x
        // and then y, so the result stays in [0,1).
        val ix = floor(x).toInt()
        val iy = floor(y).toInt()
        val fx = x - ix
        val fy = y - iy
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
        // The octave weights 0.65 and 0.35 sum to 1, so n0 stays in [0,1). The return maps that to
        // 1 ± 0.22, clamped at 0.
        val n0 = valNoise(u * EYE_MATERIAL_FREQ, v * EYE_MATERIAL_FREQ) * 0.65f +
            valNoise(u * EYE_MATERIAL_FREQ * 2.7f + 11.3f, v * EYE_MATERIAL_FREQ * 2.7f + 7.1f) * 0.35f
        return (1f + EYE_MATERIAL_W * (n0 - 0.5f) * 2f).coerceAtLeast(0.0f)
    }

    // --------------------------------------------------------------------------------
    // Histogram helpers.
    // --------------------------------------------------------------------------------

    /** Percentile of a histogram, returned as the matching bin's center in [0,1]. */
    private fun percentile(hist: IntArray, total: Int, frac: Float): Float {
        // Walks the cumulative count up to frac × total. Example: 32 bins, total 100 and frac 0.85
        // stop at the first bin reaching 85; bin 25 returns 25.5 / 32 ≈ 0.797.
        val target = frac * total
        var acc = 0
        for (i in hist.indices) {
            acc += hist[i]
            if (acc >= target) return (i + 0.5f) / hist.size
        }
        return 1f
    }

    /** Apply a linear tone-even target→[tlo,thi] by matching q10–q90 of the source. */
    private fun toneEvenMap(y: Float, q10: Float, q90: Float, tlo: Float, thi: Float): Float {
        // A spread under 0.001 leaves y unchanged. Example: q10 0.4, q90 0.8 and target 0.55 to
        // 0.92 map y = 0.6 to 0.735.
        if (q90 - q10 < 0.001f) return y
        val r = ((y - q10) / (q90 - q10)).coerceIn(0f, 1f)
        return tlo + r * (thi - tlo)
    }

    /** Multiplicative gain at luminance y to move it toward the target (fades out as y→0). */
    private fun toneEvenScale(y: Float, q10: Float, q90: Float, tlo: Float, thi: Float, wGuide: Float): Float {
        // Near-black pixels keep a gain of 1 so the division by y stays bounded. wGuide blends
        // between no change (0) and the full remap (1).
        if (y < 0.001f) return 1f
        return 1f + (toneEvenMap(y, q10, q90, tlo, thi) / y - 1f) * wGuide
    }

    /** Shifts [c] to luminance [l], then pulls out-of-range channels back toward that luminance. */
    private fun setLum(c: FloatArray, l: Float, linear: Boolean = false) {
        // Adds the same offset to every channel, so the luma equals l exactly, because the weights
        // sum to 1. Any channel pushed outside [0,1] is then pulled toward l. Example: (0.2, 0.5,
        // 0.9) set to 0.7 becomes about (0.529, 0.731, 1.0).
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
                c[0] = (c[0] - lm) * lm / span + lm
                c[1] = (c[1] - lm) * lm / span + lm
                c[2] = (c[2] - lm) * lm / span + lm
            }
        }
        if (mx > 1f) {
            val span = mx - lm
            if (span > 1e-6f) {
                val room = 1f - lm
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
        // Chroma is the length of the colour's offset from its luma. k starts at target/current,
        // capped at IRIS_SAT_CAP, then shrinks until no channel leaves [0,1]. Example: target 0.3
        // and current 0.1 give ratio 3, capped at 1.6.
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
        if (ratio < 1f) return
        var k = min(ratio, IRIS_SAT_CAP)
        val mx = max(c[0], max(c[1], c[2]))
        val mn = min(c[0], min(c[1], c[2]))
        if (mx > y) k = min(k, (1f - y) / (mx - y))
        if (mn < y) k = min(k, y / (y - mn))
        k = max(1f, k)
        c[0] = cr * k + y
        c[1] = cg * k + y
        c[2] = y + cb * k
    }

    // Bounding box of a masked region; [maskPx] holds the bbox-local mask with coverage in
    // the alpha byte.
    private class Bbox(val x0: Int, val y0: Int, val w: Int, val h: Int)

    /** Padded, clamped pixel bounds of [pts]; null when the clamped box is empty. */
    private fun bboxOf(pts: List<PointF>, pad: Float, w: Int, h: Int): Bbox? {
        /**
         * The +1 on the far edge includes the pixel holding the maximum. Example: x from 10 to 20
         * with pad 2 on a 100-pixel frame gives x0 = 8, width 15.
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
        val x1 = (maxX + pad + 1f).toInt().coerceIn(1, w)
        val y1 = (maxY + pad + 1f).toInt().coerceIn(1, h)
        return if (x1 > x0 && y1 > y0) Bbox(x0, y0, x1 - x0, y1 - y0) else null
    }

    /**
     * Draws [path] into the shared mask bitmap (cleared inside [bb] first) and copies that region
     * into [maskPx]. A non-negative [slot] runs the result through the EMA stabilizer.
     */
    private fun rasterMask(path: Path, feather: Float, bb: Bbox, shader: Shader?, slot: Int = -1, strokeWidth: Float = 0f) {
        // Returns without touching maskPx if ensure has not created the mask bitmap yet, and
        // callers then read whatever maskPx last held.
        val bmp = maskBmp ?: return
        val canvas = maskCanvas ?: return
        // Only the bbox is cleared, because every consumer reads just that region.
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
        paint.shader = shader
        // A positive feather applies a Gaussian-style blur mask filter, so coverage falls off
        // softly across the path edge.
        paint.maskFilter = if (feather > 0f) blurFor(feather) else null
        canvas.drawPath(path, paint)
        // Grows maskPx when needed and never shrinks it, so the buffer matches the largest bbox
        // seen.
        if (maskPx.size < bb.w * bb.h) maskPx = IntArray(bb.w * bb.h)
        // The copy uses stride bb.w, so mask index row × bb.w + col lines up with frame pixel
        // (bb.x0 + col, bb.y0 + row).
        bmp.getPixels(maskPx, 0, bb.w, bb.x0, bb.y0, bb.w, bb.h)
        // A slot of −1, as drawLipLiner passes, skips stabilisation, so that mask is used fresh
        // every frame.
        if (slot >= 0) stabilizeMask(slot, bb)
    }

    /**
     * Blends the fresh mask alpha in [maskPx] with the slot's previous alpha. The weight of the new
     * mask rises from 0.3 to 1 with how far the bbox moved or resized, relative to [faceWpx].
     */
    private fun stabilizeMask(slot: Int, bb: Bbox) {
        // With stabilisation off, or during trackingSync, the mask stays raw and the slot history
        // is left unchanged.
        if (!MASK_EMA || trackingSync) return
        val n = bb.w * bb.h
        // Example: faceWpx 400 and a combined move of 2.4 px give 0.006. smoothstep(0.003, 0.012,
        // 0.006) ≈ 0.259, so the new mask weighs 0.3 + 0.259 × 0.7 ≈ 0.48. A first frame, or an
        // unknown face width, takes the new mask whole.
        val alpha = if (emaValid[slot] && faceWpx > 1f) {
            val pcx = emaX0[slot] + emaW[slot] * 0.5f
            val pcy = emaY0[slot] + emaH[slot] * 0.5f
            val move = hypot(bb.x0 + bb.w * 0.5f - pcx, bb.y0 + bb.h * 0.5f - pcy) +
                (abs(bb.w - emaW[slot]) + abs(bb.h - emaH[slot]))
            smoothstep(MASK_MOVE_LO, MASK_MOVE_HI, move / faceWpx) * (1f - MASK_EMA_ALPHA) + MASK_EMA_ALPHA
        } else {
            1f
        }
        var prev = emaAlpha[slot]
        // Skips the blend when the new mask weighs almost 1, since the history would barely change
        // the result.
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
                    // Rounds to nearest and keeps the RGB bytes of maskPx, replacing only the
                    // alpha.
                    val a = (cur * alpha + old * keep + 0.5f).toInt().coerceIn(0, 255)
                    maskPx[i] = maskPx[i] and 0xffffff or (a shl 24)
                }
            }
        }
        // The history buffer grows only when the new bbox holds more pixels.
        if (prev == null || prev.size < n) {
            prev = ByteArray(n)
            emaAlpha[slot] = prev
        }
        // Stores the blended alpha, so the history is an exponential moving average and not just
        // the last raw mask.
        for (i in 0 until n) prev[i] = (maskPx[i] ushr 24 and 0xff).toByte()
        emaX0[slot] = bb.x0
        emaY0[slot] = bb.y0
        emaW[slot] = bb.w
        emaH[slot] = bb.h
        emaValid[slot] = true
    }

    /** Cached blur filter for the feather radius rounded to whole pixels (at least 1). */
    private fun blurFor(feather: Float): BlurMaskFilter {
        // Example: 2.4 rounds to 2 and 2.6 to 3, while 0.3 rounds to 0 and is raised to 1.
        val r = Math.round(feather).coerceAtLeast(1)
        return blurCache.getOrPut(r) { BlurMaskFilter(r.toFloat(), BlurMaskFilter.Blur.NORMAL) }
    }

    /** 85th-percentile luminance of [rgb] under the current mask in [bb]; -1 when the mask is empty. */
    private fun maskP85(rgb: IntArray, w: Int, bb: Bbox): Float {
        // Reads maskPx as last filled, so it must follow the matching rasterMask. Any non-zero
        // coverage counts the pixel, and bins are l × 31, so bin 31 holds only l = 1.
        val hist = regionHist
        Arrays.fill(hist, 0)
        var count = 0
        for (yy in 0 until bb.h) {
            val mrow = bb.w * yy
            val srow = (bb.y0 + yy) * w + bb.x0
            for (xx in 0 until bb.w) {
                if ((maskPx[mrow + xx] ushr 24 and 0xff) != 0) {
                    val p = rgb[srow + xx]
                    val l = lum((p ushr 16 and 0xff) / 255f, (p ushr 8 and 0xff) / 255f, (p and 0xff) / 255f)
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
        // Returns scratchPath itself, so the caller must rasterise it before another scratchPath
        // user rewinds it.
        val ring = smoothRing(idx.map { pt(snap, it) })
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
        // Rings of fewer than 4 points are returned unchanged. Otherwise each edge p1→p2 gets seg
        // points by the Barry–Goldman pyramid of bary steps over centripetal knots, and span is
        // the knot gap from p1 to p2.
        val size = pts.size
        if (size < 4) return pts
        val out = ArrayList<PointF>(size * seg)
        for (i in 0 until size) {
            val p0 = pts[(i - 1 + size) % size]
            val p1 = pts[i]
            val p2 = pts[(i + 1) % size]
            val p3 = pts[(i + 2) % size]
            val t1 = knot(p0, p1)
            val t2 = t1 + knot(p1, p2)
            val t3 = t2 + knot(p2, p3)
            val span = t2 - t1
            if (span < 0.0001f) {
                // Coincident points give a near-zero span, so p1 is emitted once and no
                // interpolation divides by zero.
                out.add(p1)
            } else {
                for (s in 0 until seg) {
                    val t = s.toFloat() / seg * span + t1
                    val a1 = bary(p0, p1, 0f, t1, t)
                    val a2 = bary(p1, p2, t1, t2, t)
                    val a3 = bary(p2, p3, t2, t3, t)
                    out.add(bary(bary(a1, a2, 0f, t2, t), bary(a2, a3, t1, t3, t), t1, t2, t))
                }
            }
        }
        return out
    }

    /**
     * Square root of the chord length gives the centripetal knot spacing. The 0.001 floor keeps
     * repeated points from giving equal knots.
     */
    private fun knot(a: PointF, b: PointF): Float =
        sqrt(hypot(b.x - a.x, b.y - a.y)).coerceAtLeast(0.001f)

    /**
     * Linear interpolation or extrapolation between a at knot ta and b at knot tb. Equal knots
     * return b.
     */
    private fun bary(a: PointF, b: PointF, ta: Float, tb: Float, t: Float): PointF {
        val dt = tb - ta
        if (dt < 1e-6f) return b
        val u = (t - ta) / dt
        return PointF(a.x + (b.x - a.x) * u, a.y + (b.y - a.y) * u)
    }

    /** Percentile of a histogram with 8-wide bins over 0..255, as the bin's center value. */
    private fun histPercentileByte(hist: FloatArray, total: Float, q: Float): Float {
        // Fractional weights accumulate until total × q is reached. Example: bin 20 returns 20 × 8
        // + 4 = 164; the loop running out returns 252, the centre of the last bin.
        val target = total * q
        var acc = 0f
        for (i in hist.indices) {
            acc += hist[i]
            if (acc >= target) return i * 8f + 4f
        }
        return 252f
    }

    // Draws lip makeup by rasterising the lip triangles of the face mesh: the first pass gathers
    // the average lip colour and a luma histogram under the texture mask, the second pass tints.
    private fun drawLipsMesh(rgb: IntArray, w: Int, h: Int,
                             snap: FaceLandmarks.FaceSnapshot,
                             mesh: MakeupMesh, tex: MakeupTexture, color: Int, op: Float) {
        // Without feature 0, the lip triangle list, nothing is drawn, and drawLips has already
        // returned, so no landmark fallback runs.
        val sel = mesh.feature(0) ?: return
        MeshRaster.project(snap.xy, w, h, meshXy)
        val lowFx = meshLowFx
        Arrays.fill(meshHist, 0f)
        val uv = mesh.uv; val tris = mesh.tris
        // Sign of the overall screen/uv orientation, used to skip folded-over triangles
        var sA = 0f
        for (t in 0 until tris.size / 3) {
            val i = t * 3
            val ai = tris[i] * 2; val bi = tris[i + 1] * 2; val ci = tris[i + 2] * 2
            sA += MeshRaster.edgeFn(
                meshXy[ai], meshXy[ai + 1], meshXy[bi], meshXy[bi + 1], meshXy[ci], meshXy[ci + 1]
            ) * MeshRaster.edgeFn(
                uv[ai], uv[ai + 1], uv[bi], uv[bi + 1], uv[ci], uv[ci + 1]
            )
        }
        // First pass, without changing pixels: averages the lip colour weighted by texel alpha and
        // fills meshHist with gamma luma, 8 byte levels per bin.
        var wSum = 0f; var sr = 0f; var sg = 0f; var sb = 0f
        for (k in sel.indices) {
            val t = sel[k].toInt(); val i = t * 3
            val ai = tris[i] * 2; val bi = tris[i + 1] * 2; val ci = tris[i + 2] * 2
            var ax = meshXy[ai]; var ay = meshXy[ai + 1]; var au = uv[ai]; var av = uv[ai + 1]
            var bx = meshXy[bi]; var by = meshXy[bi + 1]; var bu = uv[bi]; var bv = uv[bi + 1]
            var cx = meshXy[ci]; var cy = meshXy[ci + 1]; var cu = uv[ci]; var cv = uv[ci + 1]
            var area = MeshRaster.edgeFn(ax, ay, bx, by, cx, cy)
            val aUv = MeshRaster.edgeFn(au, av, bu, bv, cu, cv)
            if (sA != 0.0f && aUv * area * sA < 0.0f) continue
            if (area < 0.0f) { area = -area
                val tx = bx; bx = cx; cx = tx; val ty = by; by = cy; cy = ty
                val tu = bu; bu = cu; cu = tu; val tv = bv; bv = cv; cv = tv }
            if (area < 1.0e-6f) continue
            val invA = 1.0f / area
            val tl0 = MeshRaster.isTopLeftEdge(bx, by, cx, cy)
            val tl1 = MeshRaster.isTopLeftEdge(cx, cy, ax, ay)
            val tl2 = MeshRaster.isTopLeftEdge(ax, ay, bx, by)
            val minX = max(0, floor(min(ax, min(bx, cx))).toInt())
            val maxX = min(w - 1, ceil(max(ax, max(bx, cx))).toInt())
            val minY = max(0, floor(min(ay, min(by, cy))).toInt())
            val maxY = min(h - 1, ceil(max(ay, max(by, cy))).toInt())
            if (minX > maxX || minY > maxY) continue
            for (py in minY..maxY) {
                val sy = py + 0.5f
                for (px in minX..maxX) {
                    val sx = px + 0.5f
                    val ww0 = MeshRaster.edgeFn(bx, by, cx, cy, sx, sy)
                    val ww1 = MeshRaster.edgeFn(cx, cy, ax, ay, sx, sy)
                    val ww2 = MeshRaster.edgeFn(ax, ay, bx, by, sx, sy)
                    if (!(ww0 > 0f || (ww0 == 0f && tl0))) continue
                    if (!(ww1 > 0f || (ww1 == 0f && tl1))) continue
                    if (!(ww2 > 0f || (ww2 == 0f && tl2))) continue
                    val tu = (ww0 * au + ww1 * bu + ww2 * cu) * invA
                    val tv = (ww0 * av + ww1 * bv + ww2 * cv) * invA
                    // Texel alpha marks lip coverage, and only texels above 0.004 (about 1/255)
                    // count.
                    val tval = (if (lowFx) MeshRaster.nearestFetchArgb(tex, tu, tv)
                        else MeshRaster.bilinearFetchArgb(tex, tu, tv))
                    val ta = ((tval ushr 24) and 0xFF) / 255f
                    if (ta > 0.004f) {
                        val pi = py * w + px
                        val pr = ((rgb[pi] ushr 16) and 0xFF).toFloat()
                        val pg = ((rgb[pi] ushr 8) and 0xFF).toFloat()
                        val pb = (rgb[pi] and 0xFF).toFloat()
                        wSum += ta; sr += pr * ta; sg += pg * ta; sb += pb * ta
                        val lum0 = (pr * 0.3f + pg * 0.59f + pb * 0.11f)
                        val hb = (lum0.toInt() shr 3).coerceIn(0, 31)
                        meshHist[hb] += ta
                    }
                }
            }
        }
        // Under 4 pixels' worth of alpha coverage there is not enough lip to measure, so nothing
        // is tinted.
        if (wSum < 4f) return
        val avgR = sr / wSum; val avgG = sg / wSum; val avgB = sb / wSum
        val avgLum = avgR * 0.3f + avgG * 0.59f + avgB * 0.11f
        // pLo and pHi are the 70th and 95th percentile lumas on the 0..255 scale. The gap is kept
        // at least one bin (8 levels) so the gloss ramp never collapses.
        val pLo = histPercentileByte(meshHist, wSum, 0.7f)
        var pHi = histPercentileByte(meshHist, wSum, 0.95f)
        if (pHi < pLo + 8f) pHi = pLo + 8f
        // Shift the highlight threshold with head yaw
        var th = pLo
        if (snap.hasPose) {
            val yw = (snap.headYaw / 45.0f).coerceIn(-1.0f, 1.0f)
            th += (pHi - pLo) * 0.35f * yw
        }
        // lowFx removes gloss entirely. Otherwise gloss is 1, matte 0 and anything else 0.35.
        val gloss = if (lowFx) 0.0f else if (lipFinish == "gloss") 1.0f else if (lipFinish == "matte") 0.0f else 0.35f
        // Only matte sets satT below 1, which turns on the luma pull further down.
        val satT = if (lipFinish == "matte") 0.7f else 1.0f
        val cr = ((color ushr 16) and 0xFF).toFloat()
        val cg = ((color ushr 8) and 0xFF).toFloat()
        val cb = (color and 0xFF).toFloat()
        val tgtLum = cr * 0.3f + cg * 0.59f + cb * 0.11f
        sA = 0f
        for (t in 0 until tris.size / 3) {
            val i = t * 3
            val ai = tris[i] * 2; val bi = tris[i + 1] * 2; val ci = tris[i + 2] * 2
            sA += MeshRaster.edgeFn(
                meshXy[ai], meshXy[ai + 1], meshXy[bi], meshXy[bi + 1], meshXy[ci], meshXy[ci + 1]
            ) * MeshRaster.edgeFn(
                uv[ai], uv[ai + 1], uv[bi], uv[bi + 1], uv[ci], uv[ci + 1]
            )
        }
        for (k in sel.indices) {
            val t = sel[k].toInt(); val i = t * 3
            val ai = tris[i] * 2; val bi = tris[i + 1] * 2; val ci = tris[i + 2] * 2
            var ax = meshXy[ai]; var ay = meshXy[ai + 1]; var au = uv[ai]; var av = uv[ai + 1]
            var bx = meshXy[bi]; var by = meshXy[bi + 1]; var bu = uv[bi]; var bv = uv[bi + 1]
            var cx = meshXy[ci]; var cy = meshXy[ci + 1]; var cu = uv[ci]; var cv = uv[ci + 1]
            var area = MeshRaster.edgeFn(ax, ay, bx, by, cx, cy)
            val aUv = MeshRaster.edgeFn(au, av, bu, bv, cu, cv)
            if (sA != 0.0f && aUv * area * sA < 0.0f) continue
            if (area < 0.0f) { area = -area
                val tx = bx; bx = cx; cx = tx; val ty = by; by = cy; cy = ty
                val tu = bu; bu = cu; cu = tu; val tv = bv; bv = cv; cv = tv }
            if (area < 1.0e-6f) continue
            val invA = 1.0f / area
            val tl0 = MeshRaster.isTopLeftEdge(bx, by, cx, cy)
            val tl1 = MeshRaster.isTopLeftEdge(cx, cy, ax, ay)
            val tl2 = MeshRaster.isTopLeftEdge(ax, ay, bx, by)
            val minX = max(0, floor(min(ax, min(bx, cx))).toInt())
            val maxX = min(w - 1, ceil(max(ax, max(bx, cx))).toInt())
            val minY = max(0, floor(min(ay, min(by, cy))).toInt())
            val maxY = min(h - 1, ceil(max(ay, max(by, cy))).toInt())
            if (minX > maxX || minY > maxY) continue
            for (py in minY..maxY) {
                val sy = py + 0.5f
                for (px in minX..maxX) {
                    val sx = px + 0.5f
                    val ww0 = MeshRaster.edgeFn(bx, by, cx, cy, sx, sy)
                    val ww1 = MeshRaster.edgeFn(cx, cy, ax, ay, sx, sy)
                    val ww2 = MeshRaster.edgeFn(ax, ay, bx, by, sx, sy)
                    if (!(ww0 > 0f || (ww0 == 0f && tl0))) continue
                    if (!(ww1 > 0f || (ww1 == 0f && tl1))) continue
                    if (!(ww2 > 0f || (ww2 == 0f && tl2))) continue
                    val tu = (ww0 * au + ww1 * bu + ww2 * cu) * invA
                    val tv = (ww0 * av + ww1 * bv + ww2 * cv) * invA
                    val tval = (if (lowFx) MeshRaster.nearestFetchArgb(tex, tu, tv)
                        else MeshRaster.bilinearFetchArgb(tex, tu, tv))
                    val ta = ((tval ushr 24) and 0xFF) / 255f
                    val lm = ((tval ushr 16) and 0xFF) / 255f
                    if (ta > 0.004f) {
                        // Strength is texel red × alpha × op, capped. Example: red 0.8, alpha 1
                        // and op 0.6 give 0.48, while op 1 would give 0.8, capped to 0.75.
                        val aF = (lm * ta * op).coerceAtMost(LIP_ALPHA_CAP)
                        val pi = py * w + px
                        val pr = ((rgb[pi] ushr 16) and 0xFF).toFloat()
                        val pg = ((rgb[pi] ushr 8) and 0xFF).toFloat()
                        val pb = (rgb[pi] and 0xFF).toFloat()
                        val omA = 1.0f - aF
                        // Target colour keeps the pixel's deviation from the average lip colour
                        var nr = omA * pr + aF * (cr + (pr - avgR))
                        var ng = omA * pg + aF * (cg + (pg - avgG))
                        var nb = omA * pb + aF * (cb + (pb - avgB))
                        val dr = nr - pr; val dg = ng - pg; val db = nb - pb
                        // Scale the change back so no channel leaves 0..255
                        var scl = 1.0f
                        // Example: pr 240 with dr 30 gives nr 270, so scl = 15 / 30 = 0.5 and
                        // every channel keeps only half its change, which preserves the hue of the
                        // shift.
                        if (nr > 255f && dr > 0f) scl = min(scl, (255f - pr) / dr)
                        if (nr < 0f && dr < 0f) scl = min(scl, -pr / dr)
                        if (ng > 255f && dg > 0f) scl = min(scl, (255f - pg) / dg)
                        if (ng < 0f && dg < 0f) scl = min(scl, -pg / dg)
                        if (nb > 255f && db > 0f) scl = min(scl, (255f - pb) / db)
                        if (nb < 0f && db < 0f) scl = min(scl, -pb / db)
                        if (scl < 1.0f) {
                            val finalScl = if (scl < 0.0f) 0.0f else scl
                            nr = pr + dr * finalScl
                            ng = pg + dg * finalScl
                            nb = pb + db * finalScl
                        }
                        // Matte moves the new luma 30% of the way back toward a mix of target and
                        // average lip luma, by adding the same offset to every channel.
                        if (satT < 1.0f) {
                            val nLum = nr * 0.3f + ng * 0.59f + nb * 0.11f
                            val tLum = aF * tgtLum + omA * avgLum
                            val f = (satT - 1.0f) * (nLum - tLum)
                            nr += f; ng += f; nb += f
                        }
                        // The gloss highlight ramps from threshold th to pHi on the original
                        // pixel's luma and is screened toward white in linear light.
                        if (gloss > 0f) {
                            val luma = (pr * 0.3f + pg * 0.59f + pb * 0.11f)
                            val gm = smoothstep(th, pHi, luma) * gloss * ta * op
                            if (gm > 0.002f) { nr = cScreenAdd(nr / 255f, gm) * 255f
                                ng = cScreenAdd(ng / 255f, gm) * 255f; nb = cScreenAdd(nb / 255f, gm) * 255f }
                        }
                        // Limit darkening relative to the original pixel
                        var preserve = 1.0f
                        if (pr > 0.25f) preserve = min(preserve, nr / pr)
                        if (pg > 0.25f) preserve = min(preserve, ng / pg)
                        if (pb > 0.25f) preserve = min(preserve, nb / pb)
                        preserve = smoothstep(0.5f, 0.65f, preserve)
                        if (preserve < 1.0f) {
                            nr = pr + (nr - pr) * preserve
                            ng = pg + (ng - pg) * preserve
                            nb = pb + (nb - pb) * preserve
                        }
                        rgb[pi] = (to8(nr / 255f) shl 16) or (to8(ng / 255f) shl 8) or to8(nb / 255f)
                    }
                }
            }
        }
        // The blurred style and lowFx skip the liner, matching the landmark path.
        if (lipStyle != "blurred" && !lowFx) lipLinerMesh(rgb, w, h, snap, color, op)
    }

    private fun drawLips(
        rgb: IntArray, w: Int, h: Int,
        snap: FaceLandmarks.FaceSnapshot,
        color: Int, op: Float
    ) {
        // Mesh path: when the lip mesh and its texture are available, draw through them;
        // otherwise fall through to the classic path.
        if (MESH_MAKEUP) {
            // The lip-style texture must be non-null too, or the landmark path below runs.
            val meshReady = makeupMesh   // read the volatile field once
            val tex = lipTexForStyle()
            if (meshReady?.feature(0) != null && tex != null) {
                drawLipsMesh(rgb, w, h, snap, meshReady, tex, color, op)
                return
            }
        }
        // Landmark path: lip ring minus mouth opening, stabilised in SLOT_LIPS, then a
        // linear-light recolour with a shaped gradient and a specular term.
        val lipPts = OUTER_LIPS.map { pt(snap, it) }
        // Example: faceWpx 400 gives 1.5 + 3.2 = 4.7 px of feather, and the bbox pad adds 2 px to
        // that.
        val featherPx = 1.5f + faceScale(0.008f, 0.004f)
        val bb = bboxOf(lipPts, 2f + featherPx, w, h) ?: return
        val ringPath = smoothRing(lipPts)
        val ring = ArrayList<PointF>(INNER_LIPS.size)
        for (k in INNER_LIPS) ring.add(pt(snap, k))
        val teethPath = smoothRing(ring)
        // even-odd = lip ring minus the mouth opening.
        val p = scratchPath; p.rewind(); p.fillType = Path.FillType.EVEN_ODD
        for ((i, q) in ringPath.withIndex()) { if (i == 0) p.moveTo(q.x, q.y) else p.lineTo(q.x, q.y) }; p.close()
        for ((i, q) in teethPath.withIndex()) { if (i == 0) p.moveTo(q.x, q.y) else p.lineTo(q.x, q.y) }; p.close()
        rasterMask(p, featherPx, bb, null, SLOT_LIPS)

        // Taken from the untinted lip pixels, so lightThin compares each pixel against the lip's
        // own bright end.
        val lipP85 = maskP85(rgb, w, bb)
        // Target colour converted to linear once; the blend below works in linear.
        val tcL = s2l(((color shr 16) and 0xFF) / 255f)
        val tcG = s2l(((color shr 8) and 0xFF) / 255f)
        val tcB = s2l((color and 0xFF) / 255f)

        val lipStyle = this.lipStyle
        val lipFinish = this.lipFinish
        var finishSpec = if (lipFinish == "matte") 0.0f
            else if (lipFinish == "gloss") 1.25f else 0.5f     // matte: no specular; gloss above the default
        // The blurred style is a sheer gradient without specular.
        if (lipStyle == "blurred") finishSpec = 0f

        // Centroid and mean radius of the outer lip points, at least 1 px. The gradient and the
        // dome normal use them as their units.
        val fcx = lipPts.map { it.x }.average().toFloat()
        val fcy = lipPts.map { it.y }.average().toFloat()
        var distSum = 0f
        for (q in lipPts) distSum += hypot(q.x - fcx, q.y - fcy)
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
                // Full gives 1.15 up to t = 0.55, easing to 1 at t = 1. Ombre rises from 0.6 at
                // the centroid to 1 by t ≈ 0.73. Blurred stays 1 until t = 0.45 and reaches 0 by t
                // = 1.05.
                val grad = if (lipStyle == "ombre") clamp01(0.6f + min(t, 1.2f) * 0.55f) else
                    if (lipStyle == "blurred") 1f - smoothstep(0.45f, 1.05f, t) else (1f - smoothstep(0.55f, 1f, t)) * LIP_BODY_FULLNESS + 1f
                val cov = raw / 255f
                val a = cov * op * grad
                if (a <= 0f) continue
                val si = dBase + col
                val sp = rgb[si]
                val r0 = ((sp shr 16) and 0xFF) / 255f; val g0 = ((sp shr 8) and 0xFF) / 255f; val b0 = (sp and 0xFF) / 255f
                // cov × op × grad can pass 1 where grad is 1.15, hence the cap after the
                // bright-pixel thinning.
                val scalar = (a * lightThin(lum(r0, g0, b0), lipP85)).coerceAtMost(1f)
                // Specular on a dome-shaped lip normal plus a rim term, scaled by the finish.
                val spec = if (finishSpec > 0f) {
                    val nx = dx / sph; val ny = dy / sph
                    val nl = sqrt(nx * nx + ny * ny + LIP_DOME * LIP_DOME)
                    val nz = LIP_DOME / nl
                    val ndl = (nx / nl * lx + ny / nl * ly + nz * lz).coerceAtLeast(0f)
                    val ndl2 = ndl * ndl
                    val rim = 1f - nz
                    (ndl2 * ndl2 * ndl2 * (valNoise(nx * 14f, ny * 3f) * 0.7f + 0.65f) * 0.55f +
                        rim * rim * rim * 0.18f) * finishSpec * cov * op
                } else 0f
                val r0L = s2l(r0); val g0L = s2l(g0); val b0L = s2l(b0)
                val tyL = lum709(r0L, g0L, b0L)
                // The target colour is moved to the pixel's own luma and then resaturated, so the
                // tint changes hue while shading comes from the skin.
                val colorL = floatArrayOf(tcL, tcG, tcB); setLum(colorL, tyL, true); reanchorSat(colorL, tcL, tcG, tcB, tyL, true)
                var r1L = r0L + (colorL[0] - r0L) * scalar
                var g1L = g0L + (colorL[1] - g0L) * scalar
                var b1L = b0L + (colorL[2] - b0L) * scalar
                // Specular screened over the tinted colour, in linear.
                if (spec > 0f) { r1L += (1f - r1L) * spec; g1L += (1f - g1L) * spec; b1L += (1f - b1L) * spec }
                rgb[si] = (to8(l2s(r1L)) shl 16) or (to8(l2s(g1L)) shl 8) or to8(l2s(b1L))
            }
        }
        // The landmark path reuses the lip centroid and outer points it has already computed.
        if (lipStyle != "blurred") drawLipLiner(rgb, w, h, lipPts, fcx, fcy, color, op)
    }

    private fun drawLipLiner(
        rgb: IntArray, w: Int, h: Int, outerPts: List<PointF>,
        fcx: Float, fcy: Float, color: Int, op: Float
    ) {
        // Liner width in pixels. Example: faceWpx 400 gives 4.8 px, and 1.5 px is the minimum.
        val wd = max(1.5f, faceScale(0.012f, 0.006f))
        // The feather comes from frame width fw and not face width, so it stays fixed as the face
        // gets closer.
        val feather = 1f + fw * 0.003f
        // Pull the outline inward by half the liner width.
        val ring = ArrayList<PointF>(outerPts.size)
        for (o in outerPts) {
            val dx = fcx - o.x; val dy = fcy - o.y
            val len = max(0.001f, hypot(dx, dy))
            // Each outer point moves half the liner width toward the centroid, so the stroke's
            // outer edge sits near the lip outline.
            ring.add(PointF(o.x + dx / len * wd * 0.5f, o.y + dy / len * wd * 0.5f))
        }
        val bb = bboxOf(ring, wd + feather + 2f, w, h) ?: return
        val lp = scratchPath; lp.rewind(); lp.fillType = Path.FillType.WINDING
        for ((i, q) in ring.withIndex()) { if (i == 0) lp.moveTo(q.x, q.y) else lp.lineTo(q.x, q.y) }; lp.close()
        // Stroked and not filled, with no EMA slot, so the liner mask is fresh each frame.
        rasterMask(lp, feather, bb, null, -1, wd)

        // The liner colour is the lip colour darkened to 55% before the linear multiply.
        val tcR = ((color shr 16) and 0xFF) / 255f * LIP_LINER_DARK
        val tcG = ((color shr 8) and 0xFF) / 255f * LIP_LINER_DARK
        val tcB = (color and 0xFF) / 255f * LIP_LINER_DARK
        for (row in 0 until bb.h) {
            val mBase = row * bb.w
            val dBase = (bb.y0 + row) * w + bb.x0
            for (col in 0 until bb.w) {
                val raw = (maskPx[mBase + col] ushr 24) and 0xFF
                if (raw == 0) continue
                // The liner multiply strength is coverage × op × 0.45.
                val a = (raw / 255f) * op * LIP_LINER_W
                if (a <= 0f) continue
                val si = dBase + col
                val sp = rgb[si]
                val r0 = ((sp shr 16) and 0xFF) / 255f; val g0 = ((sp shr 8) and 0xFF) / 255f; val b0 = (sp and 0xFF) / 255f
                val r1 = cMultiply(r0, tcR, a); val g1 = cMultiply(g0, tcG, a); val b1 = cMultiply(b0, tcB, a)
                rgb[si] = (to8(r1) shl 16) or (to8(g1) shl 8) or to8(b1)
            }
        }
    }

    // The mesh path's liner: the landmark path's liner along the outer lip ring.
    private fun lipLinerMesh(
        rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float,
    ) {
        val lipPts = OUTER_LIPS.map { pt(snap, it) }
        val fcx = lipPts.map { it.x }.average().toFloat()
        val fcy = lipPts.map { it.y }.average().toFloat()
        drawLipLiner(rgb, w, h, lipPts, fcx, fcy, color, op)
    }

    // ---- Eye colour: tint the iris annulus inside the eye opening ----
    private fun drawEyeColor(
        rgb: IntArray, w: Int, h: Int,
        snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float
    ) {
        // First iris is gated by the right-eye blink, the second by the left.
        drawOneIris(rgb, w, h, snap, color, op, IRIS0_CENTER, IRIS0_RING, EYE_RING_0, EAR_0,
            snap.blinkRight, SLOT_IRIS0)
        // Same steps for the other eye with its own landmark sets, blink value and mask slot.
        drawOneIris(rgb, w, h, snap, color, op, IRIS1_CENTER, IRIS1_RING, EYE_RING_1, EAR_1,
            snap.blinkLeft, SLOT_IRIS1)
    }

    private fun drawOneIris(
        rgb: IntArray, w: Int, h: Int,
        snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float,
        centerIdx: Int, ringIdx: IntArray, eyeRing: IntArray, earIdx: IntArray,
        blinkAmount: Float, rasterSlot: Int
    ) {
        // The iris radius is the mean distance from the centre landmark to its four ring
        // landmarks. Under 2 px the iris is skipped.
        val c = pt(snap, centerIdx)
        var r = 0f
        for (k in ringIdx) { val q = pt(snap, k); r += hypot(q.x - c.x, q.y - c.y) }
        r /= ringIdx.size
        if (r < 2f) return

        // Eye-opening gate: blink blendshape when present, else the eye aspect ratio.
        // Scales the whole tint.
        val openF = eyeOpenGate(snap, earIdx, blinkAmount) * op
        if (openF <= 0f) return

        val rEye = r * 0.42f; val half = r * 1.25f          // pupil radius; bbox half-size
        val bb = bboxOf(listOf(PointF(c.x - half, c.y - half),
            PointF(c.x + half, c.y + half)), 0f, w, h) ?: return
        // The eye-opening outline, feathered by 12% of the iris radius, clips the tint so the lids
        // stay untouched.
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
                // 1 out to 92% of the iris radius, easing to 0 at the radius.
                val ring = smoothstep(r, r * 0.92f, d)              // 1 inside the iris, 0 past its edge
                if (ring <= 0f) continue
                // rEye × 0.8 is about 0.34 of the iris radius, so the pupil stays untinted.
                val iris = smoothstep(rEye * 0.8f, rEye, d)         // 0 over the pupil, 1 outside it
                val si = dBase + col
                val sp = rgb[si]
                val r0 = ((sp shr 16) and 0xFF) / 255f; val g0 = ((sp shr 8) and 0xFF) / 255f; val b0 = (sp and 0xFF) / 255f
                // Pixels with gamma luma of 0.92 or more keep their original colour, and the tint
                // fades in below that from 0.80.
                val skin = smoothstep(0.80f, 0.92f, lum(r0, g0, b0))
                val af = ring * iris * (1f - skin) * wEye * openF           // bright pixels are left untouched
                if (af <= 0f) continue
                val r0L = s2l(r0); val g0L = s2l(g0); val b0L = s2l(b0)
                val ty = lum709(r0L, g0L, b0L)
                // The target is set to the pixel's linear luma and resaturated, so the iris
                // texture survives the hue change.
                val tint = floatArrayOf(tr, tg, tb); setLum(tint, ty, true); reanchorSat(tint, tr, tg, tb, ty, true)
                val r1c = r0L + (tint[0] - r0L) * af; val g1c = g0L + (tint[1] - g0L) * af; val b1c = b0L + (tint[2] - b0L) * af
                rgb[si] = (to8(l2s(r1c)) shl 16) or (to8(l2s(g1c)) shl 8) or to8(l2s(b1c))
            }
        }
    }

    // Eye aspect ratio from six eye landmarks: vertical openings over twice the width.
    private fun earOf(snap: FaceLandmarks.FaceSnapshot, idx: IntArray): Float {
        // Example: vertical gaps of 6 px each over a 24 px width give 12 / 48 = 0.25, which
        // eyeOpenGate treats as fully open.
        val p0 = pt(snap, idx[0])
        val p1 = pt(snap, idx[1])
        val p2 = pt(snap, idx[2])
        val p3 = pt(snap, idx[3])
        val p4 = pt(snap, idx[4])
        val p5 = pt(snap, idx[5])
        val v1 = hypot(p1.x - p5.x, p1.y - p5.y)
        val v2 = hypot(p2.x - p4.x, p2.y - p4.y)
        val hz = hypot(p0.x - p3.x, p0.y - p3.y)
        if (hz < 0.001f) return 0f
        return (v1 + v2) / (hz * 2f)
    }

    private fun eyeOpenGate(snap: FaceLandmarks.FaceSnapshot, ear: IntArray, blink: Float): Float {
        // Blink 0.35 or below gives 1 and 0.6 or above gives 0. Without blendshapes, an EAR of 0.2
        // or below gives 0 and 0.25 or above gives 1.
        if (snap.hasBlend) return 1f - smoothstep(0.35f, 0.6f, blink)
        return smoothstep(0.2f, 0.25f, earOf(snap, ear))
    }

    // ---- eyeshadow and brows: multiply toward the colour over a ring mask or mesh features ----

    private fun drawEyeshadow(
        rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float,
    ) {
        // Each setting is read once, so both eyes use the same values.
        val color2 = eyeshadowColor2?.let { gradedTint(it) } ?: color
        // suppressShimmer zeroes the flakes for the frame without touching eyeshadowShimmer.
        val shimmer = if (suppressShimmer) 0f else eyeshadowShimmer
        // The flake pattern changes every 1 / SHIMMER_SPEED frames.
        val salt = (frameCounter * SHIMMER_SPEED).toInt()
        val mesh = makeupMesh
        val tex = eyeshadowTex
        // The mesh path needs both eye features. If one is missing, both eyes use ring masks.
        val useMesh = MESH_MAKEUP && mesh != null && tex != null && EYE_FEATURES.all { mesh.feature(it) != null }
        // One projection serves both eyes, since meshFeature reads meshXy without projecting.
        if (useMesh) MeshRaster.project(snap.xy, w, h, meshXy)
        for (k in 0..1) {
            val eyeRing = if (k == 0) EYE_RING_0 else EYE_RING_1
            // Eye ring 0 pairs with LEFT_EYESHADOW and ring 1 with RIGHT_EYESHADOW.
            val lid = if (k == 0) LEFT_EYESHADOW else RIGHT_EYESHADOW
            val c = centroidOf(snap, eyeRing)
            // The second colour takes over between the lash line (mean eye-ring radius) and the
            // mean radius of the lid ring, toward the brow.
            var r0 = 0f
            for (i in eyeRing) { val p = pt(snap, i); r0 += hypot(p.x - c.x, p.y - c.y) }
            r0 /= eyeRing.size
            var r1 = 0f
            for (i in lid) { val p = pt(snap, i); r1 += hypot(p.x - c.x, p.y - c.y) }
            // The lid radius is kept at least 1 px beyond the lash radius so the colour ramp never
            // collapses.
            r1 = max(r0 + 1f, r1 / lid.size)
            // Shared per-pixel shader for both paths: mixes the two colours by pixel radius,
            // multiplies in linear light with strength s, then screens hashed flakes over the
            // result.
            val shade = { i: Int, x: Int, y: Int, s: Float ->
                val t = if (color2 == color) 0f else smoothstep(r0, r1, hypot(x + 0.5f - c.x, y + 0.5f - c.y))
                var p = multiplyPx(rgb[i],
                    (((color shr 16) and 0xFF) * (1f - t) + ((color2 shr 16) and 0xFF) * t) / 255f,
                    (((color shr 8) and 0xFF) * (1f - t) + ((color2 shr 8) and 0xFF) * t) / 255f,
                    ((color and 0xFF) * (1f - t) + (color2 and 0xFF) * t) / 255f, s)
                if (shimmer > 0f) {
                    // Sparse flakes: cells whose hash passes SHIMMER_THR are screened toward white.
                    val flake = smoothstep(SHIMMER_THR, SHIMMER_THR + SHIMMER_THR_W,
                        hash01((x / SHIMMER_CELL).toInt(), (y / SHIMMER_CELL).toInt(), salt))
                    // Flakes fade in over hash values 0.86 to 0.92 per 2×2 px cell and scale with
                    // shimmer and the pixel's strength.
                    val g = flake * SHIMMER_FLAKE_W * shimmer * s
                    if (g > 0.002f) p = (to8(cScreenAdd(((p shr 16) and 0xFF) / 255f, g)) shl 16) or
                        (to8(cScreenAdd(((p shr 8) and 0xFF) / 255f, g)) shl 8) or
                        to8(cScreenAdd((p and 0xFF) / 255f, g))
                }
                rgb[i] = p
            }
            // The ring path subtracts the eye opening from the lid ring, so eyeshadow never covers
            // the eye itself.
            if (useMesh) meshFeature(w, h, mesh!!, tex!!, EYE_FEATURES[k], op, shade)
            else ringMask(rgb, w, h, snap, lid, eyeRing, if (k == 0) SLOT_SHADOW_L else SLOT_SHADOW_R, op, shade)
        }
    }

    private fun drawBrows(
        rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float,
    ) {
        // Brows use a plain linear multiply, with no shimmer or gradient.
        val cr = ((color shr 16) and 0xFF) / 255f
        val cg = ((color shr 8) and 0xFF) / 255f
        val cb = (color and 0xFF) / 255f
        val shade = { i: Int, _: Int, _: Int, s: Float -> rgb[i] = multiplyPx(rgb[i], cr, cg, cb, s) }
        val mesh = makeupMesh
        val tex = browTex
        // Both brow features must exist for the mesh path. Otherwise each brow gets its own ring
        // mask and slot.
        if (MESH_MAKEUP && mesh != null && tex != null && BROW_FEATURES.all { mesh.feature(it) != null }) {
            MeshRaster.project(snap.xy, w, h, meshXy)
            for (f in BROW_FEATURES) meshFeature(w, h, mesh, tex, f, op, shade)
            return
        }
        ringMask(rgb, w, h, snap, RIGHT_BROW, null, SLOT_BROW_L, op, shade)
        ringMask(rgb, w, h, snap, LEFT_BROW, null, SLOT_BROW_R, op, shade)
    }

    /** Pixel [p] multiplied toward the colour (r, g, b) in linear light, mixed by [a]. */
    private fun multiplyPx(p: Int, r: Float, g: Float, b: Float, a: Float): Int =
        (to8(cMultiply(((p shr 16) and 0xFF) / 255f, r, a)) shl 16) or
            (to8(cMultiply(((p shr 8) and 0xFF) / 255f, g, a)) shl 8) or
            to8(cMultiply((p and 0xFF) / 255f, b, a))

    /**
     * Rasterises the triangles of one mesh feature over meshXy, which must hold the projected
     * landmarks, and hands each covered pixel (index, x, y) its strength: texel alpha × red × [op].
     */
    private fun meshFeature(
        w: Int, h: Int, mesh: MakeupMesh, tex: MakeupTexture, id: Int, op: Float,
        blend: (Int, Int, Int, Float) -> Unit,
    ) {
        // An id the mesh does not define draws nothing.
        val sel = mesh.feature(id) ?: return
        val lowFx = meshLowFx
        // The callback receives the pixel position and the interpolated uv of each covered pixel.
        MeshRaster.rasterize(meshXy, mesh.uv, mesh.tris, sel, w, h) { x, y, u, v ->
            val t = if (lowFx) MeshRaster.nearestFetchArgb(tex, u, v) else MeshRaster.bilinearFetchArgb(tex, u, v)
            // Strength = texel alpha × red × op. Values at or below 0.002 are dropped to save
            // blending nearly invisible pixels.
            val s = ((t ushr 24) and 0xFF) / 255f * (((t ushr 16) and 0xFF) / 255f) * op
            if (s > 0.002f) blend(y * w + x, x, y, s)
        }
    }

    /**
     * Masks the landmark [ring], less the [cut] ring (even-odd), in [slot], feathered by face
     * scale, and hands each covered pixel (index, x, y) its strength: coverage × [op], thinned on
     * pixels brighter than the skin or the region's 85th percentile.
     */
    private fun ringMask(
        rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot,
        ring: IntArray, cut: IntArray?, slot: Int, op: Float, blend: (Int, Int, Int, Float) -> Unit,
    ) {
        val pts = ring.map { pt(snap, it) }
        // Example: faceWpx 400 gives 1 + 4 = 5 px of feather.
        val feather = 1f + faceScale(0.01f, 0.005f)
        val bb = bboxOf(pts, 2f + feather, w, h) ?: return
        val p = scratchPath; p.rewind(); p.fillType = Path.FillType.EVEN_ODD
        // With no cut ring only the outer ring is added. With one, the even-odd fill leaves the
        // inner ring as a hole.
        for (r in listOfNotNull(pts, cut?.map { pt(snap, it) })) {
            for ((i, q) in smoothRing(r).withIndex()) { if (i == 0) p.moveTo(q.x, q.y) else p.lineTo(q.x, q.y) }
            p.close()
        }
        rasterMask(p, feather, bb, null, slot)
        // Taken before any pixel is blended, so it reads the bare region.
        val p85 = maskP85(rgb, w, bb)
        for (row in 0 until bb.h) {
            val y = bb.y0 + row
            for (col in 0 until bb.w) {
                val raw = (maskPx[row * bb.w + col] ushr 24) and 0xFF
                if (raw == 0) continue
                val i = y * w + bb.x0 + col
                val c = rgb[i]
                val l = lum(((c shr 16) and 0xFF) / 255f, ((c shr 8) and 0xFF) / 255f, (c and 0xFF) / 255f)
                // Brightness thinning uses the pixel's luma against the region p85, so highlights
                // take less colour.
                val s = raw / 255f * op * lightThin(l, p85)
                if (s > 0f) blend(i, bb.x0 + col, y, s)
            }
        }
    }

    // ---- blush: soft-light local blend ----

    private fun drawBlush(
        rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, colorArgb: Int, opacity: Float,
    ) {
        // Mesh path when the mesh and texture are loaded; otherwise the 2D landmark fill below.
        if (MESH_MAKEUP) {
            // The mesh blush needs feature 3 and blushTex. Feature 4 is also drawn but not checked
            // here.
            val mesh = makeupMesh
            val texture = blushTex
            if (mesh?.feature(3) != null && texture != null) {
                drawBlushMesh(rgb, w, h, snap, mesh, texture, colorArgb, opacity)
                return
            }
        }
        val pr0 = ((colorArgb ushr 16) and 0xFF) / 255f
        val pg0 = ((colorArgb ushr 8) and 0xFF) / 255f
        val pb0 = (colorArgb and 0xFF) / 255f
        // Padding around each cheek fill, 15% of face width, of which half is used below.
        val padScale = faceScale(0.15f, 0.075f)
        val lc = pt(snap, 234)
        val rc = pt(snap, 454)
        // Angle of the line from landmark 234 to 454. The ellipse axes follow it, so the fill
        // tilts with head roll.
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
                // Extents measured in the rotated frame, with u along the axis and v across it.
                val au = abs(rdx * cosA + rdy * sinA)
                val av = abs(-rdx * sinA + rdy * cosA)
                if (au > exU) exU = au
                if (av > exV) exV = av
            }

            val pad = padScale * 0.5f
            // Example: exU 30 px and faceWpx 400 give pad 30, so sx = 30 × 1.35 × 0.5 + 30 =
            // 50.25.
            val sx = max(1f, exU * FILL_X * 0.5f + pad)
            val sy = max(1f, pad + exV * FILL_Y * 0.5f)
            // The square uses the larger semi-axis, so the rotated ellipse always fits in the
            // bbox.
            val big = max(sx, sy)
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
                    if (nu * nu + nv * nv >= 1f) continue
                    val p = rgb[row + tx]
                    val l = lum(
                        ((p ushr 16) and 0xFF) / 255f,
                        ((p ushr 8) and 0xFF) / 255f,
                        (p and 0xFF) / 255f,
                    )
                    val bin = (l * 31).toInt().coerceIn(0, 31)
                    regionHist[bin]++
                    count++
                }
            }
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
                    // Core is 1 at the centre and 0.5 at half radius; squared below, it gives 0.25
                    // there.
                    val core = smoothstep(1f, 0f, d)
                    val i = row + tx
                    val p = rgb[i]
                    val pr = ((p ushr 16) and 0xFF) / 255f
                    val pg = ((p ushr 8) and 0xFF) / 255f
                    val pb = (p and 0xFF) / 255f
                    val l = lum(pr, pg, pb)
                    // Highlights with luma 0.85 to 1 fade out of the blend.
                    val ramp = 1f - smoothstep(0.85f, 1f, l) // fade out on highlights
                    val thin = lightThin(l, regionP85)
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

    // Blush through the cheek features of the mesh, soft-light blended like the ellipse path.
    private fun drawBlushMesh(
        rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot,
        mesh: MakeupMesh, tex: MakeupTexture, colorArgb: Int, opacity: Float,
    ) {
        val pr0 = ((colorArgb ushr 16) and 0xFF) / 255f
        val pg0 = ((colorArgb ushr 8) and 0xFF) / 255f
        val pb0 = (colorArgb and 0xFF) / 255f
        MeshRaster.project(snap.xy, w, h, meshXy)
        // The soft-light strength is the texel strength from meshFeature, already including
        // opacity.
        for (f in BLUSH_FEATURES) meshFeature(w, h, mesh, tex, f, opacity) { i, _, _, s ->
            val p = rgb[i]
            rgb[i] = (to8(cSoftLight(((p ushr 16) and 0xFF) / 255f, pr0, s)) shl 16) or
                (to8(cSoftLight(((p ushr 8) and 0xFF) / 255f, pg0, s)) shl 8) or
                to8(cSoftLight((p and 0xFF) / 255f, pb0, s))
        }
    }

    // ---- eyeliner: antialiased stroke along the upper lash (both eyes) ----

    private fun centroidOf(snap: FaceLandmarks.FaceSnapshot, idx: IntArray): PointF {
        // Plain mean of the landmark positions in pixels. The liners use it to tell which side of
        // the lash is outward.
        var sxx = 0f
        var syy = 0f
        for (i in idx) {
            val p = pt(snap, i)
            sxx += p.x
            syy += p.y
        }
        return PointF(sxx / idx.size, syy / idx.size)
    }

    private fun drawEyeliner(
        rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float,
    ) {
        // MESH_MAKEUP alone selects the SDF stroke. It does not need a loaded mesh and uses no EMA
        // slot.
        if (MESH_MAKEUP) {
            eyelinerOneSdf(rgb, w, h, snap, color, op, LASH_UP_0, EYE_RING_0, EAR_0, snap.blinkRight)
            eyelinerOneSdf(rgb, w, h, snap, color, op, LASH_UP_1, EYE_RING_1, EAR_1, snap.blinkLeft)
            return
        }
        eyelinerOne(rgb, w, h, snap, color, op, LASH_UP_0, EYE_RING_0, EAR_0, snap.blinkRight, SLOT_LINER0)
        eyelinerOne(rgb, w, h, snap, color, op, LASH_UP_1, EYE_RING_1, EAR_1, snap.blinkLeft, SLOT_LINER1)
    }

    // SDF liner: a tapered Catmull-Rom stroke along the lash, evaluated per pixel as the
    // distance to the sampled polyline and antialiased over +-0.75 px.
    private fun eyelinerOneSdf(
        rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float,
        lash: IntArray, eyeRing: IntArray, ear: IntArray, blink: Float,
    ) {
        // The eye-open gate scales the liner's opacity here; further down it also sets the stroke
        // width.
        val gate = eyeOpenGate(snap, ear, blink)
        val alphaMax = gate * op
        if (alphaMax <= 0.01f) return
        val pts = lash.map { pt(snap, it) }
        val n = pts.size
        if (n < 3) return
        val c = centroidOf(snap, eyeRing)
        val last = n - 1
        val eyeW = hypot(pts[last].x - pts[0].x, pts[last].y - pts[0].y)
        // Lash spans under 6 px are too small for a stroke.
        if (eyeW < 6f) return

        val tight = eyelinerStyle == "tightline"
        // Example: eyeW 60 and gate 1 give 0.11 × 60 × (0.65 + 0.35) = 6.6 px, and 3.0 px for
        // tightline.
        val width = (if (tight) 0.05f else 0.11f) * eyeW * (gate * 0.65f + THICK_FLOOR)
        val inset = if (tight) 0.018f * eyeW else 0f
        val nodes = if (eyelinerStyle == "wing") n + 1 else n

        val cx = sdfCx
        val cy = sdfCy
        val hw = sdfHw
        // Spine nodes pushed outward from the eye centre by half the local width; width tapers
        // from 30% at the first lash point to 100% at the last.
        for (k in 0 until n) {
            val dx = pts[k].x - c.x
            // The taper runs linearly from 30% of the width at the first lash point to 100% at the
            // last.
            val t = (k.toFloat() / last * 0.7f + 0.3f) * width
            val dy = pts[k].y - c.y
            val len = max(0.001f, hypot(dx, dy))
            val nx = dx / len
            val ny = dy / len
            val bx = pts[k].x - nx * inset
            val by = pts[k].y - ny * inset
            // The node centre moves outward from the eye centre by half the local width, so the
            // stroke's inner edge follows the lash line.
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
            // The wing tip extends the last lash direction by 0.8 × wing and leans 0.6 × wing away
            // from the eye centre.
            cx[n] = cx[last] + tx / tl * wing * 0.8f + ox / ol * wing * 0.6f
            cy[n] = cy[last] + ty / tl * wing * 0.8f + oy / ol * wing * 0.6f
            // A quarter of the last half-width, down to 0.5 px, gives the wing a sharp tip.
            hw[n] = max(0.5f, hw[last] * 0.25f)
        }

        val lastNode = nodes - 1
        // Example: 9 nodes give 32 segments and 33 samples, and the wing's tenth node gives 36 and
        // 37.
        val segs = lastNode * 4
        val samples = segs + 1
        val xs = sdfX
        val ys = sdfY
        val ws = sdfW
        // Catmull-Rom sampling, 4 samples per span (plus the end point on the final span).
        var s = 0
        for (k in 0 until lastNode) {
            // Clamping the neighbours at the ends repeats the first and last nodes, so the curve
            // passes through both ends.
            val x0 = cx[max(0, k - 1)]
            val y0 = cy[max(0, k - 1)]
            val x1 = cx[k]
            val y1 = cy[k]
            val x2 = cx[k + 1]
            val y2 = cy[k + 1]
            val x3 = cx[min(lastNode, k + 2)]
            val y3 = cy[min(lastNode, k + 2)]
            // The final span takes a fifth sample at t = 1, which is exactly the last node.
            val steps = if (k == nodes - 2) 5 else 4
            for (j in 0 until steps) {
                val t = j / 4f
                val t2 = t * t
                val t3 = t2 * t
                // Uniform Catmull–Rom form. At t = 0 it reduces to x1 and at t = 1 to x2.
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
        // The bounding box reaches out by the widest half-width plus the 0.75 px antialias band
        // and a 1 px margin.
        val reach = maxW + 0.75f + 1f
        val left = max(0, floor(minX - reach).toInt())
        val right = min(w - 1, ceil(maxX + reach).toInt())
        val top = max(0, floor(minY - reach).toInt())
        val bottom = min(h - 1, ceil(maxY + reach).toInt())
        if (left > right || top > bottom) return

        val lr = ((color ushr 16) and 0xFF) / 255f
        val lg = ((color ushr 8) and 0xFF) / 255f
        val lb = (color and 0xFF) / 255f
        for (py in top..bottom) {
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
                    // u is the pixel's projection onto the segment, clamped to its ends.
                    // Zero-length segments take their start point.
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
                // Alpha is full inside hwAt − 0.75 px and zero beyond hwAt + 0.75 px.
                val alpha = (1f - smoothstep(hwAt - 0.75f, hwAt + 0.75f, sqrt(best))) * alphaMax
                if (alpha > 0.003f) {
                    val i = row + px
                    val p = rgb[i]
                    // Linear-light multiply, so a black liner darkens fully and a light one only
                    // tints.
                    val mr = cMultiply(((p ushr 16) and 0xFF) / 255f, lr, alpha)
                    val mg = cMultiply(((p ushr 8) and 0xFF) / 255f, lg, alpha)
                    val mb = cMultiply((p and 0xFF) / 255f, lb, alpha)
                    rgb[i] = (to8(mr) shl 16) or (to8(mg) shl 8) or to8(mb)
                }
            }
        }
    }


    /** Liner for one eye: a band from the lash line pushed outward from the
     *  eye centre (optionally with a wing), multiplied in with the liner
     *  colour and faded by eye openness. */
    private fun eyelinerOne(
        rgb: IntArray, w: Int, h: Int,
        snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float,
        lash: IntArray, eyeRing: IntArray, ear: IntArray, blink: Float, slot: Int,
    ) {
        // The eye-open gate scales opacity here and band thickness further down.
        val g = eyeOpenGate(snap, ear, blink)
        val coef = g * op
        if (coef <= 0f) return
        val p = lash.map { pt(snap, it) }
        val count = p.size
        if (count < 3) return
        val center = centroidOf(snap, eyeRing)
        val n = count - 1
        val eyeW = hypot(p[n].x - p[0].x, p[n].y - p[0].y)
        if (eyeW < 6f) return
        val tight = eyelinerStyle == "tightline"
        // Tight-line: pull the lash line a small step toward the eye centre.
        val stepIn = if (tight) 0.018f * eyeW else 0f
        // The band gets thicker the more open the eye is.
        val gate = g * 0.65f + THICK_FLOOR
        // Example: eyeW 60 and a fully open eye give 0.11 × 60 × 1.0 = 6.6 px of band at the outer
        // end.
        val rise = (if (tight) 0.05f else 0.11f) * eyeW * gate
        // Only tightline moves the lash points inward, by 1.8% of eye width.
        val lashIn = if (!tight) p else p.map { pp ->
            val vx = pp.x - center.x
            val vy = pp.y - center.y
            val vn = max(0.001f, hypot(vx, vy))
            PointF(pp.x - (vx / vn) * stepIn, pp.y - (vy / vn) * stepIn)
        }
        // Outer edge of the band, widening toward the outer lash end.
        val upper = ArrayList<PointF>(count)
        for (i in p.indices) {
            val vx = lashIn[i].x - center.x
            val vy = lashIn[i].y - center.y
            // The band grows from 30% of rise at the first lash point to 100% at the last.
            val t = (0.30f + 0.70f * (i.toFloat() / n)) * rise
            val vn = max(0.001f, hypot(vx, vy))
            upper.add(PointF(lashIn[i].x + (vx / vn) * t, lashIn[i].y + (vy / vn) * t))
        }
        // The polygon runs along the lash forward, through the optional wing tip, then back along
        // the outer edge, closing the band.
        val poly = ArrayList<PointF>()
        poly.addAll(lashIn)
        if (eyelinerStyle == "wing") {
            val corner = p[n]                 // outer lash end
            val below = p[n - 1]
            val wdxRaw = corner.x - below.x
            val wdyRaw = corner.y - below.y
            val wlen = max(0.001f, hypot(wdxRaw, wdyRaw))
            // Wing direction = along the lash row + outward from the eye centre.
            val outDx = corner.x - center.x
            val outDy = corner.y - center.y
            val onL = max(0.001f, hypot(outDx, outDy))
            val wingLen = 0.18f * eyeW
            val base = PointF(corner.x + wdxRaw / wlen * wingLen * 0.8f + outDx / onL * wingLen * 0.6f,
                corner.y + wdyRaw / wlen * wingLen * 0.8f + outDy / onL * wingLen * 0.6f)
            poly.add(base)
        }
        for (i in upper.size - 1 downTo 0) poly += upper[i]   // reversed
        // Example: faceWpx 400 gives 1 + 2.4 = 3.4 px of feather.
        val feather = 1f + faceScale(0.006f, 0.003f)
        val bb = bboxOf(poly, 2f + feather, w, h) ?: return
        scratchPath.rewind()
        scratchPath.fillType = Path.FillType.WINDING
        scratchPath.moveTo(poly[0].x, poly[0].y)
        for (i in 1 until poly.size) scratchPath.lineTo(poly[i].x, poly[i].y)
        scratchPath.close()
        // The mask goes through the eye's EMA slot, so the band stays steady across frames.
        rasterMask(scratchPath, feather, bb, null, slot)
        val p85 = maskP85(rgb, w, bb)
        val cr = ((color shr 16) and 0xff) / 255f
        val cg = ((color shr 8) and 0xff) / 255f
        val cb = (color and 0xff) / 255f
        for (yy in 0 until bb.h) {
            val mOff = yy * bb.w
            val rowBase = (bb.y0 + yy) * w + bb.x0
            for (xx in 0 until bb.w) {
                val a8 = (maskPx[mOff + xx] ushr 24) and 0xff
                if (a8 == 0) continue
                val idx = rowBase + xx
                val c = rgb[idx]
                val r = ((c shr 16) and 0xff) / 255f
                val gg = ((c shr 8) and 0xff) / 255f
                val b = (c and 0xff) / 255f
                val lum = lum(r, gg, b)
                // Strength = coverage × gate × op, thinned on pixels brighter than the skin or the
                // band's p85.
                val k = lightThin(lum, p85) * (a8 / 255f * coef)
                if (k <= 0f) continue
                rgb[idx] = (to8(cMultiply(r, cr, k)) shl 16) or
                        (to8(cMultiply(gg, cg, k)) shl 8) or
                        to8(cMultiply(b, cb, k))
            }
        }
    }

    /**
     * Point a fraction t of the way from a to b.
     */
    private fun mid(a: PointF, b: PointF, t: Float): PointF =
        PointF(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)

    /** One oriented elliptical soft brush on skin; `burn` darkens,
     *  otherwise the skin is lifted toward white. */
    private fun softBrush(
        rgb: IntArray, w: Int, h: Int,
        cx: Float, cy: Float, rx: Float, ry: Float,
        angle: Float, cap: Float, burn: Boolean,
    ) {
        // A non-positive cap, or a radius under 1 px, draws nothing.
        if (cap <= 0f || rx < 1f || ry < 1f) return
        val half = max(rx, ry)
        // The square bbox uses the larger radius, so any rotation of the ellipse fits.
        val bb = bboxOf(listOf(PointF(cx - half, cy - half), PointF(cx + half, cy + half)),
            0f, w, h) ?: return
        val cos = cos(angle)
        val sin = sin(angle)
        for (yy in 0 until bb.h) {
            val py = (bb.y0 + yy).toFloat()
            var idx = py.toInt() * w + bb.x0
            for (xx in 0 until bb.w) {
                val px = (bb.x0 + xx).toFloat()
                // Pixel offset rotated into the brush frame and divided by the radii, so rr < 1
                // marks the inside of the ellipse.
                val lx = ((px - cx) * cos + (py - cy) * sin) / rx
                val ly = (-(px - cx) * sin + (py - cy) * cos) / ry
                val rr = sqrt(lx * lx + ly * ly)
                if (rr >= 1f) { idx++; continue }
                val profile = smoothstep(1f, 0f, rr)
                val coverage = profile * profile
                val c = rgb[idx]

                val srcR = ((c shr 16) and 0xff) / 255f
                val srcG = ((c shr 8) and 0xff) / 255f
                val srcB = (c and 0xff) / 255f
                val lum = lum(srcR, srcG, srcB)

                // Skin only: mask by the skin luma band so dark non-skin keeps its value.
                val skinRef = skinRef()
                // Example: skinRef 0.68 ramps the mask from luma 0.12 to 0.35, leaving dark hair
                // and shadow alone.
                val skinMask = smoothstep(skinRef * 0.18f, skinRef * 0.51f, lum)
                val z = coverage * cap * skinMask
                if (z <= 0f) { idx++; continue }

                if (burn) {
                    // Darken, a little less on skin brighter than the reference.
                    val darkMask = 1f - smoothstep(skinRef * 0.85f, skinRef * 1.15f, lum)
                    // At z = 1 on dark skin, red is scaled to 0.05, green to 0.12 and blue to
                    // 0.20. On skin above 1.15 × skinRef only 65% of that darkening applies.
                    val darkening = z * (0.65f + (1f - 0.65f) * darkMask)
                    rgb[idx] = (to8(srcR * (1f - darkening * 0.95f)) shl 16) or
                        (to8(srcG * (1f - darkening * 0.88f)) shl 8) or
                        to8(srcB * (1f - darkening * 0.80f))
                } else {
                    // Lift toward white, sparing already bright pixels.
                    val lift = z * (1f - smoothstep(0.85f, 0.95f, lum))
                    rgb[idx] = (to8(srcR + (1f - srcR) * lift * 0.9f) shl 16) or
                        (to8(srcG + (1f - srcG) * lift * 0.80f) shl 8) or
                        to8(srcB + (1f - srcB) * lift * 0.60f)
                }
                idx++
            }
        }
    }

    /** Rasterizes the triangles of one mesh feature with the texture's
     *  red channel (times alpha) as strength; feature 7 darkens, others lift. */
    private fun drawSculptMesh(
        rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, mesh: MakeupMesh,
        tex: MakeupTexture, featureId: Int, amt: Float,
    ) {
        // Features other than 7 only lift. Contour passes 7 and highlight passes 8.
        val sel = mesh.feature(featureId) ?: return
        MeshRaster.project(snap.xy, w, h, meshXy)
        val darken = featureId == 7
        val lowFx = meshLowFx
        // Read once, so a change mid-frame cannot mix step sizes within a triangle.
        val step = softStep
        val xy = meshXy
        val uv = mesh.uv
        val tris = mesh.tris
        val triCount = tris.size / 3
        // Overall screen-vs-uv orientation of the mesh, used to skip flipped triangles.
        var orient = 0f
        for (t in 0 until triCount) {
            val o = t * 3
            val ia = tris[o] * 2
            val ib = tris[o + 1] * 2
            val ic = tris[o + 2] * 2
            orient += MeshRaster.edgeFn(xy[ia], xy[ia + 1], xy[ib], xy[ib + 1], xy[ic], xy[ic + 1]) *
                MeshRaster.edgeFn(uv[ia], uv[ia + 1], uv[ib], uv[ib + 1], uv[ic], uv[ic + 1])
        }
        for (k in 0 until sel.size) {
            val o = sel[k].toInt() * 3
            val ia = tris[o] * 2
            val ib = tris[o + 1] * 2
            val ic = tris[o + 2] * 2
            val ax = xy[ia]
            val ay = xy[ia + 1]
            val au = uv[ia]
            val av = uv[ia + 1]
            val bx = xy[ib]
            val by = xy[ib + 1]
            val bu = uv[ib]
            val bv = uv[ib + 1]
            val cx = xy[ic]
            val cy = xy[ic + 1]
            val cu = uv[ic]
            val cv = uv[ic + 1]
            var area = MeshRaster.edgeFn(ax, ay, bx, by, cx, cy)
            val uvArea = MeshRaster.edgeFn(au, av, bu, bv, cu, cv)
            // Folded triangles whose orientation disagrees with the mesh total are skipped, as in
            // the other mesh paths.
            if (orient != 0f && uvArea * area * orient < 0f) continue
            // Order the second and third vertex so the screen area is positive.
            val x1: Float
            val y1: Float
            val u1: Float
            val v1: Float
            val x2: Float
            val y2: Float
            val u2: Float
            val v2: Float
            if (area < 0f) {
                area = -area
                x1 = cx; y1 = cy; u1 = cu; v1 = cv
                x2 = bx; y2 = by; u2 = bu; v2 = bv
            } else {
                x1 = bx; y1 = by; u1 = bu; v1 = bv
                x2 = cx; y2 = cy; u2 = cu; v2 = cv
            }
            if (area < 1e-6f) continue
            val inv = 1f / area
            // Top-left fill rule for pixels exactly on an edge.
            val tl0 = MeshRaster.isTopLeftEdge(x1, y1, x2, y2)
            val tl1 = MeshRaster.isTopLeftEdge(x2, y2, ax, ay)
            val tl2 = MeshRaster.isTopLeftEdge(ax, ay, x1, y1)
            var minX = floor(min(ax, min(x1, x2))).toInt()
            var maxX = ceil(max(ax, max(x1, x2))).toInt()
            var minY = floor(min(ay, min(y1, y2))).toInt()
            var maxY = ceil(max(ay, max(y1, y2))).toInt()
            if (minX < 0) minX = 0
            if (minY < 0) minY = 0
            if (maxX > w - 1) maxX = w - 1
            if (maxY > h - 1) maxY = h - 1
            if (minX > maxX || minY > maxY) continue
            // With a coarse step, snap to the step grid and fill step×step blocks.
            if (step > 1) {
                minX = minX / step * step
                minY = minY / step * step
            }
            var y = minY
            while (y <= maxY) {
                val halfStep = step * 0.5f
                // Each block is tested and textured at its centre, so a block counts as inside or
                // outside as a whole.
                val sy = y + halfStep
                var x = minX
                while (x <= maxX) {
                    val sx = x + halfStep
                    val e0 = MeshRaster.edgeFn(x1, y1, x2, y2, sx, sy)
                    val e1 = MeshRaster.edgeFn(x2, y2, ax, ay, sx, sy)
                    val e2 = MeshRaster.edgeFn(ax, ay, x1, y1, sx, sy)
                    if ((e0 > 0f || e0 == 0f && tl0) &&
                        (e1 > 0f || e1 == 0f && tl1) &&
                        (e2 > 0f || e2 == 0f && tl2)
                    ) {
                        val u = (e0 * au + e1 * u1 + e2 * u2) * inv
                        val v = (e0 * av + e1 * v1 + e2 * v2) * inv
                        val texel = if (lowFx) {
                            MeshRaster.nearestFetchArgb(tex, u, v)
                        } else {
                            MeshRaster.bilinearFetchArgb(tex, u, v)
                        }
                        val ta = ((texel ushr 24) and 0xff) / 255f
                        if (ta > 0.004f) {
                            val s = ta * (((texel ushr 16) and 0xff) / 255f) * amt
                            // Darkening uses 80% of the strength and lifting 30%, both against the
                            // CONTOUR colour or white.
                            val darkA = 0.8f * s
                            val liftA = s * 0.3f
                            if (darken && darkA > 0.002f || !darken && liftA > 0.002f) {
                                // The last block in a row or column is clipped to the frame edge.
                                val yEnd = min(y + step, h)
                                val xEnd = min(x + step, w)
                                for (yy in y until yEnd) {
                                    for (xx in x until xEnd) {
                                        val idx = yy * w + xx
                                        val c = rgb[idx]
                                        val r = ((c shr 16) and 0xff) / 255f
                                        val g = ((c shr 8) and 0xff) / 255f
                                        val b = (c and 0xff) / 255f
                                        rgb[idx] = if (darken) {
                                            (to8(cMultiply(r, CONTOUR_R, darkA)) shl 16) or
                                                (to8(cMultiply(g, CONTOUR_G, darkA)) shl 8) or
                                                to8(cMultiply(b, CONTOUR_B, darkA))
                                        } else {
                                            (to8(cScreenAdd(r, liftA)) shl 16) or
                                                (to8(cScreenAdd(g, liftA)) shl 8) or
                                                to8(cScreenAdd(b, liftA))
                                        }
                                    }
                                }
                            }
                        }
                    }
                    x += step
                }
                y += step
            }
        }
    }

    /** Contour: the mesh texture when available, otherwise soft burn brushes
     *  under the cheekbones and along both sides of the nose. */
    private fun drawContour(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, amt: Float) {
        // The texture path needs feature 7 and contourTex. Otherwise four burn brushes are placed
        // from landmarks.
        if (MESH_MAKEUP) {
            val mesh = makeupMesh
            val tex = contourTex
            if (mesh?.feature(7) != null && tex != null) {
                drawSculptMesh(rgb, w, h, snap, mesh, tex, 7, amt)
                return
            }
        }
        val left = pt(snap, 234)
        val right = pt(snap, 454)
        val faceW = hypot(right.x - left.x, right.y - left.y)
        // Faces under 8 px wide are skipped.
        if (faceW < 8f) return
        val mouthL = pt(snap, 61)
        val mouthR = pt(snap, 291)
        val noseTop = pt(snap, 6)
        val noseTip = pt(snap, 4)
        val noseAng = atan2(noseTip.y - noseTop.y, noseTip.x - noseTop.x)
        val cheekCap = amt * 0.2f
        val noseCap = amt * 0.14f
        // Each cheek brush sits 45% of the way from the face side landmark toward the mouth
        // corner, tilted along that line.
        val cheekL = mid(left, mouthL, 0.45f)
        val cheekR = mid(right, mouthR, 0.45f)
        val angL = atan2(mouthL.y - left.y, mouthL.x - left.x)
        val angR = atan2(mouthR.y - right.y, mouthR.x - right.x)
        // Example: faceW 400 gives cheek radii of 80 × 22 px and nose radii of 8.8 × 32 px.
        val cheekRy = faceW * 0.055f
        val cheekRx = faceW * 0.2f
        softBrush(rgb, w, h, cheekL.x, cheekL.y, cheekRx, cheekRy, angL, cheekCap, true)
        softBrush(rgb, w, h, cheekR.x, cheekR.y, cheekRx, cheekRy, angR, cheekCap, true)
        // Nose sides: offset perpendicular to the nose axis.
        val bridge = mid(noseTop, noseTip, 0.5f)
        // Unit vector perpendicular to the nose axis. The two nose brushes sit 3.8% of face width
        // either side of the mid-bridge.
        val nx = -sin(noseAng)
        val ny = cos(noseAng)
        val off = 0.038f * faceW
        val ox = nx * off
        val oy = ny * off
        val sideRx = faceW * 0.022f
        val sideRy = faceW * 0.08f
        softBrush(rgb, w, h, bridge.x - ox, bridge.y - oy, sideRx, sideRy, noseAng, noseCap, true)
        softBrush(rgb, w, h, bridge.x + ox, bridge.y + oy, sideRx, sideRy, noseAng, noseCap, true)
    }

    // ======================================================================
    // Highlight
    // ======================================================================
    // Mesh-textured highlight when available; otherwise soft brushes on the nose bridge,
    // cheeks, above the upper lip, chin and forehead.
    private fun drawHighlight(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, amt: Float) {
        // The texture path needs feature 8 and highlightTex. Otherwise six lift brushes are placed
        // from landmarks.
        if (MESH_MAKEUP) {
            val mesh = makeupMesh
            val tex = highlightTex
            if (mesh?.feature(8) != null && tex != null) {
                drawSculptMesh(rgb, w, h, snap, mesh, tex, 8, amt)
                return
            }
        }
        val left = pt(snap, 234)
        val right = pt(snap, 454)
        val faceW = hypot(right.x - left.x, right.y - left.y)
        if (faceW < 8f) return
        val roll = atan2(right.y - left.y, right.x - left.x)
        val bridgeTop = pt(snap, 6)
        val noseTip = pt(snap, 4)
        val noseAng = atan2(noseTip.y - bridgeTop.y, noseTip.x - bridgeTop.x)
        val philtrum = pt(snap, 164)
        val chin = pt(snap, 152)
        val foreheadLo = pt(snap, 151)
        val foreheadHi = pt(snap, 10)
        // The bridge brush sits 45% down from landmark 6 toward 4, stretched along the nose.
        val bridge = mid(bridgeTop, noseTip, 0.45f)
        val tenth = faceW * 0.1f
        softBrush(rgb, w, h, bridge.x, bridge.y, faceW * 0.026f, tenth, noseAng, amt * 0.28f, false)
        val c = cos(roll)
        val s = sin(roll)
        // Small shift perpendicular to the face's horizontal axis.
        val lift = 0.02f * faceW
        // The offset is perpendicular to the roll axis. With no roll it moves 2% of face width up
        // the image, as y grows downward.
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
        val open = if (snap.hasBlend) smoothstep(JAW_TEETH_LO, JAW_TEETH_HI, snap.jawOpen) else 1f
        // With blendshapes, the mouth-open gate runs from jaw 0.06 to 0.22. Without them,
        // whitening always applies.
        val a = amt * open
        if (a <= 0f) return
        // The feather scales with frame width: 1280 px gives 5.12 + 1.5 = 6.62 px.
        val feather = fw * 0.004f + 1.5f
        val mouth = bboxOf(INNER_LIPS.map { pt(snap, it) }, 2f + feather, w, h) ?: return
        // Only the inner lip opening is masked, in SLOT_TEETH, so lips and skin are untouched.
        rasterMask(pathOf(snap, INNER_LIPS), feather, mouth, null, SLOT_TEETH)
        // 32-bin luminance histogram of the teeth pixels.
        val hist = IntArray(TEETH_BINS)
        var count = 0
        val h2 = mouth.h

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
                if (smoothstep(0.25f, 0.5f, y) <= 0f) continue
                val mx = max(rr, max(gg, bb))
                val mn = min(rr, min(gg, bb))
                // Pixels whose saturation (max − min) / max is 0.6 or more are dropped. Below 0.35
                // they pass fully.
                if (1f - smoothstep(0.35f, 0.6f, if (mx > 0.001f) (mx - mn) / mx else 0f) <= 0f) continue
                val bin = (y * 31).toInt()
                val idx = if (bin < 0) 0 else if (bin < 32) bin else 31
                hist[idx]++; count++
            }
        }

        val lo: Float
        val hi: Float
        val clip: Boolean
        // With fewer than 24 qualifying pixels, tone evening is skipped and only the de-yellow and
        // lift run.
        if (count >= TEETH_MIN_PIX) {
            lo = percentile(hist, count, 0.20f)
            hi = percentile(hist, count, 0.80f)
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
                // Strength = mask × amount × brightness gate × low-saturation gate.
                val strength = m * a * bright * (1f - smoothstep(0.35f, 0.6f, if (mx > 0.001f) (mx - mn) / mx else 0f))
                if (strength <= 0f) continue
                // Raise blue toward the red/green mean, then lift toward white.
                val yellowness = (rr + gg) * 0.5f - bb
                val b1 = yellowness * DEYELLOW * smoothstep(YELLOW_LO, YELLOW_HI, yellowness.coerceAtLeast(0f)) + bb
                // Every channel moves 10% toward white after the blue correction.
                var wr = rr + (1f - rr) * WHITEN_LIFT
                var wg = gg + (1f - gg) * WHITEN_LIFT
                var wb = b1 + (1f - b1) * WHITEN_LIFT
                if (clip) {
                    // Per-pixel tone-even from the pixel's own luminance.
                    val s = toneEvenScale(y, lo, hi, TEETH_TARGET_LO, TEETH_TARGET_HI, TEETH_EVEN_W)
                    wr *= s; wg *= s; wb *= s
                }
                rgb[ai + xx] = (to8(rr + (wr - rr) * strength) shl 16) or (to8(gg + (wg - gg) * strength) shl 8) or to8(bb + (wb - bb) * strength)
            }
        }
    }

    // Brighten the whites of both eyes.
    private fun drawEyeBrighten(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, amt: Float) {
        // The eye with ring 0 uses the right blink value, and the one with ring 1 uses the left,
        // as in drawEyeColor.
        brightenOneSclera(rgb, w, h, snap, amt, IRIS0_CENTER, IRIS0_RING, EYE_RING_0, EAR_0, snap.blinkRight, SLOT_SCLERA0)
        brightenOneSclera(rgb, w, h, snap, amt, IRIS1_CENTER, IRIS1_RING, EYE_RING_1, EAR_1, snap.blinkLeft, SLOT_SCLERA1)
    }

    // Lifts bright pixels inside the eye ring but outside the iris radius.
    private fun brightenOneSclera(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, amt: Float, irisIdx: Int, iris: IntArray, eyeRing: IntArray, ear: IntArray, blink: Float, slot: Int) {
        // A closed eye draws nothing, and the iris radius below sets both feather and the sclera
        // cut-off.
        val openF = eyeOpenGate(snap, ear, blink); if (openF <= 0f) return
        val ic = pt(snap, irisIdx)
        var sum = 0f
        for (idx in iris) {
            val p = pt(snap, idx)
            sum += hypot(p.x - ic.x, p.y - ic.y)
        }
        val ir = sum / iris.size
        if (ir < 2f) return
        // The bbox comes from the eye ring with 2 px of padding, and the mask is feathered by 10%
        // of the iris radius.
        val bbox = bboxOf(eyeRing.map { pt(snap, it) }, 2f, w, h) ?: return
        rasterMask(pathOf(snap, eyeRing), 0.10f * ir, bbox, null, slot)
        for (yy in 0 until bbox.h) {
            val mr = yy * bbox.w; val ai = (bbox.y0 + yy) * w + bbox.x0
            for (xx in 0 until bbox.w) {
                val m = (maskPx[mr + xx].ushr(24)) / 255f; if (m <= 0f) continue
                val d = hypot(bbox.x0 + xx - ic.x, bbox.y0 + yy - ic.y)
                val sclW = smoothstep(0.95f * ir, 1.15f * ir, d)   // zero inside the iris
                if (sclW <= 0f) continue
                val i = ai + xx; val packed = rgb[i]
                val rr = ((packed ushr 16) and 0xff) / 255f
                val gg = ((packed ushr 8) and 0xff) / 255f
                val bb = (packed and 0xff) / 255f
                // Only pixels with gamma luma from 0.35 to 0.6 and brighter are brightened, so
                // lashes and shadow stay.
                val str = m * amt * openF * sclW * smoothstep(0.35f, 0.6f, lum(rr, gg, bb))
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
        // Both eyes use the same amount and skin gate, with no blink or EMA slot.
        for (ring in arrayOf(EYE_RING_0, EYE_RING_1)) underEyeOne(rgb, w, h, snap, amt, ring)
    }

    private fun underEyeOne(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, amt: Float, eyeRing: IntArray) {
        val ring = eyeRing.map { pt(snap, it) }
        val cx = ring.map { it.x }.average().toFloat()
        val cy = ring.map { it.y }.average().toFloat()
        val faceLeft = pt(snap, 234)
        val faceRight = pt(snap, 454)
        val ang = atan2((faceRight.y - faceLeft.y), (faceRight.x - faceLeft.x))
        val cos = cos(ang); val sin = sin(ang)
        var minX0 = Float.MAX_VALUE; var maxX0 = -Float.MAX_VALUE; var minY0 = Float.MAX_VALUE; var maxY0 = -Float.MAX_VALUE
        for (p in ring) {
            val dx = p.x - cx; val dy = p.y - cy
            // Ring extents measured in a frame rotated to the 234→454 axis, so the brush follows
            // head roll.
            val x0 = dx * cos + dy * sin; val y0 = -dx * sin + dy * cos
            if (x0 < minX0) minX0 = x0; if (x0 > maxX0) maxX0 = x0
            if (y0 < minY0) minY0 = y0; if (y0 > maxY0) maxY0 = y0
        }
        // Eye rings under 4 px wide are skipped.
        val span = maxX0 - minX0; if (span < 4f) return    // ring too small — nothing to lift
        // Example: span 40 px and ring height 10 px put the ellipse centre 12 + 5 = 17 px from the
        // eye centre.
        var eh = 0.3f * span + 0.5f * (maxY0 - minY0)
        val chin = pt(snap, 152)
        // Offset toward the chin side of the eye.
        if (-(chin.x - cx) * sin + (chin.y - cy) * cos < 0f) eh = -eh
        // (−sin, cos) is the rotated y axis, perpendicular to the face's horizontal.
        val bx = cx - sin * eh
        val by = cy + eh * cos
        // Equals 0.55 × span, the larger semi-axis, so the square bbox holds the rotated ellipse.
        val ex = max(0.55f * span, 0.38f * span)
        val corners = arrayOf(PointF(bx - ex, by - ex), PointF(bx + ex, by + ex))
        val bbox = bboxOf(corners.toList(), 0f, w, h) ?: return
        for (yy in 0 until bbox.h) {
            val ai = (bbox.y0 + yy) * w + bbox.x0
            for (xx in 0 until bbox.w) {
                val dx = (bbox.x0 + xx) - bx; val dy = (bbox.y0 + yy) - by
                val x0 = (dx * cos + dy * sin) / (0.55f * span)
                // The ellipse has semi-axes of 0.55 and 0.38 times the eye span.
                val y0 = (-dx * sin + dy * cos) / (0.38f * span)
                val d = sqrt(x0 * x0 + y0 * y0)
                if (d >= 1f) continue
                val soft = smoothstep(1f, 0f, d)
                val i = ai + xx; val packed = rgb[i]
                val rr = ((packed ushr 16) and 0xff) / 255f
                val gg = ((packed ushr 8) and 0xff) / 255f
                val bb = (packed and 0xff) / 255f
                // Example: skinRef 0.68 gives full effect above luma 0.40 and none below 0.15.
                val gate = smoothstep(skinRef() * 0.22f, skinRef() * 0.59f, lum(rr, gg, bb))   // skin only
                // Strength peaks at 0.7 × amount at the centre and falls with the squared falloff.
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
        // Two passes share the drawing code. The measuring pass only grows accUnion, and the
        // compositing pass draws and is copied back inside those bounds.
        ensureAccScratch(w, h); val bmp = bitmap ?: return; val cv = accCanvas ?: return
        // MEASURE pass: draw only to learn the bounds of what actually paints (accUnion).
        accUnion.setEmpty(); accMeasuring = true
        drawEnabledAccessories(cv, snap, acc)
        accMeasuring = false
        // Bounds are clamped to the frame. Accessories wholly off-frame give an empty region and
        // return.
        val x0 = floor(accUnion.left).toInt().coerceIn(0, w)
        val y0 = floor(accUnion.top).toInt().coerceIn(0, h)
        val x1 = ceil(accUnion.right).toInt().coerceIn(0, w)
        val y1 = ceil(accUnion.bottom).toInt().coerceIn(0, h)
        val bw = x1 - x0; val bh = y1 - y0
        if (bw <= 0 || bh <= 0) return   // nothing drawn inside the frame
        // Accessory opacity reaches 255 once the gate passes 2/3. Example: gate 0.5 gives 0.75 ×
        // 255 = 191.
        accPaint.alpha = (255f * (1.5f * cf).coerceAtMost(1f)).coerceIn(0f, 255f).toInt()
        // COMPOSITE pass over the drawn bounds only: load the frame pixels (opaque),
        // draw the accessories over them, then read the result back.
        var i = 0
        for (yy in y0 until y1) {
            var ai = yy * w + x0
            val ae = ai + bw
            // Alpha is forced to 255, so the bitmap base is opaque and accessory alpha blends
            // against the frame pixels.
            while (ai < ae) { argb[i++] = rgb[ai++] or (0xFF shl 24) }
        }
        // Only the bounds region of the bitmap is refreshed; pixels outside it are never read
        // back.
        bmp.setPixels(argb, 0, bw, x0, y0, bw, bh)
        drawEnabledAccessories(cv, snap, acc)
        bmp.getPixels(argb, 0, bw, x0, y0, bw, bh)
        i = 0
        for (yy in y0 until y1) {
            var ai = yy * w + x0
            val ae = ai + bw
            // Alpha is stripped on copy-back to match the layout the makeup blends write.
            while (ai < ae) { rgb[ai++] = argb[i++] and 0x00FFFFFF }
        }
    }


    /**
     * Holds each accessory's bitmap, or null when its flag is off, as read once at the start of a
     * frame.
     */
    private class AccessorySnap(
        val glasses: Bitmap?,
        val crown: Bitmap?,
        val catEars: Bitmap?,
        val sunglasses: Bitmap?,
        val flowerCrown: Bitmap?,
        val partyHat: Bitmap?,
        val bunnyEars: Bitmap?,
        val mustache: Bitmap?,
        val halo: Bitmap?,
    ) {
        /**
         * True when at least one accessory bitmap is present, and decides whether draw runs the
         * accessory pass.
         */
        val any: Boolean
            get() =
                glasses != null || crown != null || catEars != null ||
                sunglasses != null || flowerCrown != null || partyHat != null ||
                bunnyEars != null || mustache != null || halo != null
    }

    /**
     * A fixed order, so later accessories draw over earlier ones. Both passes call this with the
     * same snapshot.
     */
    private fun drawEnabledAccessories(
        cv: Canvas,
        snap: FaceLandmarks.FaceSnapshot,
        acc: AccessorySnap,
    ) {
        acc.glasses?.let { drawGlasses(cv, snap, it) }
        acc.crown?.let { drawCrown(cv, snap, it) }
        acc.catEars?.let { drawCatEars(cv, snap, it) }
        acc.sunglasses?.let { drawSunglasses(cv, snap, it) }
        acc.flowerCrown?.let { drawFlowerCrown(cv, snap, it) }
        acc.partyHat?.let { drawPartyHat(cv, snap, it) }
        acc.bunnyEars?.let { drawBunnyEars(cv, snap, it) }
        acc.mustache?.let { drawMustache(cv, snap, it) }
        acc.halo?.let { drawHalo(cv, snap, it) }
    }

    /**
     * Draws the image faceWidth × widthScale wide, keeping its aspect ratio, rotated about the
     * anchor, with topFrac of its height above the anchor. Example: width 300, scale 1.1 and a
     * 200×100 image give 330×165 px, with 57.75 px above the anchor.
     */
    private fun drawAccessory(
        canvas: Canvas, image: Bitmap, anchor: PointF,
        faceWidth: Float, angleDeg: Float, widthScale: Float, topFrac: Float,
    ) {
        val w = image.width.toFloat(); val h = image.height.toFloat()
        // A zero-width image is skipped, since dh would divide by zero.
        if (w <= 0f) return
        val dw = faceWidth * widthScale
        val dh = h * dw / w
        // In measuring mode only the rotated bounds are accumulated, nothing is drawn
        if (accMeasuring) {
            // A circle around the anchor holding the rect at any rotation, plus 2 px. Example: the
            // 330×165 case with topFrac 0.35 gives about 199 px.
            val r = hypot(dw / 2f, dh * maxOf(topFrac, abs(1f - topFrac))) + 2f
            accUnion.union(anchor.x - r, anchor.y - r, anchor.x + r, anchor.y + r); return
        }
        // Save and restore bracket the transform, so one accessory's rotation never carries into
        // the next.
        canvas.save(); canvas.translate(anchor.x, anchor.y); canvas.rotate(angleDeg)
        canvas.drawBitmap(image, null, RectF(-dw / 2f, -dh * topFrac, dw / 2f, dh * (1f - topFrac)), accPaint)
        canvas.restore()
    }

    /**
     * Returns the distance and the angle in degrees of the left→right vector, matching
     * Canvas.rotate.
     */
    private fun faceWidthAngle(left: PointF, right: PointF): Pair<Float, Float> {
        val dx = (right.x - left.x).toDouble(); val dy = (right.y - left.y).toDouble()
        return hypot(dx, dy).toFloat() to Math.toDegrees(atan2(dy, dx)).toFloat()
    }


    /**
     * Width between landmarks 127 and 356, scaled by the adjustable HEAD_W_K.
     */
    private fun headWidth(snap: FaceLandmarks.FaceSnapshot): Float {
        val cheekL = pt(snap, 127); val cheekR = pt(snap, 356)
        return hypot(cheekR.x - cheekL.x, cheekR.y - cheekL.y) * HEAD_W_K
    }

    // Projects the top point onto the perpendicular through the midpoint of left-right
    private fun headTopAnchor(left: PointF, right: PointF, top: PointF): PointF {
        // Example: left (100,200), right (300,200) and top (210,50) give (200,50), so top's
        // sideways offset is dropped.
        val mx = (left.x + right.x) / 2f; val my = (left.y + right.y) / 2f
        val dx = right.x - left.x; val dy = right.y - left.y
        val len = hypot(dx, dy)
        // Coincident left and right points have no direction, so the midpoint's x is kept with
        // top's y.
        if (len < 1e-3f) return PointF(mx, top.y)
        val nx = -dy / len; val ny = dx / len
        val vx = top.x - mx; val vy = top.y - my
        val proj = vx * nx + vy * ny
        return PointF(mx + nx * proj, my + ny * proj)
    }

    /**
     * Sized from the 234→454 distance and hung 35% above landmark 6. drawSunglasses uses the same
     * placement.
     */
    private fun drawGlasses(canvas: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val faceLeft = pt(snap, 234); val faceRight = pt(snap, 454); val nose = pt(snap, 6)
        val (dist, ang) = faceWidthAngle(faceLeft, faceRight)
        drawAccessory(canvas, img, nose, dist, ang, 1.10f, 0.35f)
    }

    /**
     * Sits entirely above landmark 10 (topFrac 1) at 1.04 × head width. Flower crown uses the same
     * values, and party hat is 0.92 wide.
     */
    private fun drawCrown(canvas: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val top = pt(snap, 10)
        val ang = faceWidthAngle(pt(snap, 234), pt(snap, 454)).second
        drawAccessory(canvas, img, top, headWidth(snap), ang, 1.04f, 1.0f)
    }

    /**
     * Anchored on the head-top projection, 1.08 × head width, with 85% of the image above it.
     */
    private fun drawCatEars(canvas: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val faceLeft = pt(snap, 234); val faceRight = pt(snap, 454); val top = pt(snap, 10)
        val ang = faceWidthAngle(faceLeft, faceRight).second
        drawAccessory(canvas, img, headTopAnchor(faceLeft, faceRight, top), headWidth(snap), ang, 1.08f, 0.85f)
    }

    private fun drawSunglasses(canvas: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val faceLeft = pt(snap, 234); val faceRight = pt(snap, 454); val nose = pt(snap, 6)
        val (dist, ang) = faceWidthAngle(faceLeft, faceRight)
        drawAccessory(canvas, img, nose, dist, ang, 1.10f, 0.35f)
    }

    private fun drawFlowerCrown(canvas: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val top = pt(snap, 10)
        val ang = faceWidthAngle(pt(snap, 234), pt(snap, 454)).second
        drawAccessory(canvas, img, top, headWidth(snap), ang, 1.04f, 1.0f)
    }

    private fun drawPartyHat(canvas: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val top = pt(snap, 10)
        val ang = faceWidthAngle(pt(snap, 234), pt(snap, 454)).second
        drawAccessory(canvas, img, top, headWidth(snap), ang, 0.92f, 1.0f)
    }

    /**
     * Same placement as the cat ears but 1.02 × head width.
     */
    private fun drawBunnyEars(canvas: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val faceLeft = pt(snap, 234); val faceRight = pt(snap, 454); val top = pt(snap, 10)
        val ang = faceWidthAngle(faceLeft, faceRight).second
        drawAccessory(canvas, img, headTopAnchor(faceLeft, faceRight, top), headWidth(snap), ang, 1.02f, 0.85f)
    }

    /**
     * 62% of face width, with 30% of its height above landmark 164.
     */
    private fun drawMustache(canvas: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val faceLeft = pt(snap, 234); val faceRight = pt(snap, 454); val upperLip = pt(snap, 164)
        val (dist, ang) = faceWidthAngle(faceLeft, faceRight)
        drawAccessory(canvas, img, upperLip, dist, ang, 0.62f, 0.30f)
    }

    /**
     * topFrac 4 puts the image between 4 and 3 image heights above landmark 10.
     */
    private fun drawHalo(canvas: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val top = pt(snap, 10)
        val ang = faceWidthAngle(pt(snap, 234), pt(snap, 454)).second
        drawAccessory(canvas, img, top, headWidth(snap), ang, 1.06f, 4.0f)
    }


    /**
     * Frees the scratch bitmaps and the caller's accessory images. A later draw rebuilds the mask
     * bitmap through ensure, but accessories stay off until new bitmaps are set.
     */
    fun dispose() {
        bitmap?.recycle()
        bitmap = null
        accCanvas = null
        maskBmp?.recycle(); maskBmp = null; maskCanvas = null
        glassesBmp?.recycle(); glassesBmp = null
        crownBmp?.recycle(); crownBmp = null
        catEarsBmp?.recycle(); catEarsBmp = null
        sunglassesBmp?.recycle(); sunglassesBmp = null
        flowerCrownBmp?.recycle(); flowerCrownBmp = null
        partyHatBmp?.recycle(); partyHatBmp = null
        bunnyEarsBmp?.recycle(); bunnyEarsBmp = null
        mustacheBmp?.recycle(); mustacheBmp = null
        haloBmp?.recycle(); haloBmp = null
        argb = IntArray(0); maskPx = IntArray(0); bw = 0; bh = 0
    }

    /**
     * Clamps to [0,1]. NaN passes through unchanged because both comparisons are false.
     */
    private fun clamp01(v: Float) = if (v < 0f) 0f else if (v > 1f) 1f else v

    // детерминированный псевдо-hash в [0,1) из координат+соли (без Random на пиксель)
    private fun hash01(cx: Int, cy: Int, salt: Int): Float {
        // Deterministic integer mix of cell coordinates and salt. The middle 16 bits become a
        // value in [0,1) in steps of 1/65536, with no per-pixel Random.
        var h = (cx * 1973 + cy * 9277 + salt * 26699) and 0x7fffffff
        h = h xor (h ushr 13); h *= 1274126177; h = h xor (h ushr 16)
        return (h ushr 8 and 0xffff) / 65536f
    }

    /**
     * Gamma-space luma with 0.30/0.59/0.11 weights, used on encoded sRGB values.
     */
    private fun lum(r: Float, g: Float, b: Float) = 0.30f * r + 0.59f * g + 0.11f * b
    /**
     * Rec. 709 weights, used on linear values.
     */
    private fun lum709(r: Float, g: Float, b: Float) = 0.2126f * r + 0.7152f * g + 0.0722f * b
    /**
     * Rounds to nearest and clamps to 0..255. Example: 0.5 gives 128, and 1.2 gives 306, clamped
     * to 255.
     */
    private fun to8(v: Float): Int {
        val c = (v * 255f + 0.5f).toInt()
        return if (c < 0) 0 else if (c > 255) 255 else c
    }

    /**
     * Tuning constants, mask slots and landmark index tables shared by every FaceEffects instance.
     */
    companion object {
        private const val AO_FLOOR = 0.65f
        private const val BLUSH_ELLIPSE_MIX = 0.5f
        private const val BLUSH_ELLIPSE_PAD = 1.35f
        private const val BLUSH_GAIN = 1.75f
        /**
         * Contour darkens by multiplying toward this brown in linear light.
         */
        private const val CONTOUR_B = 0.376f
        private const val CONTOUR_G = 0.439f
        private const val CONTOUR_R = 0.545f
        private const val CONTOUR_SEG = 6
        private const val CONTOUR_SMOOTH = true
        private const val CREASE_ARC_N = 9
        /**
         * Fraction of yellowness added back to blue in drawTeethWhiten.
         */
        private const val DEYELLOW = 0.6f   // 去黄强度
        private const val EYE_MATERIAL_FREQ = 6.0f
        private const val EYE_MATERIAL_W = 0.22f
        private const val INNER_CORNER_0 = 133
        private const val INNER_CORNER_1 = 362
        private const val INNER_CORNER_TINT = 0.75f
        private const val INNER_CORNER_W = 0.5f
        private const val IRIS0_CENTER = 468
        private const val IRIS1_CENTER = 473
        /**
         * Upper bound on the chroma gain in reanchorSat.
         */
        private const val IRIS_SAT_CAP = 1.6f
        /**
         * Jaw-open blendshape range over which teeth whitening fades in.
         */
        private const val JAW_TEETH_HI = 0.22f
        private const val JAW_TEETH_LO = 0.06f
        private const val LINEAR_BLEND = true
        /**
         * Largest tint strength any lip-mesh pixel can take.
         */
        private const val LIP_ALPHA_CAP = 0.75f
        /**
         * Extra strength in the inner lip body for the full style (1.15 at the centre).
         */
        private const val LIP_BODY_FULLNESS = 0.15f
        /**
         * Height of the lip dome normal. Higher values flatten the normals and spread the
         * specular.
         */
        private const val LIP_DOME = 1.3f
        /**
         * Colour scale for the lip liner (55% of the lip colour).
         */
        private const val LIP_LINER_DARK = 0.55f
        /**
         * Liner strength relative to the lip opacity.
         */
        private const val LIP_LINER_W = 0.45f

        // 调试旋钮，平时关
        @Volatile var MAKEUP_DEBUG_GRID = false

        /**
         * Smallest weight the new mask gets in stabilizeMask, reached when the bbox barely moves.
         */
        private const val MASK_EMA_ALPHA = 0.3f
        /**
         * Bbox motion as a fraction of face width: below 0.3% masks are smoothed most, above 1.2%
         * they are taken fresh.
         */
        private const val MASK_MOVE_HI = 0.012f
        private const val MASK_MOVE_LO = 0.003f
        /**
         * Must cover every SLOT_* index (0 to 11).
         */
        private const val MASK_SLOTS = 12
        private const val REGION_HIST_BINS = 32
        private const val SHIMMER_BANDW = 0.45f
        private const val SHIMMER_BAND_FLOOR = 0.45f
        private const val SHIMMER_BAND_K = 0.006f
        /**
         * Flake cell size in pixels for the eyeshadow shimmer hash.
         */
        private const val SHIMMER_CELL = 2.0f
        private const val SHIMMER_DUO = 0.4f
        private const val SHIMMER_FLAKE_W = 0.85f
        private const val SHIMMER_SHEEN_W = 0.22f
        /**
         * The salt advances by this much per frame.
         */
        private const val SHIMMER_SPEED = 0.18f
        /**
         * Hash value above which a cell starts to show a flake, reaching full over the next 0.06.
         */
        private const val SHIMMER_THR = 0.86f
        private const val SHIMMER_THR_W = 0.06f

        // 遮罩槽位
        private const val SLOT_LIPS = 0
        /**
         * Each mask slot keeps its own EMA history and must be unique per stabilised mask.
         */
        private const val SLOT_IRIS0 = 1
        private const val SLOT_IRIS1 = 2
        private const val SLOT_SHADOW_L = 3
        private const val SLOT_SHADOW_R = 4
        private const val SLOT_BROW_L = 5
        private const val SLOT_BROW_R = 6
        private const val SLOT_LINER0 = 7
        private const val SLOT_LINER1 = 8
        private const val SLOT_TEETH = 9
        private const val SLOT_SCLERA0 = 10
        private const val SLOT_SCLERA1 = 11

        /**
         * Teeth histogram bins; drawTeethWhiten maps luma with ×31, so 32 bins cover it.
         */
        private const val TEETH_BINS = 32
        private const val TEETH_EVEN_W = 0.3f
        /**
         * Least number of gated teeth pixels needed before percentiles drive the tone evening.
         */
        private const val TEETH_MIN_PIX = 24
        /**
         * Teeth luma targets for the 20th and 80th percentiles.
         */
        private const val TEETH_TARGET_HI = 0.92f
        private const val TEETH_TARGET_LO = 0.55f
        /**
         * Least band thickness factor, so a half-closed eye still gets 35% of the liner width.
         */
        private const val THICK_FLOOR = 0.35f
        /**
         * Fraction each channel moves toward white when whitening teeth.
         */
        private const val WHITEN_LIFT = 0.1f
        /**
         * Yellowness range over which the blue correction fades in.
         */
        private const val YELLOW_HI = 0.12f
        private const val YELLOW_LO = 0.02f

        /**
         * Companion fields are shared by every FaceEffects instance, as is MAKEUP_DEBUG_GRID.
         */
        // Switches the EMA mask stabilizer on or off.
        @Volatile
        var MASK_EMA: Boolean = true
        // Калибруемый множитель ширины головы относительно расстояния между скулами
        @Volatile var HEAD_W_K = 1.22f
        /**
         * Master switch for the dense-mesh makeup renderer. When it is off, or the mesh is
         * unavailable, [drawLips] falls back to the classic landmark path.
         */
        // When set, blush uses the mesh texture path (if loaded) and eyeliner uses the SDF stroke.
        @Volatile var MESH_MAKEUP = true

        /**
         * MakeupMesh feature ids: eyeshadow 1 and 2, blush 3 and 4, brows 5 and 6. Lips use 0,
         * contour 7 and highlight 8, written directly in the code.
         */
        private val EYE_FEATURES = intArrayOf(1, 2)
        private val BLUSH_FEATURES = intArrayOf(3, 4)
        private val BROW_FEATURES = intArrayOf(5, 6)

        // 人脸网格关键点索引
        // Landmarks sampled for the skin luma estimate.
        private val SKIN_SAMPLE = intArrayOf(50, 280, 101, 330, 205, 425, 36, 266, 4, 195, 5, 1, 197, 151, 9, 8)
        /**
         * Outer lip ring in drawing order. smoothRing and the even-odd fill depend on consecutive
         * entries being neighbours.
         */
        private val OUTER_LIPS = intArrayOf(61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291, 409, 270, 269, 267, 0,
            37, 39, 40, 185)
        /**
         * Inner lip ring in drawing order. It is the mouth hole in drawLips and the teeth mask.
         */
        private val INNER_LIPS = intArrayOf(78, 95, 88, 178, 87, 14, 317, 402, 318, 324, 308, 415, 310, 311, 312, 13,
            82, 81, 80, 191)
        /**
         * Lid rings drawn around the eye rings, with the eye opening cut out in ringMask.
         */
        private val LEFT_EYESHADOW = intArrayOf(226, 247, 30, 29, 27, 28, 56, 190, 243, 112, 26, 22, 23, 24, 110, 25)
        private val RIGHT_EYESHADOW = intArrayOf(463, 414, 286, 258, 257, 259, 260, 467, 446, 255, 339, 254, 253, 252,
            256, 341)
        // Cheek landmark indices for the 2D blush fill.
        private val LEFT_CHEEK = intArrayOf(116, 111, 117, 118, 119, 120, 121, 126, 142)
        /**
         * Cheek landmark sets whose centroid and spread place the blush and highlight ellipses.
         */
        private val RIGHT_CHEEK = intArrayOf(345, 340, 346, 347, 348, 349, 350, 355, 371)
        /**
         * Closed brow outlines, each filled as one ring mask.
         */
        private val RIGHT_BROW = intArrayOf(46, 53, 52, 65, 55, 107, 66, 105, 63, 70)
        private val LEFT_BROW = intArrayOf(276, 283, 282, 295, 285, 336, 296, 334, 293, 300)
        // Eyeliner: upper-lash landmarks for both eyes.
        private val LASH_UP_0 = intArrayOf(133, 173, 157, 158, 159, 160, 161, 246, 33)
        /**
         * Order matters: eye width spans the first to last entry, the taper grows toward the last,
         * and the wing leaves from the last two.
         */
        private val LASH_UP_1 = intArrayOf(362, 398, 384, 385, 386, 387, 388, 466, 263)
        /**
         * Four iris boundary landmarks around IRIS0_CENTER, averaged into the iris radius.
         */
        private val IRIS0_RING = intArrayOf(469, 470, 471, 472)
        private val IRIS1_RING = intArrayOf(474, 475, 476, 477)
        /**
         * This runs from 33 along the upper lid to 133, then back along the lower lid, and closes
         * from 7 to 33. Its upper half is LASH_UP_0 reversed.
         */
        // Eye rings; their centroid tells which side of the lash is outer.
        private val EYE_RING_0 = intArrayOf(33, 246, 161, 160, 159, 158, 157, 173, 133, 155, 154, 153, 145, 144, 163,
            7)
        /**
         * Closed eye outline, used both as a mask path and as the centroid source for the liners.
         */
        private val EYE_RING_1 = intArrayOf(362, 398, 384, 385, 386, 387, 388, 466, 263, 249, 390, 373, 374, 380, 381,
            382)
        /**
         * Order must match earOf: entries 0 and 3 are the width, entries 1–5 and 2–4 are the
         * vertical pairs.
         */
        // Eye-openness landmarks per eye.
        private val EAR_0 = intArrayOf(33, 160, 158, 133, 153, 144)
        /**
         * Same order as EAR_0, which earOf requires.
         */
        private val EAR_1 = intArrayOf(362, 385, 387, 263, 373, 380)

        // Cheek fill ellipse semi-axes relative to the landmark extents.
        private const val FILL_X = 1.35f
        /**
         * Cheek ellipse semi-axes are half the landmark extent times these factors, plus padding.
         */
        private const val FILL_Y = 1.35f
    }
}
