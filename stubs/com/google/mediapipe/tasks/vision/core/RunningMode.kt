// Stand-in for MediaPipe's RunningMode: MediaPipe tasks-vision is not served here. The stand-in
// tasks always run as a live stream (asynchronous results).
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { LIVE_STREAM }
