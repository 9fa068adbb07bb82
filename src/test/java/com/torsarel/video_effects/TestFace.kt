package com.torsarel.video_effects

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * A generated frontal face: a drawn frame and its 478 face-mesh landmarks, with each ring that
 * the effects read laid out in its face-mesh order around the feature it outlines.
 */
object TestFace {
    const val W = 240
    const val H = 240

    const val BACKGROUND = 0x203040
    const val SKIN = 0xE0B090
    const val BROW = 0x4A3020
    const val SCLERA = 0xC8C0C0
    const val IRIS = 0x604030
    const val PUPIL = 0x101010
    const val LIPS = 0xB06060
    const val TEETH = 0xD8C898

    // Feature geometry, normalised: centre x, centre y, radius x, radius y.
    val FACE = floatArrayOf(0.5f, 0.52f, 0.30f, 0.40f)
    val EYES = arrayOf(floatArrayOf(0.38f, 0.42f, 0.07f, 0.03f), floatArrayOf(0.62f, 0.42f, 0.07f, 0.03f))
    const val IRIS_R = 0.022f
    val LIDS = arrayOf(floatArrayOf(0.38f, 0.41f, 0.095f, 0.06f), floatArrayOf(0.62f, 0.41f, 0.095f, 0.06f))
    val BROWS = arrayOf(floatArrayOf(0.38f, 0.33f, 0.08f, 0.015f), floatArrayOf(0.62f, 0.33f, 0.08f, 0.015f))
    val MOUTH = floatArrayOf(0.5f, 0.72f, 0.10f, 0.045f)
    val INNER_MOUTH = floatArrayOf(0.5f, 0.72f, 0.07f, 0.018f)
    val CHEEKS = arrayOf(floatArrayOf(0.33f, 0.58f, 0.06f, 0.04f), floatArrayOf(0.67f, 0.58f, 0.06f, 0.04f))

    val FACE_OVAL = intArrayOf(10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288, 397, 365, 379,
        378, 400, 377, 152, 148, 176, 149, 150, 136, 172, 58, 132, 93, 234, 127, 162, 21, 54, 103, 67, 109)
    val EYE_RINGS = arrayOf(
        intArrayOf(33, 246, 161, 160, 159, 158, 157, 173, 133, 155, 154, 153, 145, 144, 163, 7),
        intArrayOf(362, 398, 384, 385, 386, 387, 388, 466, 263, 249, 390, 373, 374, 380, 381, 382))
    val LID_RINGS = arrayOf(
        intArrayOf(226, 247, 30, 29, 27, 28, 56, 190, 243, 112, 26, 22, 23, 24, 110, 25),
        intArrayOf(463, 414, 286, 258, 257, 259, 260, 467, 446, 255, 339, 254, 253, 252, 256, 341))
    val BROW_RINGS = arrayOf(intArrayOf(46, 53, 52, 65, 55, 107, 66, 105, 63, 70),
        intArrayOf(300, 293, 334, 296, 336, 285, 295, 282, 283, 276))
    val OUTER_LIPS = intArrayOf(61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291, 409, 270, 269, 267, 0,
        37, 39, 40, 185)
    val INNER_LIPS = intArrayOf(78, 95, 88, 178, 87, 14, 317, 402, 318, 324, 308, 415, 310, 311, 312, 13,
        82, 81, 80, 191)
    val CHEEK_RINGS = arrayOf(intArrayOf(116, 111, 117, 118, 119, 120, 121, 126, 142),
        intArrayOf(345, 340, 346, 347, 348, 349, 350, 355, 371))
    // Single points: nose, philtrum, forehead, midline and the skin samples on the cheeks.
    val POINTS = mapOf(
        6 to (0.5f to 0.42f), 4 to (0.5f to 0.58f), 2 to (0.5f to 0.62f), 1 to (0.5f to 0.57f),
        5 to (0.5f to 0.55f), 195 to (0.5f to 0.5f), 197 to (0.5f to 0.46f), 164 to (0.5f to 0.655f),
        151 to (0.5f to 0.22f), 9 to (0.5f to 0.3f), 8 to (0.5f to 0.37f),
        50 to (0.35f to 0.6f), 280 to (0.65f to 0.6f), 101 to (0.38f to 0.55f), 330 to (0.62f to 0.55f),
        205 to (0.36f to 0.64f), 425 to (0.64f to 0.64f), 36 to (0.42f to 0.55f), 266 to (0.58f to 0.55f),
    )

    /** The 478 landmarks as x, y pairs; points no ring uses sit at the face centre. */
    fun landmarks(): FloatArray {
        val xy = FloatArray(478 * 2) { 0.5f }
        fun ring(idx: IntArray, e: FloatArray, sx: Float = -1f, sy: Float = 1f) {
            // Index 0 on the side sx, then through the side sy, as the face-mesh rings run.
            for ((k, i) in idx.withIndex()) {
                val a = 2.0 * PI * k / idx.size
                xy[i * 2] = e[0] + sx * e[2] * cos(a).toFloat()
                xy[i * 2 + 1] = e[1] + sy * e[3] * sin(a).toFloat()
            }
        }
        for (k in 0..1) {
            ring(EYE_RINGS[k], EYES[k], sy = -1f)
            ring(LID_RINGS[k], LIDS[k], sy = -1f)
            ring(BROW_RINGS[k], BROWS[k])
            ring(CHEEK_RINGS[k], CHEEKS[k])
            val c = 468 + k * 5
            xy[c * 2] = EYES[k][0]; xy[c * 2 + 1] = EYES[k][1]
            ring(IntArray(4) { c + 1 + it }, floatArrayOf(EYES[k][0], EYES[k][1], IRIS_R, IRIS_R))
        }
        ring(OUTER_LIPS, MOUTH)
        ring(INNER_LIPS, INNER_MOUTH)
        // The oval starts at the top (10) and runs clockwise on screen.
        for ((k, i) in FACE_OVAL.withIndex()) {
            val a = 2.0 * PI * k / FACE_OVAL.size
            xy[i * 2] = FACE[0] + FACE[2] * sin(a).toFloat()
            xy[i * 2 + 1] = FACE[1] - FACE[3] * cos(a).toFloat()
        }
        for ((i, p) in POINTS) { xy[i * 2] = p.first; xy[i * 2 + 1] = p.second }
        return xy
    }

    fun snap(
        confidence: Float = 1f, hasPose: Boolean = false, yaw: Float = 0f, count: Int = 478,
    ) = FaceLandmarks.FaceSnapshot(landmarks(), count, confidence, hasPose, yaw)

    /** The drawn face: skin oval, brows, eyes with iris and pupil, lips around an open mouth. */
    fun frame(): IntArray = IntArray(W * H) { i ->
        val x = (i % W + 0.5f) / W
        val y = (i / W + 0.5f) / H
        fun inside(e: FloatArray, scale: Float = 1f): Boolean {
            val a = (x - e[0]) / (e[2] * scale); val b = (y - e[1]) / (e[3] * scale)
            return a * a + b * b < 1f
        }
        fun disc(k: Int, r: Float) = (x - EYES[k][0]) * (x - EYES[k][0]) + (y - EYES[k][1]) * (y - EYES[k][1]) < r * r
        when {
            (0..1).any { inside(EYES[it]) && disc(it, IRIS_R * 0.42f) } -> PUPIL
            (0..1).any { inside(EYES[it]) && disc(it, IRIS_R) } -> IRIS
            (0..1).any { inside(EYES[it]) } -> SCLERA
            (0..1).any { inside(BROWS[it]) } -> BROW
            inside(INNER_MOUTH) -> TEETH
            inside(MOUTH) -> LIPS
            inside(FACE) -> SKIN
            else -> BACKGROUND
        }
    }

    /** Pixel index of a normalised point. */
    fun px(x: Float, y: Float): Int = (y * H).toInt() * W + (x * W).toInt()
}
