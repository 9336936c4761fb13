/*
 * Applies a finished capture on the UI thread. If its id still matches the latest request, it
 * becomes the selected image, prefill tracking is reset and the camera is switched off.
 */
package ai.graphcore.llamamobiledemo

import androidx.compose.runtime.MutableState

@Suppress("LocalVariableName")
internal class CameraImageReadyRunnable(
    private val imageId: Long,
    private val image: SelectedImage,
    private val requestedImageId: MutableState<Long>,
    private val selectedImage: MutableState<SelectedImage?>,
    private val imagePrefillingId: MutableState<Long?>,
    private val prefetchedImageId: MutableState<Long?>,
    private val imagePrefillProgress: MutableState<Double?>,
    private val cameraActive: MutableState<Boolean>,
) : Runnable {
    override fun run() {
        // A newer request has superseded this capture; drop its result.
        if (readRequestedImageId(requestedImageId) != imageId) return
        // Prefill values are cleared after the swap so that no progress or prefetched id left from
        // a previous image is taken to belong to this one.
        writeSelectedImage(selectedImage, image)
        writeImagePrefillingId(imagePrefillingId, null)
        writePrefetchedImageId(prefetchedImageId, null)
        writeImagePrefillProgress(imagePrefillProgress, null)
        writeCameraActive(cameraActive, false)
    }
}
