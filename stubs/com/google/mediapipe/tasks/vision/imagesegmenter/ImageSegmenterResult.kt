// Stand-in for MediaPipe's ImageSegmenterResult: MediaPipe tasks-vision is not served here. One
// category mask (a byte per pixel) and the confidence masks (a native-order float per pixel).
package com.google.mediapipe.tasks.vision.imagesegmenter

import com.google.mediapipe.framework.image.MPImage
import java.util.Optional

class ImageSegmenterResult internal constructor(
    private val category: MPImage,
    private val confidence: List<MPImage>,
) {
    fun categoryMask(): Optional<MPImage> = Optional.of(category)
    fun confidenceMasks(): Optional<List<MPImage>> = Optional.of(confidence)
}
