package com.torsarel.video_effects

import android.graphics.Bitmap

/** Test frames for the pose and segmentation tests, and a bounded wait for async results. */
internal object PersonFrames {
    const val W = 64
    const val H = 48

    /** A plain grey frame with a red "person" box [l, r) x [t, b); no person when the box is empty. */
    fun frame(l: Int = 0, t: Int = 0, r: Int = 0, b: Int = 0): Bitmap {
        val px = IntArray(W * H) { i ->
            if (i % W in l until r && i / W in t until b) 0xFFD03020.toInt() else 0xFF808080.toInt()
        }
        return Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888)
    }

    /** Waits until [cond] holds, failing after 5 s. */
    fun await(cond: () -> Boolean) {
        val end = System.nanoTime() + 5_000_000_000L
        while (!cond()) {
            check(System.nanoTime() < end) { "timed out waiting for the async result" }
            Thread.sleep(2)
        }
    }
}
