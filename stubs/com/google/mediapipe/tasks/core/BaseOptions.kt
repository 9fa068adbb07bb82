// Stand-in for MediaPipe's BaseOptions: MediaPipe tasks-vision is not served here. Carries the
// model asset path (the stand-ins read its name only) and the delegate.
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(val modelAssetPath: String, val delegate: Delegate) {

    class Builder {
        private var path = ""
        private var delegate = Delegate.CPU
        fun setModelAssetPath(path: String) = apply { this.path = path }
        fun setDelegate(delegate: Delegate) = apply { this.delegate = delegate }
        fun build() = BaseOptions(path, delegate)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
