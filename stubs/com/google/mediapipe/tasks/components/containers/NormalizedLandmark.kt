// Stand-in for MediaPipe's NormalizedLandmark: MediaPipe tasks-vision is not served here. One
// landmark with x, y normalised to the frame (0..1) and a visibility.
package com.google.mediapipe.tasks.components.containers

import java.util.Optional

class NormalizedLandmark internal constructor(
    private val nx: Float,
    private val ny: Float,
    private val vis: Float,
) {
    fun x(): Float = nx
    fun y(): Float = ny
    fun visibility(): Optional<Float> = Optional.of(vis)
}
