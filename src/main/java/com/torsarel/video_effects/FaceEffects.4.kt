package com.torsarel.video_effects

import java.util.Arrays
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class FaceEffects {
    @Volatile
    private var meshLowFx = false
    @Volatile
    private var lipFinish = "satin"
    private val meshXy = FloatArray(936)
    private val meshHist = FloatArray(32)
    @Volatile
    private var lipStyle = "full"

    // Draws lip makeup by rasterising the lip triangles of the face mesh: the first pass gathers
    // the average lip colour and a luma histogram under the texture mask, the second pass tints.
    private fun drawLipsMesh(rgb: IntArray, w: Int, h: Int,
                             snap: FaceLandmarks.FaceSnapshot,
                             mesh: MakeupMesh, tex: MakeupTexture, color: Int, op: Float) {
        val sel = mesh.feature(0) ?: return
        MeshRaster.project(snap.xy, w, h, meshXy)
        // Read the volatile flag once so both passes use the same fetch mode even if the flag
        // changes during the call.
        val lowFx = meshLowFx
        // meshHist and meshXy are reused fields, so calls on one instance must not overlap.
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
        var wSum = 0f; var sr = 0f; var sg = 0f; var sb = 0f
        for (k in sel.indices) {
            val t = sel[k].toInt(); val i = t * 3
            val ai = tris[i] * 2; val bi = tris[i + 1] * 2; val ci = tris[i + 2] * 2
            var ax = meshXy[ai]; var ay = meshXy[ai + 1]; var au = uv[ai]; var av = uv[ai + 1]
            var bx = meshXy[bi]; var by = meshXy[bi + 1]; var bu = uv[bi]; var bv = uv[bi + 1]
            var cx = meshXy[ci]; var cy = meshXy[ci + 1]; var cu = uv[ci]; var cv = uv[ci + 1]
            var area = MeshRaster.edgeFn(ax, ay, bx, by, cx, cy)
            val aUv = MeshRaster.edgeFn(au, av, bu, bv, cu, cv)
            // Skip a triangle whose screen and uv orientations disagree with the overall sign sA,
            // since such a triangle is folded over. When sA is zero, no triangle is skipped.
            if (sA != 0.0f && aUv * area * sA < 0.0f) continue
            // Swap b and c, in both xy and uv, so the area is positive and the edge functions are
            // positive inside. Swapping both keeps the interpolated uv unchanged.
            if (area < 0.0f) { area = -area
                var tx = bx; bx = cx; cx = tx; var ty = by; by = cy; cy = ty
                var tu = bu; bu = cu; cu = tu; var tv = bv; bv = cv; cv = tv }
            // Degenerate triangles would make invA huge.
            if (area < 1.0e-6f) continue
            val invA = 1.0f / area
            // Top-left fill rule: a pixel centre lying exactly on an edge shared by two lip
            // triangles is counted by only one of them, so it is neither sampled nor tinted twice.
            val cW = MeshRaster.isTopLeftEdge(bx, by, cx, cy)
            val cU = MeshRaster.isTopLeftEdge(cx, cy, ax, ay)
            val cV = MeshRaster.isTopLeftEdge(ax, ay, bx, by)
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
                    if (!(if (ww0 > 0f || (ww0 == 0f && cW)) true else false)) continue
                    if (!(if (ww1 > 0f || (ww1 == 0f && cU)) true else false)) continue
                    if (!(if (ww2 > 0f || (ww2 == 0f && cV)) true else false)) continue
                    // ww0 is the edge opposite a, so it weights a's uv. Dividing by the area turns
                    // the weights into barycentrics that sum to 1.
                    val covPx = (ww0 * au + ww1 * bu + ww2 * cu) * invA
                    val tv = (ww0 * av + ww1 * bv + ww2 * cv) * invA
                    val tval = (if (lowFx) MeshRaster.nearestFetchArgb(tex, covPx, tv)
                        else MeshRaster.bilinearFetchArgb(tex, covPx, tv))
                    val ta = ((tval ushr 24) and 0xFF) / 255f
                    // 1/255 is about 0.0039, so alpha bytes 0 and 1 are ignored.
                    if (ta > 0.004f) {
                        val x = py * w + px
                        val pr = ((rgb[x] ushr 16) and 0xFF).toFloat()
                        val pg = ((rgb[x] ushr 8) and 0xFF).toFloat()
                        val pb = (rgb[x] and 0xFF).toFloat()
                        wSum += ta; sr += pr * ta; sg += pg * ta; sb += pb * ta
                        val lum0 = (pr * 0.3f + pg * 0.59f + pb * 0.11f)
                        // Luma 0..255 shifted right by 3 gives 32 bins of 8 levels each, e.g. luma
                        // 200 goes to bin 25.
                        val hb = (lum0.toInt() shr 3).coerceIn(0, 31)
                        meshHist[hb] += ta
                    }
                }
            }
        }
        // Under 4 units of alpha weight, the average is unreliable and nothing is drawn, including
        // the liner.
        if (wSum < 4f) return
        val avgR = sr / wSum; val avgG = sg / wSum; val avgB = sb / wSum
        val avgLum = avgR * 0.3f + avgG * 0.59f + avgB * 0.11f
        // The 70th and 95th percentiles of the alpha-weighted lip luma bound the gloss highlight.
        val pLo = histPercentileByte(meshHist, wSum, 0.7f)
        var pHi = histPercentileByte(meshHist, wSum, 0.95f)
        // Keep the highlight range at least one bin wide so smoothstep never gets an empty range.
        if (pHi < pLo + 8f) pHi = pLo + 8f
        // Shift the highlight threshold with head yaw
        var th = pLo
        if (snap.hasPose) {
            // Yaw of 45 or more saturates. For example, yaw 22.5 gives yw 0.5, which moves th by
            // 0.175 of the range.
            val yw = (snap.headYaw / 45.0f).coerceIn(-1.0f, 1.0f)
            th += (pHi - pLo) * 0.35f * yw
        }
        // Any finish other than gloss or matte gets 0.35, and low-effects mode never adds gloss.
        val gloss = if (lowFx) 0.0f else if (lipFinish == "gloss") 1.0f else if (lipFinish == "matte") 0.0f else 0.35f
        val satT = if (lipFinish == "matte") 0.7f else 1.0f
        val cr = ((color ushr 16) and 0xFF).toFloat()
        val cg = ((color ushr 8) and 0xFF).toFloat()
        val cb = (color and 0xFF).toFloat()
        val tgtLum = cr * 0.3f + cg * 0.59f + cb * 0.11f
        // Same orientation sum as the first pass, so both passes skip the same triangles.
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
                var tx = bx; bx = cx; cx = tx; var ty = by; by = cy; cy = ty
                var tu = bu; bu = cu; cu = tu; var tv = bv; bv = cv; cv = tv }
            if (area < 1.0e-6f) continue
            val invA = 1.0f / area
            val cW = MeshRaster.isTopLeftEdge(bx, by, cx, cy)
            val cU = MeshRaster.isTopLeftEdge(cx, cy, ax, ay)
            val cV = MeshRaster.isTopLeftEdge(ax, ay, bx, by)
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
                    if (!(if (ww0 > 0f || (ww0 == 0f && cW)) true else false)) continue
                    if (!(if (ww1 > 0f || (ww1 == 0f && cU)) true else false)) continue
                    if (!(if (ww2 > 0f || (ww2 == 0f && cV)) true else false)) continue
                    val covPx = (ww0 * au + ww1 * bu + ww2 * cu) * invA
                    val tv = (ww0 * av + ww1 * bv + ww2 * cv) * invA
                    val tval = (if (lowFx) MeshRaster.nearestFetchArgb(tex, covPx, tv)
                        else MeshRaster.bilinearFetchArgb(tex, covPx, tv))
                    val ta = ((tval ushr 24) and 0xFF) / 255f
                    // The texture's red channel scales the tint strength.
                    val lm = ((tval ushr 16) and 0xFF) / 255f
                    if (ta > 0.004f) {
                        // Cap the blend so at least a quarter of the original pixel always
                        // remains.
                        val aF = (lm * ta * op).coerceAtMost(0.75f)
                        val x = py * w + px
                        val pr = ((rgb[x] ushr 16) and 0xFF).toFloat()
                        val pg = ((rgb[x] ushr 8) and 0xFF).toFloat()
                        val pb = (rgb[x] and 0xFF).toFloat()
                        val omA = 1.0f - aF
                        // Target colour keeps the pixel's deviation from the average lip colour
                        var nr = omA * pr + aF * (cr + (pr - avgR))
                        var ng = omA * pg + aF * (cg + (pg - avgG))
                        var nb = omA * pb + aF * (cb + (pb - avgB))
                        val dr = nr - pr; val dg = ng - pg; val db = nb - pb
                        // Scale the change back so no channel leaves 0..255
                        var scl = 1.0f
                        // scl is the largest fraction of the change that stays in range. For
                        // example, pr 250 with dr 20 gives 0.25, which lands on 255.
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
                        if (satT < 1.0f) {
                            val nLum = nr * 0.3f + ng * 0.59f + nb * 0.11f
                            val tLum = aF * tgtLum + omA * avgLum
                            // The luma weights sum to 1, so adding the same f to every channel
                            // moves luma 30% of the way to tLum. For example, nLum 150 and tLum
                            // 120 give f = -9.
                            val f = (satT - 1.0f) * (nLum - tLum)
                            nr += f; ng += f; nb += f
                        }
                        if (gloss > 0f) {
                            val luma = (pr * 0.3f + pg * 0.59f + pb * 0.11f)
                            // Gloss ramps in between th and pHi of the original luma.
                            val gm = smoothstep(th, pHi, luma) * gloss * ta * op
                            if (gm > 0.002f) { nr = cScreenAdd(nr / 255f, gm) * 255f
                                ng = cScreenAdd(ng / 255f, gm) * 255f; nb = cScreenAdd(nb / 255f, gm) * 255f }
                        }
                        // Limit darkening relative to the original pixel
                        var preserve = 1.0f
                        // The 0.25 floor avoids dividing by near-zero channels.
                        if (pr > 0.25f) preserve = min(preserve, nr / pr)
                        if (pg > 0.25f) preserve = min(preserve, ng / pg)
                        if (pb > 0.25f) preserve = min(preserve, nb / pb)
                        // If any channel falls below 50% of its original value, the change is
                        // cancelled. At 65% or more it is kept in full, and a ratio of 0.575 keeps
                        // half.
                        preserve = smoothstep(0.5f, 0.65f, preserve)
                        if (preserve < 1.0f) {
                            nr = pr + (nr - pr) * preserve
                            ng = pg + (ng - pg) * preserve
                            nb = pb + (nb - pb) * preserve
                        }
                        rgb[x] = (to8(nr / 255f) shl 16) or (to8(ng / 255f) shl 8) or to8(nb / 255f)
                    }
                }
            }
        }
        // The liner is drawn only after a successful tint.
        if (lipStyle != "blurred" && !lowFx) lipLinerMesh(rgb, w, h, snap, color, op)
    }
}
