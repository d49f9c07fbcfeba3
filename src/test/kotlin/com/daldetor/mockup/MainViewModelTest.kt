/*
 * Robolectric tests call MainViewModel directly against the application: frame choice by
 * screenshot size, saving with no image, and a save that fails. idleUntil is top-level in this
 * package, so MainActivityTest uses it too.
 */
package com.daldetor.mockup

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {

    private val app = RuntimeEnvironment.getApplication()
    private val viewModel = MainViewModel(app)

    /**
     * Presets a blank screenshot of the given size and returns the frame that the view model
     * stored in the preset's phone.
     */
    private fun frameFor(width: Int, height: Int): Bitmap {
        viewModel.setDataToPreset(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), null)
        return viewModel.imagePreset.value!!.phone!!
    }

    @Test
    fun framePickedByAspectRatio() {
        fun frame(id: Int) = BitmapFactory.decodeResource(app.resources, id)
        // Height over width gives 2340/1080 ≈ 2.17, 1920/1080 ≈ 1.78 and 2160/1080 = 2.0, and each
        // ratio must select a different frame.
        assertTrue(frameFor(1080, 2340).sameAs(frame(R.drawable.oneplus7)))
        assertTrue(frameFor(1080, 1920).sameAs(frame(R.drawable.nexus_6p)))
        assertTrue(frameFor(1080, 2160).sameAs(frame(R.drawable.pixel)))
    }

    @Test
    fun savingBeforeDrawingOnlyNotifies() {
        viewModel.saveImage("shot")
        assertEquals(app.getString(R.string.save_empty), viewModel.notifications.value)
        // A null progress means the save never began.
        assertNull(viewModel.progress.value)
    }

    @Test
    fun failedSaveNotifiesAndClearsProgress() {
        // A recycled bitmap can't be compressed, so the save throws.
        viewModel.finalImage.value = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { recycle() }
        viewModel.saveImage("shot")
        idleUntil { viewModel.notifications.value != null }
        assertEquals("can't download shot", viewModel.notifications.value)
        // After the failure, progress must be false, not left true.
        assertEquals(false, viewModel.progress.value)
    }
}

// Runs the main looper while the save goes on in the background, for ten seconds at most.
fun idleUntil(done: () -> Boolean) {
    // 1000 passes of 10 ms make the ten-second limit. Each pass runs the main looper, so values
    // the save has queued there get delivered before done is checked again.
    repeat(1000) {
        if (done()) return
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    fail("still waiting after ten seconds")
}
