// Stand-in for MediaPipe's ImageProcessingOptions: MediaPipe tasks-vision is not served here.
// The rotation is accepted and kept; the stand-in tasks do not apply it.
package com.google.mediapipe.tasks.vision.core

class ImageProcessingOptions private constructor(val rotationDegrees: Int) {

    class Builder {
        private var rotation = 0
        fun setRotationDegrees(degrees: Int) = apply { rotation = degrees }
        fun build() = ImageProcessingOptions(rotation)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
