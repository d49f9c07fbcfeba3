/*
 * Holds the three optional bitmaps that are layered into one mockup.
 */
package com.daldetor.mockup

import android.graphics.Bitmap

data class ImagePreset (
    var screenshot: Bitmap?,
    var phone: Bitmap?,
    var background: Bitmap?
)
