// Stand-in for MediaPipe's Delegate: MediaPipe tasks-vision is not served here.
package com.google.mediapipe.tasks.core

enum class Delegate { CPU }
