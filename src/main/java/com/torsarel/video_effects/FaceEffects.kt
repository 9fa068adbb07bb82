package com.torsarel.video_effects

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import java.util.HashMap

class FaceEffects {

    @Volatile var eyeColor: Int? = null                      // 瞳色
    @Volatile var eyeColorOpacity: Float = 0.5f

    @Volatile var lipstick: Int? = null
    @Volatile var lipstickOpacity: Float = 0.6f

    @Volatile var eyeshadow: Int? = null
    @Volatile var eyeshadowOpacity: Float = 0.45f
    @Volatile var eyeshadowColor2: Int? = null               // 眼影第二色

    // 可选的颜色分级函数，作用于各妆容色
    @Volatile var tintGrader: ((Int) -> Int)? = null

    /**
     * The grader field is read once per call, and with no grader set the color passes through
     * unchanged.
     */
    private fun gradedTint(c: Int): Int = tintGrader?.invoke(c) ?: c

    @Volatile var eyeshadowShimmer: Float = 0f
    @Volatile var suppressShimmer = false
    @Volatile var trackingSync = false

    @Volatile var blush: Int? = null
    @Volatile var blushOpacity: Float = 0.4f

    @Volatile var brows: Int? = null                         // 眉毛
    @Volatile var browOpacity: Float = 0.6f

    @Volatile var eyeliner: Int? = null
    @Volatile var eyelinerOpacity: Float = 0.7f
    @Volatile var eyelinerStyle: String = "classic"

    @Volatile var contour: Float = 0f                        // 修容强度
    @Volatile var highlight: Float = 0f

    @Volatile var lipFinish: String = "satin"
    @Volatile var lipStyle: String = "full"

    @Volatile var teethWhitening: Float = 0f
    @Volatile var eyeBrightening: Float = 0f
    @Volatile var underEyeBrightening: Float = 0f

    @Volatile var glasses = false
    @Volatile var crown = false
    @Volatile var catEars = false                            // 猫耳
    @Volatile var sunglasses = false
    @Volatile var flowerCrown = false                        // 花卉皇冠
    @Volatile var partyHat = false
    @Volatile var bunnyEars = false                          // 兔耳
    @Volatile var mustache = false
    @Volatile var halo = false

    @Volatile var glassesBmp: Bitmap? = null
    @Volatile var crownBmp: Bitmap? = null
    @Volatile var catEarsBmp: Bitmap? = null
    @Volatile var sunglassesBmp: Bitmap? = null
    @Volatile var flowerCrownBmp: Bitmap? = null
    @Volatile var partyHatBmp: Bitmap? = null
    @Volatile var bunnyEarsBmp: Bitmap? = null
    @Volatile var mustacheBmp: Bitmap? = null
    @Volatile var haloBmp: Bitmap? = null

    @Volatile var makeupMesh: MakeupMesh? = null
    @Volatile var makeupDebugTex: MakeupTexture? = null
    @Volatile var lipTexFull: MakeupTexture? = null
    @Volatile var lipTexOmbre: MakeupTexture? = null
    @Volatile var lipTexBlurred: MakeupTexture? = null
    @Volatile var eyeshadowTex: MakeupTexture? = null
    @Volatile var blushTex: MakeupTexture? = null
    @Volatile var browTex: MakeupTexture? = null            // 眉形纹理
    @Volatile var contourTex: MakeupTexture? = null
    @Volatile var highlightTex: MakeupTexture? = null

    /**
     * These fields are not volatile and the HashMap below is not synchronized, so they stay
     * consistent only while one thread does all the drawing.
     */
    private var accCanvas: Canvas? = null
    private var accMeasuring = false
    private var bitmap: Bitmap? = null
    private var bw = 0
    private var bh = 0
    private var fw = 0f
    private var fh = 0f
    private var faceWpx = 0f
    private var frameCounter = 0
    private var maskBmp: Bitmap? = null
    private var maskCanvas: Canvas? = null
    @Volatile private var meshLowFx = false

    // 468 个关键点的 x,y
    private val meshXy = FloatArray(936)
    private val meshHist = FloatArray(32)
    @Volatile private var softStep = 1
    /**
     * The per-slot arrays hold 12 entries, one for each SLOT_* value from 0 to 11.
     */
    private val sdfCx = FloatArray(12)
    private val sdfCy = FloatArray(12)
    private val sdfHw = FloatArray(12)
    private val sdfX = FloatArray(64)
    private val sdfY = FloatArray(64)
    private val sdfW = FloatArray(64)
    private var argb = IntArray(0)
    private val accUnion = RectF()
    /**
     * FILTER_BITMAP_FLAG gives bilinear sampling when a bitmap is drawn scaled.
     */
    private val accPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var maskPx = IntArray(0)
    /**
     * CLEAR mode sets covered pixels to fully transparent whatever the paint color is.
     */
    private val clearPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val blurCache = HashMap<Int, BlurMaskFilter>()
    private val scratchPath = Path()
    private val scratchPath2 = Path()
    private val regionHist = IntArray(32)

    // 各遮罩槽位的 EMA 平滑状态
    private val emaAlpha = arrayOfNulls<ByteArray>(12)
    /**
     * These are indexed by SLOT_* and sized to MASK_SLOTS, so a new slot needs every array grown.
     */
    private val emaX0 = IntArray(12)
    private val emaY0 = IntArray(12)
    private val emaW = IntArray(12)
    private val emaH = IntArray(12)
    private val emaValid = BooleanArray(12)
    private var skinLumaEma = -1f

    // sRGB ↔ 线性 查找表，4096 等分（含端点共 4097 项）
    private val s2lTab = FloatArray(4097) { s2lExact(it / 4096f) }
    /**
     * Index i holds the value at i/4096, so index 2048 is 0.5. Entry 4096 exists so an input of
     * exactly 1.0 stays in range.
     */
    private val l2sTab = FloatArray(4097) { l2sExact(it / 4096f) }

    companion object {
        private const val AO_FLOOR = 0.65f
        private const val BLUSH_ELLIPSE_MIX = 0.5f
        private const val BLUSH_ELLIPSE_PAD = 1.35f
        private const val BLUSH_GAIN = 1.75f
        /**
         * As 8-bit channels these are about 139, 112 and 96.
         */
        private const val CONTOUR_B = 0.376f
        private const val CONTOUR_G = 0.439f
        private const val CONTOUR_R = 0.545f
        private const val CONTOUR_SEG = 6
        private const val CONTOUR_SMOOTH = true
        private const val CREASE_ARC_N = 9
        private const val DEYELLOW = 0.6f   // 去黄强度
        private const val EYE_MATERIAL_FREQ = 6.0f
        private const val EYE_MATERIAL_W = 0.22f
        /**
         * These are the first entries of LASH_UP_0 and LASH_UP_1, and both also appear in the
         * matching EYE_RING arrays.
         */
        private const val INNER_CORNER_0 = 133
        private const val INNER_CORNER_1 = 362
        private const val INNER_CORNER_TINT = 0.75f
        private const val INNER_CORNER_W = 0.5f
        /**
         * The iris indices 468 to 477 lie past the 468 mesh points that meshXy holds.
         */
        private const val IRIS0_CENTER = 468
        private const val IRIS1_CENTER = 473
        private const val IRIS_SAT_CAP = 1.6f
        private const val JAW_TEETH_HI = 0.22f
        private const val JAW_TEETH_LO = 0.06f
        private const val LINEAR_BLEND = true
        private const val LIP_ALPHA_CAP = 0.75f
        private const val LIP_BODY_FULLNESS = 0.15f
        private const val LIP_DOME = 1.3f
        private const val LIP_LINER_DARK = 0.55f
        private const val LIP_LINER_W = 0.45f

        // 调试旋钮，平时关
        @Volatile var MAKEUP_DEBUG_GRID = false

        private const val MASK_EMA_ALPHA = 0.3f
        private const val MASK_MOVE_HI = 0.012f
        private const val MASK_MOVE_LO = 0.003f
        /**
         * This must match the 12-entry sdf and ema arrays.
         */
        private const val MASK_SLOTS = 12
        /**
         * This matches the 32-entry regionHist and meshHist and equals TEETH_BINS.
         */
        private const val REGION_HIST_BINS = 32
        private const val SHIMMER_BANDW = 0.45f
        private const val SHIMMER_BAND_FLOOR = 0.45f
        private const val SHIMMER_BAND_K = 0.006f
        private const val SHIMMER_CELL = 2.0f
        private const val SHIMMER_DUO = 0.4f
        private const val SHIMMER_FLAKE_W = 0.85f
        private const val SHIMMER_SHEEN_W = 0.22f
        private const val SHIMMER_SPEED = 0.18f
        private const val SHIMMER_THR = 0.86f
        private const val SHIMMER_THR_W = 0.06f

        // 遮罩槽位
        private const val SLOT_LIPS = 0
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

        private const val TEETH_BINS = 32
        private const val TEETH_EVEN_W = 0.3f
        private const val TEETH_MIN_PIX = 24
        private const val TEETH_TARGET_HI = 0.92f
        private const val TEETH_TARGET_LO = 0.55f
        private const val THICK_FLOOR = 0.35f
        private const val WHITEN_LIFT = 0.1f
        private const val YELLOW_HI = 0.12f
        private const val YELLOW_LO = 0.02f

        /**
         * Companion fields are shared by every FaceEffects instance, as is MAKEUP_DEBUG_GRID.
         */
        @Volatile private var MASK_EMA = true
        @Volatile private var HEAD_W_K = 1.22f
        @Volatile private var MESH_MAKEUP = true

        private val EYE_FEATURES = intArrayOf(1, 2)
        private val BLUSH_FEATURES = intArrayOf(3, 4)
        private val BROW_FEATURES = intArrayOf(5, 6)

        // 人脸网格关键点索引
        private val SKIN_SAMPLE = intArrayOf(50, 280, 101, 330, 205, 425, 36, 266, 4, 195, 5, 1, 197, 151, 9, 8)
        /**
         * Outer and inner lip rings line up by position: 61/78 at 0, 17/14 at 5, 291/308 at 10 and
         * 0/13 at 15.
         */
        private val OUTER_LIPS = intArrayOf(61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291, 409, 270, 269, 267, 0,
            37, 39, 40, 185)
        private val INNER_LIPS = intArrayOf(78, 95, 88, 178, 87, 14, 317, 402, 318, 324, 308, 415, 310, 311, 312, 13,
            82, 81, 80, 191)
        private val LEFT_EYESHADOW = intArrayOf(226, 247, 30, 29, 27, 28, 56, 190, 243, 112, 26, 22, 23, 24, 110, 25)
        private val RIGHT_EYESHADOW = intArrayOf(463, 414, 286, 258, 257, 259, 260, 467, 446, 255, 339, 254, 253, 252,
            256, 341)
        private val LEFT_CHEEK = intArrayOf(116, 111, 117, 118, 119, 120, 121, 126, 142)
        private val RIGHT_CHEEK = intArrayOf(345, 340, 346, 347, 348, 349, 350, 355, 371)
        /**
         * RIGHT_BROW uses the low-index side, the same side as LEFT_EYESHADOW and LASH_UP_0.
         */
        private val RIGHT_BROW = intArrayOf(46, 53, 52, 65, 55, 107, 66, 105, 63, 70)
        private val LEFT_BROW = intArrayOf(276, 283, 282, 295, 285, 336, 296, 334, 293, 300)
        private val LASH_UP_0 = intArrayOf(133, 173, 157, 158, 159, 160, 161, 246, 33)
        private val LASH_UP_1 = intArrayOf(362, 398, 384, 385, 386, 387, 388, 466, 263)
        private val IRIS0_RING = intArrayOf(469, 470, 471, 472)
        private val IRIS1_RING = intArrayOf(474, 475, 476, 477)
        /**
         * This runs from 33 along the upper lid to 133, then back along the lower lid, and closes
         * from 7 to 33. Its upper half is LASH_UP_0 reversed.
         */
        private val EYE_RING_0 = intArrayOf(33, 246, 161, 160, 159, 158, 157, 173, 133, 155, 154, 153, 145, 144, 163,
            7)
        private val EYE_RING_1 = intArrayOf(362, 398, 384, 385, 386, 387, 388, 466, 263, 249, 390, 373, 374, 380, 381,
            382)
        /**
         * Six points taken from EYE_RING_0: the ends 33 and 133, the upper points 160 and 158, and
         * the lower points 153 and 144.
         */
        private val EAR_0 = intArrayOf(33, 160, 158, 133, 153, 144)
        private val EAR_1 = intArrayOf(362, 385, 387, 263, 373, 380)
    }
}
