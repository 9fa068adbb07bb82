// Stand-in for MediaPipe's ByteBufferExtractor: MediaPipe tasks-vision is not served here. Gives
// the bytes of a mask image; the stand-in's masks are always buffer-backed.
package com.google.mediapipe.framework.image

import java.nio.ByteBuffer
import java.nio.ByteOrder

object ByteBufferExtractor {
    /** A view of the image's bytes with its own position, in native byte order. */
    @JvmStatic
    fun extract(image: MPImage): ByteBuffer {
        val buf = image.buffer ?: throw IllegalArgumentException("image holds no byte buffer")
        return buf.duplicate().order(ByteOrder.nativeOrder())
    }
}
