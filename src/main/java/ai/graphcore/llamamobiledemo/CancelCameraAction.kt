/*
 * Cancels camera use. Incrementing the requested id invalidates any capture still being converted,
 * so its ready runnable discards it. The selected image, camera flag and prefill state are then
 * cleared.
 */
package ai.graphcore.llamamobiledemo

import androidx.compose.runtime.MutableState

@Suppress("LocalVariableName")
internal class CancelCameraAction(
    private val requestedImageId: MutableState<Long>,
    private val selectedImage: MutableState<SelectedImage?>,
    private val cameraActive: MutableState<Boolean>,
    private val imagePrefillingId: MutableState<Long?>,
    private val prefetchedImageId: MutableState<Long?>,
    private val imagePrefillProgress: MutableState<Double?>,
) : () -> Unit {
    override fun invoke() {
        // For example, if a pending capture was tagged 7, the counter becomes 8 and that result is
        // ignored when it arrives.
        writeRequestedImageId(requestedImageId, readRequestedImageId(requestedImageId) + 1L)
        writeSelectedImage(selectedImage, null)
        writeCameraActive(cameraActive, false)
        clearImagePrefillState(imagePrefillingId, prefetchedImageId, imagePrefillProgress)
    }
}
