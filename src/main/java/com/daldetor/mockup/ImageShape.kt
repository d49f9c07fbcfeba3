package com.daldetor.mockup

/**
 * Four corner points, each held as an Int pair.
 */
data class ImageShape(
    val left: Pair<Int, Int>,
    val right: Pair<Int, Int>,
    val top: Pair<Int, Int>,
    val bottom: Pair<Int, Int>
)
