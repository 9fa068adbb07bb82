package com.torsarel.video_effects

/**
 * Makeup mesh: [uv] holds one u, v pair per face-mesh vertex, [tris] three vertex ids per
 * triangle, and each feature lists the triangle numbers it covers (0 lips, 1 and 2 eyes, 3 and 4
 * cheeks, 5 and 6 brows, 7 contour, 8 highlight).
 */
class MakeupMesh(val uv: FloatArray, val tris: ShortArray, private val features: Map<Int, ShortArray>) {

    /** Triangle numbers of one feature, or null when the mesh has none for it. */
    fun feature(id: Int): ShortArray? = features[id]
}
