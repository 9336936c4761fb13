/*
 * Runs on a background thread and converts the bitmap into a SelectedImage tagged with its request
 * id. It then posts CameraImageReadyRunnable to the UI thread, so the shared Compose state is
 * written there and not from this thread.
 */
package ai.graphcore.llamamobiledemo

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

@Suppress("LocalVariableName")
internal class CameraCaptureTask(
    private val bitmap: Bitmap,
    private val imageId: Long,
    private val activity: MainActivity,
    private val requestedImageId: MutableState<Long>,
    private val selectedImage: MutableState<SelectedImage?>,
    private val imagePrefillingId: MutableState<Long?>,
    private val prefetchedImageId: MutableState<Long?>,
    private val imagePrefillProgress: MutableState<Double?>,
    private val cameraActive: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The imageId is stored with the image so that later checks, such as comparing against the
        // prefetched id, can tell which capture it came from.
        val image = selectedImageFromBitmap(bitmap, "Camera image", imageId)
        activity.runOnUiThread(
            CameraImageReadyRunnable(
                imageId,
                image,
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
