package com.daldetor.mockup

/**
 * The four edges of the transparent screen area, each held as an (x, y) pair.
 */
data class ImageShape(
    val left: Pair<Int, Int>,
    val right: Pair<Int, Int>,
    val top: Pair<Int, Int>,
    val bottom: Pair<Int, Int>
)
