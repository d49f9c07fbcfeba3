/*
 * Builds a phone mockup from a picked screenshot and a picked or gradient background, shows it,
 * and saves it under a typed name. Clicks and picker results turn into MainViewModel calls. The
 * view model's LiveData then drive the preview bitmap, the progress bar's visibility and the
 * toasts. viewModel must be assigned in onCreate before any picker callback or click listener can
 * use it.
 */
package com.daldetor.mockup

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate. Both picker callbacks and every click listener read it, so none of
     * them may run earlier.
     */
    private lateinit var viewModel: MainViewModel

    /**
     * A cancelled pick gives a null uri, and an unreadable image decodes to null; either way the
     * preset is left alone. A screenshot goes in as the first argument, with null as the second.
     */
    private val pickScreenshot = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        decode(uri)?.let { viewModel.setDataToPreset(it, null) }
    }

    // The background is scaled to the 1320×2640 canvas that drawImageFromImagePreset draws on.
    private val pickBackground = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        decode(uri)?.let { viewModel.setDataToPreset(null, Bitmap.createScaledBitmap(it, 1320, 2640, true)) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // ViewModelProvider hands back the same MainViewModel after the activity is recreated, so
        // the preset and the final image outlive a rotation.
        viewModel = ViewModelProvider(this).get(MainViewModel::class.java)

        val preview = findViewById<ImageView>(R.id.preview)
        val progress = findViewById<ProgressBar>(R.id.progress)
        val panel = findViewById<View>(R.id.panel)
        // These observers are tied to the activity's lifecycle, so updates reach the views only
        // while it is started.
        viewModel.finalImage.observe(this) { preview.setImageBitmap(it) }
        viewModel.progress.observe(this) { progress.visibility = if (it) View.VISIBLE else View.GONE }
        viewModel.notifications.observe(this) { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }

        findViewById<View>(R.id.screenshot).setOnClickListener { pickScreenshot.launch("image/*") }
        findViewById<View>(R.id.background).setOnClickListener { pickBackground.launch("image/*") }
        // Color.parseColor throws on text it can't read, such as an empty field. The catch turns
        // that into the bad_color notification, which the observer above shows as a toast.
        findViewById<View>(R.id.gradient).setOnClickListener {
            try {
                val first = Color.parseColor(findViewById<EditText>(R.id.first_color).text.toString())
                val second = Color.parseColor(findViewById<EditText>(R.id.second_color).text.toString())
                viewModel.setDataToPreset(null, ImageRepository(application).drawBackground(first, second))
            } catch (exce: Exception) {
                viewModel.notifications.value = getString(R.string.bad_color)
            }
        }
        findViewById<View>(R.id.save).setOnClickListener {
            viewModel.saveImage(findViewById<EditText>(R.id.name).text.toString())
        }
        // Tapping the preview hides the control panel if it is visible, and shows it otherwise.
        preview.setOnClickListener {
            if (panel.visibility == View.VISIBLE) panel.slideAnimation(SlideDirection.DOWN, SlideType.HIDE)
            else panel.slideAnimation(SlideDirection.UP, SlideType.SHOW)
        }
    }

    /**
     * Returns null when the uri is null, when no stream can be opened, or when the bytes aren't an
     * image. use closes the stream after decoding.
     */
    private fun decode(uri: Uri?): Bitmap? =
        uri?.let { contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }
}
