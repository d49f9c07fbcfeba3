/*
 * Lists the four directions in which a slide can move.
 */
package com.daldetor.mockup

enum class SlideDirection { UP, DOWN, LEFT, RIGHT }
