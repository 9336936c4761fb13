/*
 * Handles the camera permission result: only a grant starts a fresh camera session, and a denial
 * leaves every state untouched.
 */
package ai.graphcore.llamamobiledemo

import androidx.compose.runtime.MutableState

internal class CameraPermissionCallback(private val requestedImageId: MutableState<Long>, private val selectedImage: MutableState<SelectedImage?>, private val imagePrefillingId: MutableState<Long?>, private val prefetchedImageId: MutableState<Long?>, private val imagePrefillProgress: MutableState<Double?>, private val cameraActive: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) {
            // The requested id is incremented before the image and prefill state are cleared, so
            // the new session always gets an id different from the previous one.
            writeRequestedImageId(requestedImageId, readRequestedImageId(requestedImageId) + 1)
            writeSelectedImage(selectedImage, null)
            clearImagePrefillState(imagePrefillingId, prefetchedImageId, imagePrefillProgress)
            writeCameraActive(cameraActive, true)
        }
    }
}
