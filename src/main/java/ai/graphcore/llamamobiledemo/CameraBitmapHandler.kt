/*
 * Handles a captured camera bitmap by claiming a new request id from the shared counter. It then
 * hands the bitmap to CameraCaptureTask on a new background thread, so conversion does not run on
 * the caller's thread.
 */
package ai.graphcore.llamamobiledemo

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlin.concurrent.thread

@Suppress("LocalVariableName")
internal class CameraBitmapHandler(
    private val requestedImageId: MutableState<Long>,
    private val activity: MainActivity,
    private val selectedImage: MutableState<SelectedImage?>,
    private val imagePrefillingId: MutableState<Long?>,
    private val prefetchedImageId: MutableState<Long?>,
    private val imagePrefillProgress: MutableState<Double?>,
    private val cameraActive: MutableState<Boolean>,
) : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) {
            // Bumping the counter before the thread starts makes any earlier capture still in
            // flight carry an outdated id, which causes it to be dropped. For example, a counter
            // of 4 becomes 5 here.
            val imageId = readRequestedImageId(requestedImageId) + 1L
            writeRequestedImageId(requestedImageId, imageId)
            thread(
                block = CameraCaptureTask(
                    bitmap,
                    imageId,
                    activity,
                    requestedImageId,
                    selectedImage,
                    imagePrefillingId,
                    prefetchedImageId,
                    imagePrefillProgress,
                    cameraActive,
                ),
            )
        }
}
