// Stand-in for MediaPipe's BitmapImageBuilder: MediaPipe tasks-vision is not served here. Wraps
// a bitmap as an MPImage of the same size.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap.width, bitmap.height, bitmap = bitmap)
}
