package com.torsarel.video_effects

/** ARGB texels, row-major with a stride of [width]. */
class MakeupTexture(val width: Int, val height: Int, val argb: IntArray)
