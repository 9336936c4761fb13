/*
 * Opens the camera when CAMERA permission is already granted, and otherwise requests it through
 * the supplied launcher.
 */
package ai.graphcore.llamamobiledemo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

@Suppress("LocalVariableName")
internal class OpenCameraAction(
    private val context: Context,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val requestedImageId: MutableState<Long>,
    private val selectedImage: MutableState<SelectedImage?>,
    private val imagePrefillingId: MutableState<Long?>,
    private val prefetchedImageId: MutableState<Long?>,
    private val imagePrefillProgress: MutableState<Double?>,
    private val cameraActive: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // Bumping the counter and clearing the image and prefill state before the camera turns
            // on means a capture still converting from earlier is discarded when it returns. The
            // preview also starts with nothing selected.
            writeRequestedImageId(requestedImageId, readRequestedImageId(requestedImageId) + 1L)
            writeSelectedImage(selectedImage, null)
            clearImagePrefillState(imagePrefillingId, prefetchedImageId, imagePrefillProgress)
            writeCameraActive(cameraActive, true)
        } else {
            // This branch writes no state. The outcome reaches the launcher's own result callback.
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }
}
