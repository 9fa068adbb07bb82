package com.torsarel.video_effects

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

// This file is an excerpt of the FaceEffects class. It holds the accessory drawing helpers,
// the face geometry math, the bitmap release routine and small colour helpers.
// Listed member used here, declared elsewhere in the class:
//   private fun pt(snap: FaceLandmarks.FaceSnapshot, idx: Int): PointF
class FaceEffects {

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
         * True when at least one accessory bitmap is present.
         */
        val any: Boolean
            get() =
                glasses != null || crown != null || catEars != null ||
                sunglasses != null || flowerCrown != null || partyHat != null ||
                bunnyEars != null || mustache != null || halo != null
    }

    private class Bbox(val x0: Int, val y0: Int, val w: Int, val h: Int)

    @Volatile private var glasses = false
    @Volatile private var glassesBmp: Bitmap? = null
    @Volatile private var crown = false
    @Volatile private var crownBmp: Bitmap? = null
    @Volatile private var catEars = false
    @Volatile private var catEarsBmp: Bitmap? = null

    private var bitmap: Bitmap? = null
    private var maskBmp: Bitmap? = null
    private var maskCanvas: Canvas? = null
    private var accMeasuring = false
    private var argb = IntArray(0)
    private var maskPx = IntArray(0)
    private var bw = 0
    private var bh = 0

    private fun drawEnabledAccessories(
        cv: Canvas,
        snap: FaceLandmarks.FaceSnapshot,
        acc: AccessorySnap,
    ) {
        // Later accessories draw over earlier ones, so this order sets the stacking.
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
     * topFrac is the share of the drawn height above the anchor: 0 hangs the image below it, 1
     * rests its bottom edge on it, and values above 1 lift it clear of the anchor.
     */
    private fun drawAccessory(
        canvas: Canvas, image: Bitmap, anchor: PointF,
        faceWidth: Float, angleDeg: Float, widthScale: Float, topFrac: Float,
    ) {
        val w = image.width.toFloat(); val h = image.height.toFloat()
        // A zero-width image would divide by zero when deriving dh.
        if (w <= 0f) return
        val dw = faceWidth * widthScale
        // Height follows the image's aspect ratio, so only width is tied to the face.
        val dh = h * dw / w
        // In measuring mode only the rotated bounds are accumulated, nothing is drawn
        if (accMeasuring) {
            // The radius reaches the farthest corner of the unrotated rect, so the square covers
            // every rotation. Example: image 200x100, faceWidth 300, scale 1.10, topFrac 0.35
            // gives dw 330, dh 165 and r = hypot(165, 107.25) + 2 ≈ 198.8.
            val r = hypot(dw / 2f, dh * maxOf(topFrac, abs(1f - topFrac))) + 2f
            accUnion.union(anchor.x - r, anchor.y - r, anchor.x + r, anchor.y + r); return
        }
        canvas.save(); canvas.translate(anchor.x, anchor.y); canvas.rotate(angleDeg)
        canvas.drawBitmap(image, null, RectF(-dw / 2f, -dh * topFrac, dw / 2f, dh * (1f - topFrac)), accPaint)
        canvas.restore()
    }

    /**
     * Returns the distance and the angle in degrees of the left-to-right vector. Example: (0,0) to
     * (10,10) gives 14.14 and 45°, which Canvas.rotate takes directly.
     */
    private fun faceWidthAngle(left: PointF, right: PointF): Pair<Float, Float> {
        val dx = (right.x - left.x).toDouble(); val dy = (right.y - left.y).toDouble()
        return hypot(dx, dy).toFloat() to Math.toDegrees(atan2(dy, dx)).toFloat()
    }

    companion object {
        @Volatile var MAKEUP_DEBUG_GRID = false
        @Volatile var MASK_EMA = true
        // Калибруемый множитель ширины головы относительно расстояния между скулами
        @Volatile var HEAD_W_K = 1.22f
        @Volatile var MESH_MAKEUP = true
    }

    private fun headWidth(snap: FaceLandmarks.FaceSnapshot): Float {
        val cheekL = pt(snap, 127); val cheekR = pt(snap, 356)
        return hypot((cheekR.x - cheekL.x).toDouble(), (cheekR.y - cheekL.y).toDouble()).toFloat() * HEAD_W_K
    }

    // Projects the top point onto the perpendicular through the midpoint of left-right
    private fun headTopAnchor(left: PointF, right: PointF, top: PointF): PointF {
        val mx = (left.x + right.x) / 2f; val my = (left.y + right.y) / 2f
        val dx = right.x - left.x; val dy = right.y - left.y
        val len = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // Coinciding side points give no direction, so the top point's height is used directly
        // above their midpoint.
        if (len < 1e-3f) return PointF(mx, top.y)
        val nx = -dy / len; val ny = dx / len
        val vx = top.x - mx; val vy = top.y - my
        val proj = vx * nx + vy * ny
        // Keeps the top point's distance along the normal but drops its sideways offset. Example:
        // left (0,0), right (10,0), top (3,-8) gives (5,-8).
        return PointF(mx + nx * proj, my + ny * proj)
    }

    private val accPaint = Paint().apply { isAntiAlias = true; isFilterBitmap = true }

    private fun drawGlasses(canvas: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val leftEye = pt(snap, 234); val rightEye = pt(snap, 454); val nose = pt(snap, 6)
        val (dist, ang) = faceWidthAngle(leftEye, rightEye)
        drawAccessory(canvas, img, nose, dist, ang, 1.10f, 0.35f)
    }

    private fun drawCrown(canvas: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val top = pt(snap, 10)
        val ang = faceWidthAngle(pt(snap, 234), pt(snap, 454)).second
        drawAccessory(canvas, img, top, headWidth(snap), ang, 1.04f, 1.0f)
    }

    private fun drawCatEars(canvas: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val leftEye = pt(snap, 234); val rightEye = pt(snap, 454); val top = pt(snap, 10)
        val ang = faceWidthAngle(leftEye, rightEye).second
        // The anchor is projected so the ears stay centred over the midpoint when the head tilts.
        drawAccessory(canvas, img, headTopAnchor(leftEye, rightEye, top), headWidth(snap), ang, 1.08f, 0.85f)
    }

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

    private fun drawSunglasses(canvas: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val leftEye = pt(snap, 234); val rightEye = pt(snap, 454); val nose = pt(snap, 6)
        val (dist, ang) = faceWidthAngle(leftEye, rightEye)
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

    private fun drawBunnyEars(canvas: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val leftEye = pt(snap, 234); val rightEye = pt(snap, 454); val top = pt(snap, 10)
        val ang = faceWidthAngle(leftEye, rightEye).second
        drawAccessory(canvas, img, headTopAnchor(leftEye, rightEye, top), headWidth(snap), ang, 1.02f, 0.85f)
    }

    private fun drawMustache(canvas: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val leftEye = pt(snap, 234); val rightEye = pt(snap, 454); val upperLip = pt(snap, 164)
        val (dist, ang) = faceWidthAngle(leftEye, rightEye)
        drawAccessory(canvas, img, upperLip, dist, ang, 0.62f, 0.30f)
    }

    private fun drawHalo(canvas: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val top = pt(snap, 10)
        val ang = faceWidthAngle(pt(snap, 234), pt(snap, 454)).second
        // With topFrac 4 the halo's bottom edge sits three image heights above the top point.
        drawAccessory(canvas, img, top, headWidth(snap), ang, 1.06f, 4.0f)
    }

    private val accUnion = RectF()

    private var accCanvas: Canvas? = null

    fun dispose() {
        // Each bitmap is recycled and then nulled, so a second dispose call skips it.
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
        // Empty arrays and zero size leave the buffers to be rebuilt on next use.
        argb = IntArray(0); maskPx = IntArray(0); bw = 0; bh = 0
    }

    private fun clamp01(v: Float) = if (v < 0f) 0f else if (v > 1f) 1f else v

    // детерминированный псевдо-hash в [0,1) из координат+соли (без Random на пиксель)
    private fun hash01(cx: Int, cy: Int, salt: Int): Float {
        // Masking the sign bit keeps the seed non-negative. The multiplies may overflow, and Int
        // arithmetic wraps.
        var h = (cx * 1973 + cy * 9277 + salt * 26699) and 0x7fffffff
        h = h xor (h ushr 13); h *= 1274126177; h = h xor (h ushr 16)
        // Bits 8 to 23 give 0..65535, so the result lies in [0, 65535/65536].
        return (h ushr 8 and 0xffff) / 65536f
    }

    /**
     * Rounded Rec. 601 luma weights, summing to 1.
     */
    private fun lum(r: Float, g: Float, b: Float) = 0.30f * r + 0.59f * g + 0.11f * b
    /**
     * Rec. 709 luma weights.
     */
    private fun lum709(r: Float, g: Float, b: Float) = 0.2126f * r + 0.7152f * g + 0.0722f * b
    private fun to8(v: Float): Int {
        // Rounds to nearest, so 0.5 maps to 128, then clamps to 0..255.
        val c = (v * 255f + 0.5f).toInt()
        return if (c < 0) 0 else if (c > 255) 255 else c
    }
}
