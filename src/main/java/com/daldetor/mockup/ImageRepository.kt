/*
 * Builds phone mockup images and saves them as PNG files. getShapes finds the transparent screen
 * hole in a phone frame. The draw methods scale a screenshot into that hole, lay the frame over
 * it, and place the result on a 1320×2640 background, which is either a bitmap or a two-color
 * diagonal gradient. saveImageToGallery writes a finished bitmap to Pictures and reports its state
 * as a Flow.
 */
package com.daldetor.mockup

import android.app.Application
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.graphics.drawable.toBitmap
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class ImageRepository(
    val app: Application
) {

    /**
     * The flow is cold, so nothing is written until it is collected. Each collection emits
     * Downloading and then Success or Error. Any exception, including a null MediaStore insert
     * hitting the non-null assertion, becomes Error carrying its text.
     */
    suspend fun saveImageToGallery(name: String, image: Bitmap) : Flow<DownloadResult> {
        return flow {
            emit(DownloadResult.Downloading)
            try {
                val fos: OutputStream?

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    // From Android 10 onward, the image is saved through MediaStore into
                    // Pictures/Mockup.
                    val resolver = app.contentResolver
                    val contentValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, "$name.png")
                        put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + "Mockup")
                    }

                    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)!!
                    fos = resolver.openOutputStream(uri)
                } else {
                    // On older versions, name.png is written directly into the public Pictures
                    // folder; if a file with that name exists, FileOutputStream truncates it.
                    val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    imagesDir.mkdirs()
                    val image1 = File(imagesDir,"$name.png")
                    image1.createNewFile()
                    fos = FileOutputStream(image1)
                }
                image.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos!!.close()
                emit(DownloadResult.Success)
            } catch (exce: Exception){
                Log.e("exce", exce.toString())
                emit(DownloadResult.Error(exce.toString()))
            }
        }
    }

    // Finds the edges of the transparent screen area by scanning the middle row and column.
    fun getShapes(bitmap: Bitmap): ImageShape {
        var leftPoint: Pair<Int, Int>? = null
        var rightPoint: Pair<Int, Int>? = null
        var topPoint: Pair<Int, Int>? = null
        var bottomPoint: Pair<Int, Int>? = null
        // On the middle row, leftPoint is the last opaque pixel before a transparent run and
        // rightPoint is the first opaque pixel after it.
        for (x in 1..bitmap.width){
            // Only a pixel value of exactly 0 counts as transparent. Example: opaque up to x=49,
            // clear from 50 to 149, and opaque at 150 gives a left edge of 49 and a right edge of
            // 150.
            if (bitmap.getPixel(x, (bitmap.height/2))!=0 && bitmap.getPixel(x+1, (bitmap.height/2))==0){
                leftPoint = Pair(x, (bitmap.height/2))
            }
            if (bitmap.getPixel(x, (bitmap.height/2))==0 && bitmap.getPixel(x+1, (bitmap.height/2))!=0){
                rightPoint = Pair(x+1, (bitmap.height/2))
                break
            }
            if (x == bitmap.width) rightPoint = null
        }
        // The middle column is scanned the same way, but the top edge is set one pixel above the
        // last opaque pixel. For example, opaque up to y=99 and clear up to y=300 gives a top of
        // 98 and a bottom of 300.
        for (y in 1..bitmap.height){
            if (bitmap.getPixel(bitmap.width/2, y)!=0 && bitmap.getPixel(bitmap.width/2, y+1)==0){
                topPoint = Pair(bitmap.width/2, y-1)
            }
            if (bitmap.getPixel(bitmap.width/2, y)==0 && bitmap.getPixel(bitmap.width/2, y+1)!=0){
                bottomPoint = Pair(bitmap.width/2, (y))
                break
            }
        }
        // If any edge is not found, the assertions throw. The frame therefore needs a transparent
        // area, bordered by opaque pixels, that crosses both centre lines.
        return ImageShape(leftPoint!!, rightPoint!!, topPoint!!, bottomPoint!!)
    }

    fun insertScreenShotToFrame(phone: Bitmap, screen: Bitmap): Bitmap {
        val shape = getShapes(phone)
        val mockup = Bitmap.createBitmap(phone.width, phone.height, phone.config)
        val canvas = Canvas(mockup)
        // The screenshot is stretched, ignoring its aspect ratio, to the hole's width plus 2 and
        // height plus 10. With the example edges, that is 150-49+2 = 103 by 300-98+10 = 212.
        val scaled = Bitmap.createScaledBitmap(screen, (shape.right.first - shape.left.first + 2), (shape.bottom.second - shape.top.second + 2 + 8), false)
        canvas.drawBitmap(scaled, shape.left.first.toFloat(), shape.top.second.toFloat(), null)
        // The frame is drawn second so its opaque border covers the screenshot's overflow, leaving
        // the screenshot visible only through the hole.
        canvas.drawBitmap(phone, 0f, 0f, null)
        return mockup
    }

    fun drawScreenShotAndPhone(phone: Bitmap?, screenShot: Bitmap?): Bitmap {
        val mockup: Bitmap

        if (phone!=null && screenShot!=null){
            val shape = getShapes(phone)
            mockup = Bitmap.createBitmap(phone.width, phone.height, phone.config)
            val canvas = Canvas(mockup)
            val scaled = Bitmap.createScaledBitmap(screenShot, (shape.right.first - shape.left.first + 2), (shape.bottom.second - shape.top.second + 2 + 8), false)
            canvas.drawBitmap(scaled, shape.left.first.toFloat(), shape.top.second.toFloat(), null)
            canvas.drawBitmap(phone, 0f, 0f, null)
        } else {
            // If either input is missing, the result is a blank, fully transparent 1320×2640
            // bitmap.
            mockup = Bitmap.createBitmap(1320, 2640, Bitmap.Config.ARGB_8888)
        }
        return mockup
    }

    fun drawImageFromImagePreset(imagePreset: ImagePreset): Bitmap {
        val baseUpscale = if (imagePreset.background!=null){
            // A mutable copy is needed because a Canvas can only draw onto a mutable bitmap, and
            // copying leaves the preset's own background unchanged.
            imagePreset.background!!.copy(imagePreset.background!!.config, true) ?: Bitmap.createBitmap(1320, 2640, Bitmap.Config.ARGB_8888)
        } else {
            Bitmap.createBitmap(1320, 2640, Bitmap.Config.ARGB_8888)
        }
        val phone = drawScreenShotAndPhone(imagePreset.phone, imagePreset.screenshot)
        val canvas = Canvas(baseUpscale)
        // On a 1320×2640 base, the 1199×2542 composite leaves 60.5 px on each side and 49 px above
        // and below it.
        val scaled = Bitmap.createScaledBitmap(phone, 1199, (2640 - 98), false)
        canvas.drawBitmap(scaled, 60.5f, (98/2).toFloat(), null)
        return baseUpscale
    }

    fun drawBackground(colorRGBA: Int, colorRGBA2: Int): Bitmap {
        val baseUpscale = Bitmap.createBitmap(1320, 2640, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(baseUpscale)
        val testDrawable =  GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(colorRGBA, colorRGBA2))
        // toBitmap renders at the intrinsic size set here. TL_BR runs from the first color at the
        // top-left corner to the second color at the bottom-right.
        testDrawable.setSize(1320, 2640)
        testDrawable.cornerRadius = 0f
        val testBitmap = testDrawable.toBitmap()
        canvas.drawBitmap(testBitmap, 0f, 0f, null)
        return baseUpscale
    }

    fun drawBackgroundGradient(mockup: Bitmap, colorRGBA: Int, colorRGBA2: Int): Bitmap {
        val baseUpscale = Bitmap.createBitmap(1320, 2640, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(baseUpscale)
        val testDrawable =  GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(colorRGBA, colorRGBA2))
        testDrawable.setSize(1320, 2640)
        testDrawable.cornerRadius = 0f
        val testBitmap = testDrawable.toBitmap()
        canvas.drawBitmap(testBitmap, 0f, 0f, null)
        // The mockup is placed with the same size and offsets as in drawImageFromImagePreset.
        val scaled = Bitmap.createScaledBitmap(mockup, 1199, (2640 - 98), false)
        canvas.drawBitmap(scaled, 60.5f, (98/2).toFloat(), null)
        return baseUpscale
    }

}
