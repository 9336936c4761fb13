/*
 * Receives the image picker's result and passes a returned URI, with the shared image and prefill
 * state, to loadSelectedImage; a null URI, as on cancel, returns without changing anything.
 */
package ai.graphcore.llamamobiledemo

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal class ImagePickerCallback(private val requestedImageId: MutableState<Long>, private val context: Context, private val activity: MainActivity, private val selectedImage: MutableState<SelectedImage?>, private val imagePrefillingId: MutableState<Long?>, private val prefetchedImageId: MutableState<Long?>, private val imagePrefillProgress: MutableState<Double?>) : (Uri?) -> Unit {
    override fun invoke(pickedUri: Uri?) {
        val uri = pickedUri ?: return
        loadSelectedImage(requestedImageId, context, activity, selectedImage, imagePrefillingId, prefetchedImageId, imagePrefillProgress, uri)
    }
}
