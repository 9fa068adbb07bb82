// Stand-in for MediaPipe's MPImage: MediaPipe tasks-vision is not served here. An image holds
// either the caller's bitmap (an input frame) or a byte buffer (an output mask).
package com.google.mediapipe.framework.image

import android.graphics.Bitmap
import java.nio.ByteBuffer

class MPImage internal constructor(
    val width: Int,
    val height: Int,
    internal val bitmap: Bitmap? = null,
    internal val buffer: ByteBuffer? = null,
)
