// Stand-in for MediaPipe's result and error listeners: MediaPipe tasks-vision is not served here.
// Kotlin fun interfaces, so that callers can pass lambdas.
package com.google.mediapipe.tasks.core

import com.google.mediapipe.framework.image.MPImage

/** Receives each result with the image it was computed from. */
fun interface ResultListener<R> {
    fun run(result: R, input: MPImage)
}

/** Receives an error raised while a submitted frame was processed. */
fun interface ErrorListener {
    fun onError(e: RuntimeException)
}
