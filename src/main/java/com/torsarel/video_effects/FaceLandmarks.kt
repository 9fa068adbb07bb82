package com.torsarel.video_effects

/**
 * Face landmarks as FaceEffects and FaceWarp read them. The caller fills each snapshot from its
 * face tracker.
 */
class FaceLandmarks {

    /**
     * One frame of face-mesh landmarks: [xy] holds x, y pairs normalised to 0..1 in MediaPipe
     * face-mesh order, [count] of them. Yaw and pitch are in degrees and are valid when [hasPose];
     * the blink and jaw values are blendshape scores 0..1, valid when [hasBlend].
     */
    class FaceSnapshot(
        val xy: FloatArray,
        val count: Int,
        val confidence: Float = 1f,
        val hasPose: Boolean = false,
        val headYaw: Float = 0f,
        val headPitch: Float = 0f,
        val hasBlend: Boolean = false,
        val blinkLeft: Float = 0f,
        val blinkRight: Float = 0f,
        val jawOpen: Float = 0f,
    )
}
