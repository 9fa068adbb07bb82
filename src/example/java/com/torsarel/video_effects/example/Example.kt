package com.torsarel.video_effects.example

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.torsarel.video_effects.FaceEffects
import com.torsarel.video_effects.FaceLandmarks
import com.torsarel.video_effects.FaceWarp
import com.torsarel.video_effects.PoseLandmarks
import com.torsarel.video_effects.SelfieSegmenter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileOutputStream

/**
 * A caller's part: reads a frame (PNG) and its 478 landmarks (`x y` per line, normalised), paints
 * makeup, one accessory and one warp, writes the result as PNG, then runs the segmenter and the
 * pose landmarker on the same frame. Run with `mvn -B test -Pexample`; the system properties
 * example.frame, example.landmarks and example.out override the sample face and the output path.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test fun run() {
        val framePath = System.getProperty("example.frame")
        val frame = (if (framePath != null) File(framePath).inputStream() else javaClass.getResourceAsStream("/sample_face.png")!!)
            .use { BitmapFactory.decodeStream(it) }
        val lines = System.getProperty("example.landmarks")?.let { File(it).readLines() }
            ?: javaClass.getResourceAsStream("/sample_face.txt")!!.bufferedReader().readLines()
        val xy = lines.filter { it.isNotBlank() }.flatMap { l -> l.trim().split(Regex("\\s+")).map { it.toFloat() } }
        val snap = FaceLandmarks.FaceSnapshot(xy.toFloatArray(), xy.size / 2)
        val w = frame.width
        val h = frame.height
        val rgb = IntArray(w * h).also { frame.getPixels(it, 0, w, 0, 0, w, h) }
        for (i in rgb.indices) rgb[i] = rgb[i] and 0xFFFFFF

        val effects = FaceEffects().apply {
            lipstick = 0xC0304A
            lipFinish = "gloss"
            eyeshadow = 0x6A4C93
            eyeliner = 0x202020
            blush = 0xE8707A
            // A plain placeholder accessory: a dark translucent band.
            glasses = true
            glassesBmp = Bitmap.createBitmap(40, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(0xC0203040.toInt()) }
        }
        val warp = FaceWarp().apply { eyeEnlarge = 1f }
        // The warp eases in over frames; a camera loop calls advanceSmoothing once per frame.
        repeat(30) { warp.advanceSmoothing() }
        effects.draw(rgb, w, h, snap)
        warp.apply(rgb, w, h, snap)

        val out = File(System.getProperty("example.out") ?: "target/example.png")
        out.absoluteFile.parentFile.mkdirs()
        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        result.setPixels(IntArray(w * h) { rgb[it] or (0xFF shl 24) }, 0, w, 0, 0, w, h)
        FileOutputStream(out).use { result.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${out.path} (${w}x$h)")

        val context = RuntimeEnvironment.getApplication()
        val segmenter = SelfieSegmenter(context).apply { setModel("selfie_segmenter.tflite", false) }
        segmenter.detect(frame, 1L)
        val mask = waitFor { segmenter.snapshot() }
        println("person share of the mask: %.3f".format(mask.mask.count { it.toInt() == 1 }.toFloat() / mask.mask.size))
        segmenter.close()

        val pose = PoseLandmarks(context).apply { modelAssetPath = "pose_landmarker_lite.task" }
        pose.detect(frame, 1L, 0)
        val p = waitFor { pose.snapshot() }
        println("pose nose: (%.3f, %.3f)".format(p.xy[0], p.xy[1]))
        println("pose left shoulder: (%.3f, %.3f)".format(p.xy[22], p.xy[23]))
        pose.close()
    }

    /** Results arrive on the detector's own thread; wait for one. */
    private fun <T> waitFor(get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            get()?.let { return it }
            Thread.sleep(10)
        }
        error("no result within 5 s")
    }
}
