/*
 * Tests FaceEffects by drawing on copies of TestFace's generated frame with its landmark snapshot,
 * then comparing colour channels at named points against the untouched frame. Each test sets a few
 * FaceEffects properties, draws once or several times, and checks both where the effect should
 * show and where it must not. The companion switches MESH_MAKEUP, MASK_EMA and MAKEUP_DEBUG_GRID
 * are shared by every test, so some tests flip them and resetSwitches puts them back afterwards.
 * The mesh helper builds small fan meshes so the mesh paths can be tested against the landmark
 * paths.
 */
package com.torsarel.video_effects

import android.graphics.Bitmap
import com.torsarel.video_effects.TestFace.H
import com.torsarel.video_effects.TestFace.W
import com.torsarel.video_effects.TestFace.px
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the Android Bitmap implementation that bmp, the accessory tests and dispose
 * rely on.
 */
@RunWith(RobolectricTestRunner::class)
class FaceEffectsTest {

    /**
     * JUnit 4 builds a new instance for each test, so frame and snap are fresh per test; draw
     * always works on a copy, so frame stays the reference image.
     */
    private val frame = TestFace.frame()
    private val snap = TestFace.snap()

    // Points of the generated face.
    private val lips = px(0.5f, 0.755f)
    /**
     * The point names describe where each pixel falls on the generated face; assertions read
     * single pixels at these indices.
     */
    private val lipCorner = px(0.41f, 0.72f)
    private val lipEdge = px(0.5f, 0.762f)
    private val teeth = px(0.5f, 0.72f)
    private val iris = px(0.396f, 0.42f)
    private val sclera = px(0.41f, 0.42f)
    private val lidTop = px(0.38f, 0.355f)
    private val lash = px(0.38f, 0.385f)
    private val brow = px(0.38f, 0.33f)
    private val cheek = px(0.33f, 0.58f)
    private val cheekRight = px(0.67f, 0.58f)
    private val forehead = px(0.5f, 0.2f)

    /**
     * Restores the static switches so a test that turns one off, such as the shimmer, eyeliner,
     * debug-grid or mask-EMA test, does not change the tests run after it.
     */
    @After fun resetSwitches() {
        FaceEffects.MESH_MAKEUP = true
        FaceEffects.MASK_EMA = true
        FaceEffects.MAKEUP_DEBUG_GRID = false
    }

    /**
     * A FaceEffects instance keeps state between calls, which is why the shimmer and mask-EMA
     * tests pass the same fx to several draws.
     */
    private fun draw(fx: FaceEffects, s: FaceLandmarks.FaceSnapshot = snap): IntArray =
        frame.copyOf().also { fx.draw(it, W, H, s) }

    /**
     * Builds a fresh FaceEffects from the receiver lambda, so a single-frame test carries no state
     * over from earlier frames.
     */
    private fun draw(s: FaceLandmarks.FaceSnapshot = snap, setup: FaceEffects.() -> Unit) = draw(FaceEffects().apply(setup), s)

    /**
     * The channel helpers read the low 24 bits as 0xRRGGBB; the alpha byte is ignored.
     */
    private fun r(p: Int) = (p shr 16) and 0xFF
    private fun g(p: Int) = (p shr 8) and 0xFF
    private fun b(p: Int) = p and 0xFF
    /**
     * An unweighted channel sum in 0..765: for 0x102030 it is 16 + 32 + 48 = 96.
     */
    private fun luma(p: Int) = r(p) + g(p) + b(p)
    /**
     * Summed as Long so a whole frame of bright pixels cannot overflow an Int total.
     */
    private fun lumaSum(img: IntArray) = img.sumOf { luma(it).toLong() }
    private fun changed(img: IntArray) = img.indices.count { img[it] != frame[it] }

    private fun assertUntouched(img: IntArray, vararg at: Int) = at.forEach { assertEquals(frame[it], img[it]) }

    /**
     * A uniform 2×2 texture: -1 is opaque white (0xFFFFFFFF), while clear is white with zero
     * alpha, so through the mesh it should leave the frame unchanged.
     */
    private fun solid(argb: Int) = MakeupTexture(2, 2, IntArray(4) { argb })
    private val white = solid(-1)
    private val clear = solid(0x00FFFFFF)

    /** A mesh whose features are fans over the given rings, with uv equal to the landmarks. */
    private fun mesh(vararg features: Pair<Int, IntArray>): MakeupMesh {
        val tris = ArrayList<Short>()
        val map = HashMap<Int, ShortArray>()
        for ((id, ring) in features) {
            // Triangle numbers continue across features, so the second feature's ids start after
            // the first feature's triangles.
            val first = tris.size / 3
            // Fans from ring[0]: a ring of k vertices gives k - 2 triangles, for example a ring of
            // 5 gives (r0, r1, r2), (r0, r2, r3) and (r0, r3, r4).
            for (t in 1 until ring.size - 1) listOf(ring[0], ring[t], ring[t + 1]).forEach { tris += it.toShort() }
            map[id] = ShortArray(ring.size - 2) { (first + it).toShort() }
        }
        // The uv array is the first 936 floats of the landmarks, so each of the first 468 vertices
        // has a texture coordinate equal to its normalised position.
        return MakeupMesh(TestFace.landmarks().copyOf(936), tris.toShortArray(), map)
    }

    private fun bmp(color: Int, w: Int = 10, h: Int = 10) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    @Test fun lipstickTintsTheLipsTowardItsColour() {
        // Pure blue at 0.8 opacity should raise blue by more than 20 and lower red on the lips.
        val img = draw { lipstick = 0x0000FF; lipstickOpacity = 0.8f }
        assertTrue(b(img[lips]) > b(frame[lips]) + 20)
        assertTrue(r(img[lips]) < r(frame[lips]))
        assertUntouched(img, forehead, cheek)
    }

    @Test fun lipFinishesAddShineFromMatteToGloss() {
        // The same colour drawn with each finish; the summed brightness of the whole image must
        // rise from matte to satin to gloss.
        val (matte, satin, gloss) = listOf("matte", "satin", "gloss").map { f ->
            lumaSum(draw { lipstick = 0xC02040; lipFinish = f })
        }
        assertTrue(matte < satin && satin < gloss)
    }

    @Test fun lipStylesShapeTheTintAndTheLiner() {
        val full = draw { lipstick = 0x0000FF; lipStyle = "full" }
        val ombre = draw { lipstick = 0x0000FF; lipStyle = "ombre" }
        val blurred = draw { lipstick = 0x0000FF; lipStyle = "blurred" }
        // Ombre is sheerer near the centre than full; blurred fades out before the corners.
        assertTrue(b(ombre[lips]) < b(full[lips]))
        assertTrue(b(full[lipCorner]) > b(frame[lipCorner]) + 10)
        assertTrue(b(blurred[lipCorner]) < b(frame[lipCorner]) + 3)
        // The liner darkens the outer edge; blurred has none.
        assertTrue(luma(full[lipEdge]) < luma(blurred[lipEdge]))
    }

    @Test fun lipstickThroughTheMeshUsesTheTextureOfTheStyle() {
        val m = mesh(0 to TestFace.OUTER_LIPS)
        // A transparent ombre texture is set here as well, so the tint proves that the full style
        // reads lipTexFull.
        val full = draw { lipstick = 0xC83CC8; makeupMesh = m; lipTexFull = white; lipTexOmbre = clear }
        assertTrue(b(full[lips]) > b(frame[lips]) + 20)
        assertUntouched(full, forehead)
        // A transparent ombre texture draws nothing; blurred has no texture and takes the landmark path.
        assertArrayEquals(frame, draw { lipstick = 0xC83CC8; makeupMesh = m; lipTexOmbre = clear; lipStyle = "ombre" })
        assertTrue(b(draw { lipstick = 0xC83CC8; makeupMesh = m; lipStyle = "blurred" }[lips]) > b(frame[lips]))
        // The mesh path's liner darkens the outer edge unless low effects are on.
        val lined = draw { lipstick = 0xC83CC8; lipFinish = "matte"; makeupMesh = m; lipTexFull = white }
        val plain = draw { lipstick = 0xC83CC8; lipFinish = "matte"; makeupMesh = m; lipTexFull = white; meshLowFx = true }
        assertTrue(luma(lined[lipEdge]) < luma(plain[lipEdge]))
    }

    @Test fun eyeColourTintsTheIrisUnlessTheEyeIsClosed() {
        val img = draw { eyeColor = 0x0080FF; eyeColorOpacity = 1f }
        assertTrue(b(img[iris]) > b(frame[iris]) + 20)
        assertUntouched(img, forehead, cheek)
        // Blink blendshape closes the first eye only.
        val blink = FaceLandmarks.FaceSnapshot(TestFace.landmarks(), 478, hasBlend = true, blinkRight = 1f)
        val blinked = draw(blink) { eyeColor = 0x0080FF; eyeColorOpacity = 1f }
        assertEquals(frame[iris], blinked[iris])
        val other = px(0.636f, 0.42f)
        assertTrue(b(blinked[other]) > b(frame[other]) + 20)
        // Without blendshapes a flat eye (low aspect ratio) counts as closed.
        val xy = TestFace.landmarks()
        // Squeezes the first eye ring's y values toward 0.42 to 30 % of their spread: a point at
        // 0.45 moves to 0.42 + 0.03 × 0.3 = 0.429.
        for (i in TestFace.EYE_RINGS[0]) xy[i * 2 + 1] = 0.42f + (xy[i * 2 + 1] - 0.42f) * 0.3f
        assertEquals(frame[iris], draw(FaceLandmarks.FaceSnapshot(xy, 478)) { eyeColor = 0x0080FF }[iris])
    }

    @Test fun eyeshadowShadesTheLidAroundTheOpenEye() {
        val img = draw { eyeshadow = 0x8000C0; eyeshadowOpacity = 0.8f }
        assertTrue(g(img[lidTop]) < g(frame[lidTop]) - 20)
        // On the landmark path the sclera is untouched; the mesh path below darkens it because the
        // fan covers the whole ring.
        assertUntouched(img, sclera, forehead, cheek)
        // The mesh path covers the features' triangles, the eye included.
        val m = mesh(1 to TestFace.LID_RINGS[0], 2 to TestFace.LID_RINGS[1])
        val meshed = draw { eyeshadow = 0x8000C0; eyeshadowOpacity = 0.8f; makeupMesh = m; eyeshadowTex = white }
        assertTrue(g(meshed[sclera]) < g(frame[sclera]) - 20)
        assertUntouched(meshed, forehead)
    }

    @Test fun secondEyeshadowColourTakesOverTowardTheBrow() {
        val one = draw { eyeshadow = 0x8000C0; eyeshadowOpacity = 0.8f }
        val two = draw { eyeshadow = 0x8000C0; eyeshadowOpacity = 0.8f; eyeshadowColor2 = 0x00FF00 }
        // A green second colour raises green at the lid top compared with one colour, while the
        // lash pixel stays identical.
        assertTrue(g(two[lidTop]) > g(one[lidTop]) + 10)
        assertEquals(one[lash], two[lash])
    }

    @Test fun shimmerLiftsFlakesThatMoveWithTheFrames() {
        val fx = FaceEffects().apply { eyeshadow = 0x8000C0; eyeshadowOpacity = 0.8f }
        val base = draw(fx)
        fx.eyeshadowShimmer = 1f
        val shimmer = draw(fx)
        val lifted = base.indices.filter { luma(shimmer[it]) > luma(base[it]) + 10 }
        // Lifted pixels, more than 10 brighter in luma, must number between 3 and one fiftieth of
        // the frame.
        assertTrue(lifted.size in 3..base.size / 50)
        fx.suppressShimmer = true
        assertArrayEquals(base, draw(fx))
        fx.suppressShimmer = false
        FaceEffects.MASK_EMA = false
        // The same fx and snapshot are drawn five more times, so a different set of lifted pixels
        // comes from the frame count and not from the landmarks.
        repeat(5) { draw(fx) }
        val later = draw(fx)
        assertNotEquals(lifted, base.indices.filter { luma(later[it]) > luma(base[it]) + 10 })
    }

    @Test fun eyelinerStylesDrawAlongTheUpperLash() {
        val above = px(0.38f, 0.386f)
        val classic = draw { eyeliner = 0x000000 }
        assertTrue(luma(classic[above]) < luma(frame[above]) - 60)
        assertUntouched(classic, forehead, px(0.38f, 0.45f))
        val wing = draw { eyeliner = 0x000000; eyelinerStyle = "wing" }
        val tight = draw { eyeliner = 0x000000; eyelinerStyle = "tightline" }
        // Wing covers more pixels than classic and tightline fewer, measured by the count that
        // differ from the frame.
        assertTrue(changed(wing) > changed(classic))
        assertTrue(changed(tight) < changed(classic))
        // With the mesh renderer off, the band path draws the liner.
        FaceEffects.MESH_MAKEUP = false
        val band = draw { eyeliner = 0x000000 }
        assertTrue(luma(band[above]) < luma(frame[above]) - 60)
        assertFalse(band.contentEquals(classic))
    }

    @Test fun browsDarkenTheBrowsByLandmarksOrMesh() {
        val img = draw { brows = 0x200000 }
        assertTrue(luma(img[brow]) < luma(frame[brow]) - 10)
        assertUntouched(img, forehead, px(0.38f, 0.37f))
        val m = mesh(5 to TestFace.BROW_RINGS[0], 6 to TestFace.BROW_RINGS[1])
        assertTrue(luma(draw { brows = 0x200000; makeupMesh = m; browTex = white }[brow]) < luma(frame[brow]) - 10)
        // A transparent brow texture must leave every pixel of the frame unchanged.
        assertArrayEquals(frame, draw { brows = 0x200000; makeupMesh = m; browTex = clear })
    }

    @Test fun blushTintsTheCheeksByEllipseOrMesh() {
        val outside = px(0.395f, 0.58f)
        val img = draw { blush = 0xFF2060; blushOpacity = 1f }
        assertTrue(g(img[cheek]) < g(frame[cheek]) - 10)
        // The point just outside the cheek ring is tinted by the ellipse path but stays untouched
        // on the mesh path below.
        assertTrue(g(img[outside]) < g(frame[outside]))
        assertUntouched(img, forehead, lips)
        // The mesh covers just the cheek rings, not the padded ellipse.
        val m = mesh(3 to TestFace.CHEEK_RINGS[0], 4 to TestFace.CHEEK_RINGS[1])
        val meshed = draw { blush = 0xFF2060; blushOpacity = 1f; makeupMesh = m; blushTex = white }
        assertTrue(g(meshed[cheek]) < g(frame[cheek]) - 10)
        assertEquals(frame[outside], meshed[outside])
    }

    @Test fun contourDarkensAndHighlightLiftsByBrushesOrMesh() {
        val hollowLeft = px(0.293f, 0.57f)
        val hollowRight = px(0.707f, 0.57f)
        val bridge = px(0.5f, 0.49f)
        val burnt = draw { contour = 1f }
        assertTrue(luma(burnt[hollowLeft]) < luma(frame[hollowLeft]) - 10)
        assertTrue(luma(burnt[hollowRight]) < luma(frame[hollowRight]) - 10)
        assertUntouched(burnt, forehead)
        val lifted = draw { highlight = 1f }
        assertTrue(luma(lifted[bridge]) > luma(frame[bridge]) + 10)
        // Feature 7 darkens and feature 8 lifts through the sculpt mesh, and nowhere else.
        val m = mesh(7 to TestFace.CHEEK_RINGS[0], 8 to TestFace.CHEEK_RINGS[1])
        val sculpt = draw { contour = 1f; highlight = 1f; makeupMesh = m; contourTex = white; highlightTex = white }
        assertTrue(luma(sculpt[cheek]) < luma(frame[cheek]) - 10)
        assertTrue(luma(sculpt[cheekRight]) > luma(frame[cheekRight]) + 10)
        assertUntouched(sculpt, bridge, forehead)
    }

    @Test fun teethWhiteningLiftsAndDeyellowsTheOpenMouth() {
        val img = draw { teethWhitening = 1f }
        assertTrue(b(img[teeth]) > b(frame[teeth]) + 10)
        assertTrue(luma(img[teeth]) > luma(frame[teeth]))
        assertUntouched(img, lips, forehead)
        val closed = FaceLandmarks.FaceSnapshot(TestFace.landmarks(), 478, hasBlend = true, jawOpen = 0f)
        // With blendshapes present and jawOpen at 0 the mouth counts as closed, and whitening
        // changes no pixel.
        assertArrayEquals(frame, draw(closed) { teethWhitening = 1f })
    }

    @Test fun eyeWhitesAndUnderEyesAreBrightened() {
        val img = draw { eyeBrightening = 1f }
        assertTrue(luma(img[sclera]) > luma(frame[sclera]) + 10)
        assertUntouched(img, iris, forehead)
        val under = px(0.38f, 0.49f)
        val underImg = draw { underEyeBrightening = 1f }
        assertTrue(luma(underImg[under]) > luma(frame[under]) + 5)
        assertUntouched(underImg, forehead, sclera)
    }

    @Test fun eachAccessoryLandsAtItsAnchor() {
        val top = px(0.5f, 0.105f)
        val cases = listOf<Pair<(FaceEffects, Bitmap) -> Unit, Int>>(
            { f: FaceEffects, it: Bitmap -> f.glasses = true; f.glassesBmp = it } to px(0.5f, 0.42f),
            { f: FaceEffects, it: Bitmap -> f.sunglasses = true; f.sunglassesBmp = it } to px(0.5f, 0.42f),
            { f: FaceEffects, it: Bitmap -> f.crown = true; f.crownBmp = it } to top,
            { f: FaceEffects, it: Bitmap -> f.flowerCrown = true; f.flowerCrownBmp = it } to top,
            { f: FaceEffects, it: Bitmap -> f.partyHat = true; f.partyHatBmp = it } to top,
            { f: FaceEffects, it: Bitmap -> f.catEars = true; f.catEarsBmp = it } to top,
            { f: FaceEffects, it: Bitmap -> f.bunnyEars = true; f.bunnyEarsBmp = it } to top,
            { f: FaceEffects, it: Bitmap -> f.mustache = true; f.mustacheBmp = it } to px(0.5f, 0.655f),
            { f: FaceEffects, it: Bitmap -> f.halo = true; f.haloBmp = it } to px(0.5f, 0.004f),
        )
        for ((setup, at) in cases) {
            // A 40×2 opaque red bitmap; because it is fully opaque, the anchor pixel must come out
            // exactly 0xFF0000.
            val img = draw(FaceEffects().also { setup(it, bmp(0xFFFF0000.toInt(), 40, 2)) })
            assertEquals(0xFF0000, img[at])
            // The lower-left corner and the lips must stay as they were for every accessory.
            assertUntouched(img, px(0.02f, 0.98f), lips)
        }
        // Only the halo sits high above the head.
        assertEquals(frame[px(0.5f, 0.004f)], draw(FaceEffects().apply { crown = true; crownBmp = bmp(0xFFFF0000.toInt(), 40, 2) })[px(0.5f, 0.004f)])
    }

    @Test fun debugGridOverlaysTheMeshTexture() {
        FaceEffects.MAKEUP_DEBUG_GRID = true
        // The debug texture is green at alpha 0x80; only the mesh and this texture are set, yet
        // hasActiveEffect must report true.
        val fx = FaceEffects().apply { makeupMesh = mesh(0 to TestFace.OUTER_LIPS); makeupDebugTex = solid(0x8000FF00.toInt()) }
        assertTrue(fx.hasActiveEffect())
        val img = draw(fx)
        assertTrue(g(img[lips]) > g(frame[lips]) + 50)
        assertUntouched(img, forehead)
    }

    @Test fun framesWithoutAGoodFaceAreLeftAsTheyWere() {
        val setup: FaceEffects.() -> Unit = { lipstick = 0x0000FF; glasses = true; glassesBmp = bmp(0xFFFF0000.toInt()) }
        // Each case must leave the frame unchanged: 477 landmarks, zero confidence, or a yaw of
        // 80°.
        assertArrayEquals(frame, draw(TestFace.snap(count = 477), setup))
        assertArrayEquals(frame, draw(TestFace.snap(confidence = 0f), setup))
        assertArrayEquals(frame, draw(TestFace.snap(hasPose = true, yaw = 80f), setup))
        // Between 50° and 75° of yaw the effects fade.
        val half = draw(TestFace.snap(hasPose = true, yaw = 62f)) { lipstick = 0x0000FF }
        val full = draw(TestFace.snap(hasPose = true, yaw = 0f)) { lipstick = 0x0000FF }
        // At 62° the lip blue must lie strictly between the frame's value and the full-strength
        // value at 0°.
        assertTrue(b(half[lips]) in (b(frame[lips]) + 1) until b(full[lips]))
    }

    @Test fun tintGraderChangesTheColourUsed() {
        // The grader returns green whatever colour it receives, so green must rise while blue does
        // not.
        val img = draw { lipstick = 0x0000FF; tintGrader = { 0x00FF00 } }
        assertTrue(g(img[lips]) > g(frame[lips]) + 20)
        assertTrue(b(img[lips]) <= b(frame[lips]))
    }

    @Test fun maskEmaBlendsMovingMasksUnlessOffOrSyncing() {
        // Odd indices are y values; adding 1.5 / H moves every landmark down by 1.5 pixels.
        val moved = TestFace.landmarks().also { xy -> for (i in 1 until xy.size step 2) xy[i] += 1.5f / H }
        fun twoFrames(sync: Boolean): IntArray {
            val fx = FaceEffects().apply { lipstick = 0x0000FF; trackingSync = sync }
            draw(fx)
            // The second draw on the same fx is the one compared, so any blending with the first
            // frame's mask shows in it.
            return draw(fx, FaceLandmarks.FaceSnapshot(moved, 478))
        }
        val ema = twoFrames(false)
        val synced = twoFrames(true)
        FaceEffects.MASK_EMA = false
        val off = twoFrames(false)
        assertFalse(ema.contentEquals(off))
        // With trackingSync the result must match the result with MASK_EMA off, while the default
        // blend must differ.
        assertArrayEquals(off, synced)
    }

    @Test fun hasActiveEffectFollowsTheSettings() {
        val fx = FaceEffects()
        assertFalse(fx.hasActiveEffect())
        fx.glasses = true
        // Glasses enabled without a bitmap do not count as active; contour alone does.
        assertFalse(fx.hasActiveEffect())
        fx.glassesBmp = bmp(0xFFFF0000.toInt())
        assertTrue(fx.hasActiveEffect())
        fx.glasses = false
        fx.contour = 0.5f
        assertTrue(fx.hasActiveEffect())
    }

    @Test fun disposeFreesAndALaterDrawStillWorks() {
        val glasses = bmp(0xFFFF0000.toInt(), 40, 2)
        val fx = FaceEffects().apply { lipstick = 0x0000FF; this.glasses = true; glassesBmp = glasses }
        val first = draw(fx)
        fx.dispose()
        // dispose recycles the accessory bitmap and clears glassesBmp; a later draw must still
        // apply the same lipstick but leave the glasses anchor as in the frame.
        assertTrue(glasses.isRecycled)
        assertNull(fx.glassesBmp)
        val again = draw(fx)
        assertEquals(b(first[lips]), b(again[lips]))
        assertEquals(frame[px(0.5f, 0.42f)], again[px(0.5f, 0.42f)])
    }
}
