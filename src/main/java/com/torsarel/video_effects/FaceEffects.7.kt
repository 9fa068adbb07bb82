package com.torsarel.video_effects

import android.graphics.Path
import android.graphics.PointF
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

    companion object {
        /**
         * Shared by all instances. When false, contour always uses the brush fallback.
         */
        @Volatile private var MESH_MAKEUP = true
    }

    @Volatile private var contourTex: MakeupTexture? = null
    @Volatile private var makeupMesh: MakeupMesh? = null
    @Volatile private var meshLowFx = false
    @Volatile private var eyelinerStyle = "classic"
    /**
     * 936 floats hold 468 projected points as x, y pairs, rewritten by each drawSculptMesh call.
     */
    private val meshXy = FloatArray(936)
    @Volatile private var softStep = 1
    private var maskPx = IntArray(0)
    private val scratchPath = Path()

    private class Bbox(val x0: Int, val y0: Int, val w: Int, val h: Int)

    /** Liner for one eye: a band from the lash line pushed outward from the
     *  eye centre (optionally with a wing), multiplied in with the liner
     *  colour and faded by eye openness. */
    private fun eyelinerOne(
        rgb: IntArray, w: Int, h: Int,
        snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float,
        lash: IntArray, eyeRing: IntArray, ear: IntArray, blink: Float, slot: Int,
    ) {
        val g = eyeOpenGate(snap, ear, blink)
        val coef = g * op
        // With a closed eye or zero opacity, there is nothing to draw.
        if (coef <= 0f) return
        val p = lash.map { pt(snap, it) }
        val count = p.size
        if (count < 3) return
        val center = centroidOf(snap, eyeRing)
        val n = count - 1
        val eyeW = hypot((p[n].x - p[0].x).toDouble(),
            (p[n].y - p[0].y).toDouble()).toFloat()
        // Eyes whose end lash points are under 6 px apart are skipped.
        if (eyeW < 6f) return
        val tight = eyelinerStyle == "tightline"
        // Tight-line: pull the lash line a small step toward the eye centre.
        val stepIn = if (tight) 0.018f * eyeW else 0f
        // The band gets thicker the more open the eye is.
        val gate = g * 0.65f + 0.35f
        val rise = (if (tight) 0.05f else 0.11f) * eyeW * gate
        val lashIn = if (!tight) p else p.map { pp ->
            val vx = pp.x - center.x
            val vy = pp.y - center.y
            // The 0.001 floor avoids dividing by zero when a point lies on the eye centre.
            val vn = max(0.001f, hypot(vx.toDouble(), vy.toDouble()).toFloat())
            PointF(pp.x - (vx / vn) * stepIn, pp.y - (vy / vn) * stepIn)
        }
        // Outer edge of the band, widening toward the outer lash end.
        val upper = ArrayList<PointF>(count)
        for (i in p.indices) {
            val vx = lashIn[i].x - center.x
            val vy = lashIn[i].y - center.y
            // The offset grows linearly from 30% of rise at the first lash point to all of it at
            // the outer end, i.e. 1.32 px to 4.4 px in the example above.
            val t = (0.30f + 0.70f * (i.toFloat() / n)) * rise
            val vn = max(0.001f, hypot(vx.toDouble(), vy.toDouble()).toFloat())
            upper.add(PointF(lashIn[i].x + (vx / vn) * t, lashIn[i].y + (vy / vn) * t))
        }
        val poly = ArrayList<PointF>()
        poly.addAll(lashIn)
        if (eyelinerStyle == "wing") {
            val corner = p[n]                 // outer lash end
            val below = p[n - 1]
            val wdxRaw = corner.x - below.x
            val wdyRaw = corner.y - below.y
            val wlen = max(0.001f, hypot(wdxRaw.toDouble(), wdyRaw.toDouble()).toFloat())
            // Wing direction = along the lash row + outward from the eye centre.
            val outDx = corner.x - center.x
            val outDy = corner.y - center.y
            val onL = max(0.001f, hypot(outDx.toDouble(), outDy.toDouble()).toFloat())
            val wingLen = 0.18f * eyeW
            // Wing tip: 0.8×wingLen along the last lash segment plus 0.6×wingLen outward. eyeW 40
            // gives wingLen 7.2, so 5.76 px along and 4.32 px out.
            val base = PointF(corner.x + wdxRaw / wlen * wingLen * 0.8f + outDx / onL * wingLen * 0.6f,
                corner.y + wdyRaw / wlen * wingLen * 0.8f + outDy / onL * wingLen * 0.6f)
            poly.add(base)
        }
        // Walking the outer edge backwards closes the band as one loop, out along the lash line
        // and back along the outer edge, instead of a self-crossing shape.
        for (i in upper.size - 1 downTo 0) poly += upper[i]   // reversed
        val fringeFrac = 1f + faceScale(0.006f, 0.003f)
        // Null means the band lies entirely outside the frame.
        val bb = bboxOf(poly, 2f + fringeFrac, w, h) ?: return
        scratchPath.rewind()
        scratchPath.fillType = Path.FillType.WINDING
        scratchPath.moveTo(poly[0].x, poly[0].y)
        for (i in 1 until poly.size) scratchPath.lineTo(poly[i].x, poly[i].y)
        scratchPath.close()
        rasterMask(scratchPath, fringeFrac, bb, null, slot)
        // Taken before the loop below writes rgb, so it reads the unblended pixels.
        val p85 = maskP85(rgb, w, bb)
        val cr = ((color shr 16) and 0xff) / 255f
        val cgr = ((color shr 8) and 0xff) / 255f
        val cb = (color and 0xff) / 255f
        for (yy in 0 until bb.h) {
            // maskPx rows are bb.w wide, matching the box passed to rasterMask.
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
                val k = lightThin(lum, p85) * (a8 / 255f * coef)
                if (k <= 0f) continue
                rgb[idx] = (to8(cMultiply(r, cr, k)) shl 16) or
                        (to8(cMultiply(gg, cgr, k)) shl 8) or
                        to8(cMultiply(b, cb, k))
            }
        }
    }

    private fun mid(a: PointF, b: PointF, t: Float): PointF =
        PointF(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)

    /** One oriented elliptical soft brush on skin; `burn` darkens,
     *  otherwise the skin is lifted toward white. */
    private fun softBrush(
        rgb: IntArray, w: Int, h: Int,
        cx: Float, cy: Float, rx: Float, ry: Float,
        angle: Float, cap: Float, burn: Boolean,
    ) {
        // Nothing is drawn for zero strength or radii under one pixel.
        if (cap <= 0f || rx < 1f || ry < 1f) return
        // The larger radius bounds the ellipse at any angle.
        val half = max(rx, ry)
        val bb = bboxOf(listOf(PointF(cx - half, cy - half), PointF(cx + half, cy + half)),
            0f, w, h) ?: return
        val cos = cos(angle.toDouble()).toFloat()
        val sin = sin(angle.toDouble()).toFloat()
        for (yy in 0 until bb.h) {
            val py = (bb.y0 + yy).toFloat()
            // idx must advance on every path through the inner loop, including both early
            // continues. A missed increment shifts every later pixel in the row.
            var idx = py.toInt() * w + bb.x0
            for (xx in 0 until bb.w) {
                val px = (bb.x0 + xx).toFloat()
                // Rotate into the ellipse frame: rx is measured along angle and ry across it, and
                // rr < 1 means the pixel is inside.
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
                // Pixels darker than 0.18×skinRef are untouched, with full strength from
                // 0.51×skinRef up.
                val skinMask = smoothstep(skinRef * 0.18f, skinRef * 0.51f, lum)
                val z = coverage * cap * skinMask
                if (z <= 0f) { idx++; continue }

                if (burn) {
                    // Darken, a little less on skin brighter than the reference.
                    val darkMask = 1f - smoothstep(skinRef * 0.85f, skinRef * 1.15f, lum)
                    // Darkening runs from z on skin below 0.85×skinRef down to 0.65z above
                    // 1.15×skinRef. Red drops most and blue least.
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
        val sel = mesh.feature(featureId) ?: return
        // tris index both meshXy and mesh.uv, so snap.xy must project to the same vertex order as
        // mesh.uv.
        MeshRaster.project(snap.xy, w, h, meshXy)
        val darken = featureId == 7
        val lowFx = meshLowFx
        val step = softStep
        val raster = MeshRaster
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
            orient += raster.edgeFn(xy[ia], xy[ia + 1], xy[ib], xy[ib + 1], xy[ic], xy[ic + 1]) *
                raster.edgeFn(uv[ia], uv[ia + 1], uv[ib], uv[ib + 1], uv[ic], uv[ic + 1])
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
            var area = raster.edgeFn(ax, ay, bx, by, cx, cy)
            val uvArea = raster.edgeFn(au, av, bu, bv, cu, cv)
            // Triangles whose screen winding disagrees with their uv winding, measured against the
            // mesh as a whole, are folded over and skipped. A zero total turns this test off.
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
            // After this swap, e0, e1 and e2 weight a, (x1, y1) and (x2, y2) respectively, and
            // multiplying by inv makes the weights sum to 1.
            if (area < 0f) {
                area = -area
                x1 = cx; y1 = cy; u1 = cu; v1 = cv
                x2 = bx; y2 = by; u2 = bu; v2 = bv
            } else {
                x1 = bx; y1 = by; u1 = bu; v1 = bv
                x2 = cx; y2 = cy; u2 = cu; v2 = cv
            }
            // A degenerate triangle would make inv a division by zero.
            if (area < 1e-6f) continue
            val inv = 1f / area
            // Top-left fill rule for pixels exactly on an edge.
            val tl0 = raster.isTopLeftEdge(x1, y1, x2, y2)
            val tl1 = raster.isTopLeftEdge(x2, y2, ax, ay)
            val tl2 = raster.isTopLeftEdge(ax, ay, x1, y1)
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
                // Round the start down to the step grid, e.g. step 4 turns minX 13 into 12. Each
                // sample at a block centre colours a whole step×step block, clipped to the frame
                // at yEnd and xEnd.
                minX = minX / step * step
                minY = minY / step * step
            }
            var y = minY
            while (y <= maxY) {
                val halfStep = step * 0.5f
                val sy = y + halfStep
                var x = minX
                while (x <= maxX) {
                    val sx = x + halfStep
                    val e0 = raster.edgeFn(x1, y1, x2, y2, sx, sy)
                    val e1 = raster.edgeFn(x2, y2, ax, ay, sx, sy)
                    val e2 = raster.edgeFn(ax, ay, x1, y1, sx, sy)
                    // Top-left rule: a sample on an edge shared by two triangles is filled by
                    // exactly one of them, so it is not blended twice.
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
                            // Strength is texel alpha times red times amt. Blocks whose effective
                            // alpha is 0.002 or less are left unchanged.
                            val s = ta * (((texel ushr 16) and 0xff) / 255f) * amt
                            val darkA = 0.8f * s
                            val liftA = s * 0.3f
                            if (darken && darkA > 0.002f || !darken && liftA > 0.002f) {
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
                                            (to8(cMultiply(r, 0.545f, darkA)) shl 16) or
                                                (to8(cMultiply(g, 0.439f, darkA)) shl 8) or
                                                to8(cMultiply(b, 0.376f, darkA))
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
        if (MESH_MAKEUP) {
            val mesh = makeupMesh
            val tex = contourTex
            // Without feature 7 or a texture, fall through to the brushes even in mesh mode.
            if (mesh?.feature(7) != null && tex != null) {
                drawSculptMesh(rgb, w, h, snap, mesh, tex, 7, amt)
                return
            }
        }
        val left = pt(snap, 234)
        val right = pt(snap, 454)
        val faceW = hypot((right.x - left.x).toDouble(), (right.y - left.y).toDouble()).toFloat()
        if (faceW < 8f) return
        val mouthL = pt(snap, 61)
        val mouthR = pt(snap, 291)
        val noseTop = pt(snap, 6)
        val noseTip = pt(snap, 4)
        val noseAng = atan2(noseTip.y - noseTop.y, noseTip.x - noseTop.x)
        val cheekCap = amt * 0.2f
        val noseCap = amt * 0.14f
        // Cheek brushes sit 45% of the way from each face-edge point to the mouth corner, with the
        // long axis along that line. Example: faceW 200 gives cheek radii 40 × 11 px, a nose-side
        // offset of 7.6 px and nose radii 4.4 × 16 px.
        val cheekL = mid(left, mouthL, 0.45f)
        val cheekR = mid(right, mouthR, 0.45f)
        val angL = atan2(mouthL.y - left.y, mouthL.x - left.x)
        val angR = atan2(mouthR.y - right.y, mouthR.x - right.x)
        val cheekRy = faceW * 0.055f
        val cheekRx = faceW * 0.2f
        softBrush(rgb, w, h, cheekL.x, cheekL.y, cheekRx, cheekRy, angL, cheekCap, true)
        softBrush(rgb, w, h, cheekR.x, cheekR.y, cheekRx, cheekRy, angR, cheekCap, true)
        // Nose sides: offset perpendicular to the nose axis.
        val bridge = mid(noseTop, noseTip, 0.5f)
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
}
