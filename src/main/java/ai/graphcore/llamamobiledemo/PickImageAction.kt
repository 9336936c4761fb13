/*
 * Launches the system photo picker restricted to images. The chosen Uri, or null if nothing is
 * picked, goes to the launcher's callback and is not returned here.
 */
package ai.graphcore.llamamobiledemo

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

@Suppress("LocalVariableName")
internal class PickImageAction(
    private val imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) : () -> Unit {
    override fun invoke() {
        imagePicker.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
        )
    }
}
