/*
 * Builds a phone mockup from a screenshot and an optional background, then saves the result.
 * setDataToPreset fills a shared ImagePreset and chooses a phone frame from the screenshot's
 * aspect ratio. It then hands the preset to setImagePreset, which renders finalImage through
 * ImageRepository. saveImage works only once finalImage exists: it collects the repository's save
 * flow and turns each DownloadResult into progress and notifications updates.
 */
package com.daldetor.mockup

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    val app = application
    val finalImage = MutableLiveData<Bitmap>()
    var imagePreset = MutableLiveData<ImagePreset>()
    val progress = MutableLiveData<Boolean>()
    val notifications = MutableLiveData<String>()

    fun setDataToPreset(screenShot: Bitmap?, background: Bitmap?) {
        // Creates an empty preset on first use, so the screenshot and background below have a
        // preset to be written into.
        if (imagePreset.value == null) imagePreset.value = ImagePreset(null, null, null)

        screenShot?.let { imagePreset.value?.screenshot = it
            // A 1080x2340 screenshot gives a ratio of about 2.17, which is above 2.12, so it gets
            // the oneplus7 frame.
            imagePreset.value?.let {ip ->
                // Pick a phone frame by the screenshot's aspect ratio
                ip.phone = when {
                    (imagePreset.value?.screenshot?.height!!.toFloat() /
                            imagePreset.value?.screenshot?.width!!) > 2.12 ->
                        BitmapFactory.decodeResource(app.resources, R.drawable.oneplus7)

                    // This ratio is an integer quotient: 1080x1920 gives 1 and picks nexus_6p,
                    // while 1080x2160 gives 2 and falls through to pixel.
                    imagePreset.value?.screenshot?.height!! /
                            imagePreset.value?.screenshot?.width!! < 2 ->
                        BitmapFactory.decodeResource(app.resources, R.drawable.nexus_6p)

                    else -> BitmapFactory.decodeResource(app.resources, R.drawable.pixel)
                }
            }
        }
        background?.let {
            imagePreset.value!!.background = it
        }
        // Reassigning the preset notifies observers and re-renders finalImage, even when only the
        // background changed.
        setImagePreset(imagePreset.value!!)
    }

    fun setImagePreset(newImagePreset: ImagePreset) {
        imagePreset.value = newImagePreset
        finalImage.value = ImageRepository(app).drawImageFromImagePreset(imagePreset.value!!)
    }

    fun saveImage(name: String) {
        // Nothing has been rendered yet, so the user gets a message instead of a save.
        if (finalImage.value == null) {
            notifications.value = app.getString(R.string.save_empty)
        } else {
            viewModelScope.launch {
                // Saved off the main thread, so the progress shown on Downloading is seen.
                ImageRepository(app).saveImageToGallery(name, finalImage.value!!)
                    .flowOn(Dispatchers.IO)
                    .collect {
                        // Success and Error both clear the progress flag, and only Downloading
                        // sets it.
                        when (it) {

                            is DownloadResult.Success -> {
                                progress.postValue(false)
                                notifications.postValue("$name downloaded")
                            }

                            is DownloadResult.Error -> {
                                progress.postValue(false)
                                notifications.postValue("can't download $name")
                            }

                            is DownloadResult.Downloading -> {
                                progress.postValue(true)
                            }
                        }
                    }
            }
        }
    }
}
