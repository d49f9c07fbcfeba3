/*
 * Slides a view in or out along one axis with a TranslateAnimation. The start and end offsets come
 * from the view's window position or the screen size, and the view's visibility is switched when
 * the animation starts and ends.
 */
package com.daldetor.mockup

import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

fun View.slideAnimation(direction: SlideDirection, type: SlideType, duration: Long = 300L) {
    val viewPos = IntArray(2)
    getLocationInWindow(viewPos)

    // A hide toward right or down, or a show moving left or up, uses the full screen size as the
    // base instead of the view's position. This makes the view travel past the far edge: for
    // example, a 1080 px wide screen plus a 200 px view gives 1280.
    if ((type == SlideType.HIDE && (direction == SlideDirection.RIGHT || direction == SlideDirection.DOWN)) || 
        (type == SlideType.SHOW && (direction == SlideDirection.LEFT || direction == SlideDirection.UP))
    ) {
        val displayMetrics = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(displayMetrics)

        val scrWidth = displayMetrics.widthPixels
        val scrHeight = displayMetrics.heightPixels
        viewPos[0] = scrWidth
        viewPos[1] = scrHeight
    }
    var fromXDelta:Float = 0f
    var toXDelta:Float = 0f
    var fromYDelta:Float = 0f
    var toYDelta:Float = 0f

    when(direction) {
        SlideDirection.LEFT -> {
            // For a view at x=100 that is 200 wide, hiding left sets toXDelta to -300, which puts
            // its right edge at x=0. Showing always ends at delta 0, the view's own layout
            // position.
            fromXDelta = if (type == SlideType.HIDE) 0f else 1f * (viewPos[0] + width)
            if (type == SlideType.HIDE) toXDelta = -1f * (viewPos[0] + width)
        }
        SlideDirection.RIGHT -> {
            fromXDelta = if (type == SlideType.HIDE) 0f else -1f * (viewPos[0] + width)
            if (type == SlideType.HIDE) toXDelta = 1f * (viewPos[0] + width)
        }
        SlideDirection.DOWN -> {
            fromYDelta = if (type == SlideType.HIDE) 0f else -1f * (viewPos[1] + height)
            if (type == SlideType.HIDE) toYDelta = 1f * (viewPos[1] + height)
        }
        SlideDirection.UP -> {
            fromYDelta = if (type == SlideType.HIDE) 0f else 1f * (viewPos[1] + height)
            if (type == SlideType.HIDE) toYDelta = -1f * (viewPos[1] + height)
        }
    }
    
    val slide = TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta).apply {
        this.duration = duration
        setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // The view is made VISIBLE at the start so that a show animation can slide in a
                // view that is currently hidden.
                visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation) {
                // The translation is not kept after the animation ends, so the view would snap
                // back into place; a hide therefore relies on INVISIBLE.
                if (type == SlideType.HIDE) visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) { }
        })
    }
    startAnimation(slide)
}
