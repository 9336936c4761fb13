/*
 * Sends a prompt to the Worker as a Generate command. The selected image is attached only when the
 * current model supports images.
 */
package ai.graphcore.llamamobiledemo

import android.content.Context
import androidx.compose.runtime.MutableState

@Suppress("LocalVariableName")
internal class SendPromptAction(
    private val selectedImage: MutableState<SelectedImage?>,
    private val selectedModel: MutableState<Model>,
    private val prefetchedImageId: MutableState<Long?>,
    private val context: Context,
    private val shownImagePrefillWarning: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(prompt: String) {
        val image =
            readSelectedImage(selectedImage).takeIf { readSelectedModel(selectedModel).supportsImage }
        // An attached image whose id differs from the prefetched id has not finished prefill. The
        // user is warned, but the prompt is still sent.
        if (image != null && readPrefetchedImageId(prefetchedImageId) != image.id) {
            warnAboutImagePrefillOnce(context, selectedModel, shownImagePrefillWarning)
        }
        val request =
            Worker.Command.Generate(prompt, image?.id, image?.image)
        Worker.send(request)
    }
}
