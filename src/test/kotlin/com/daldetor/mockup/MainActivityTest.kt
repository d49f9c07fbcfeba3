/*
 * Robolectric tests drive MainActivity through its buttons and the system picker, then read back
 * the preview bitmap, the toasts, the progress bar and the content resolver's records. click runs
 * the main looper after each tap, so work queued by the tap finishes before anything is asserted.
 * pick answers the activity's content request with a PNG served by the shadow content resolver.
 * The save test supplies its own output stream and waits with idleUntil, so it can see the
 * progress bar while the save is still running.
 */
package com.daldetor.mockup

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit makes a new test instance for each test, so every test gets a fresh activity that
     * setup has already moved to resumed and visible.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Clicks the button, then answers the picker it opens with the image as a content Uri.
    private fun pick(button: Int, color: Int, width: Int, height: Int) {
        click(button)
        // The shadow records the GetContent launch instead of opening a real picker, so the test
        // can answer that request itself.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        val png = ByteArrayOutputStream()
        // PNG is lossless, so the solid colour comes back unchanged when the activity decodes it.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .compress(Bitmap.CompressFormat.PNG, 100, png)
        val uri = Uri.parse("content://test/picked")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        // Delivers the result to whichever picker callback was launched, just as a real picker
        // would on returning.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The cast fails if nothing has been set on the preview yet.
     */
    private fun preview() =
        (activity.findViewById<ImageView>(R.id.preview).drawable as BitmapDrawable).bitmap

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    @Test
    fun screenshotShowsInsideItsFrame() {
        // A 1080×2340 screenshot, ratio about 2.17.
        pick(R.id.screenshot, Color.YELLOW, 1080, 2340)
        val mockup = preview()
        assertEquals(1320 to 2640, mockup.width to mockup.height)
        assertEquals(Color.YELLOW, mockup.getPixel(660, 1320))
        // The test expects the frame at x = 80 to be dark red, and x = 20 outside the frame to be
        // fully transparent (0).
        assertEquals(Color.rgb(160, 30, 30), mockup.getPixel(80, 1320))
        assertEquals(0, mockup.getPixel(20, 1320))
    }

    @Test
    fun backgroundPictureFillsTheCanvas() {
        // The 100×200 picture is scaled up to 1320×2640, so even a pixel near the far corner,
        // (1300, 2620), is blue.
        pick(R.id.background, Color.BLUE, 100, 200)
        assertEquals(Color.BLUE, preview().getPixel(20, 1320))
        assertEquals(Color.BLUE, preview().getPixel(1300, 2620))
    }

    @Test
    fun gradientRunsFromFirstToSecondColour() {
        type(R.id.first_color, "#FF0000")
        type(R.id.second_color, "#0000FF")
        click(R.id.gradient)
        // The two opposite corners must hold exactly the two entered colours.
        assertEquals(Color.RED, preview().getPixel(0, 0))
        assertEquals(Color.BLUE, preview().getPixel(1319, 2639))

        // An empty field can't be parsed, so the bad_color toast must appear.
        type(R.id.first_color, "")
        click(R.id.gradient)
        assertEquals(activity.getString(R.string.bad_color), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveShowsProgressThenWritesPngToGallery() {
        pick(R.id.screenshot, Color.YELLOW, 1080, 2160)
        type(R.id.name, "shot")
        // The gallery's file stays open until the test has seen the progress bar.
        val closing = CountDownLatch(1)
        // close blocks for up to five seconds on the latch, which holds the save in its running
        // state.
        val file = object : ByteArrayOutputStream() { override fun close() { closing.await(5, TimeUnit.SECONDS) } }
        // The stream is registered at the images collection Uri with id 1, where the test expects
        // the save's single insert to land.
        shadowOf(activity.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), file)
        val progress = activity.findViewById<View>(R.id.progress)
        click(R.id.save)
        // The progress bar must show while close is still blocked.
        idleUntil { progress.visibility == View.VISIBLE }
        closing.countDown()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("shot downloaded", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, progress.visibility)
        val insert = shadowOf(activity.contentResolver).insertStatements.single()
        assertEquals("shot.png", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // The PNG round trip is lossless, so sameAs can compare the saved bitmap with the preview
        // pixel by pixel.
        val saved = BitmapFactory.decodeByteArray(file.toByteArray(), 0, file.size())
        assertTrue(saved.sameAs(preview()))
    }

    @Test
    fun tappingPreviewSlidesPanelAwayAndBack() {
        val panel = activity.findViewById<View>(R.id.panel)
        // The panel starts visible, so the first tap hides it.
        click(R.id.preview)
        // One second of idling lets the slide animation finish before the visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.INVISIBLE, panel.visibility)
        click(R.id.preview)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, panel.visibility)
    }
}
