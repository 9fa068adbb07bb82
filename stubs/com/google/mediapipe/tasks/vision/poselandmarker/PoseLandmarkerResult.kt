// Stand-in for MediaPipe's PoseLandmarkerResult: MediaPipe tasks-vision is not served here. The
// poses found in one frame (none or one), stamped with the frame's timestamp.
package com.google.mediapipe.tasks.vision.poselandmarker

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark

class PoseLandmarkerResult internal constructor(
    private val ts: Long,
    private val poses: List<List<NormalizedLandmark>>,
) {
    fun timestampMs(): Long = ts
    fun landmarks(): List<List<NormalizedLandmark>> = poses
}
