/*
 * Suspending effect that reacts to the current image and model. When there is no image, or the
 * model lacks image support, it resets all prefill tracking and stops. Otherwise it passes the
 * state and the image on to enqueueImagePrefill.
 */
package ai.graphcore.llamamobiledemo

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun imagePrefillEffect(
    selectedImage: MutableState<SelectedImage?>,
    selectedModel: MutableState<Model>,
    loadedModel: MutableState<Model?>,
    loadingModel: MutableState<Model?>,
    imagePrefillingId: MutableState<Long?>,
    prefetchedImageId: MutableState<Long?>,
    context: Context,
    shownImagePrefillWarning: MutableState<Boolean>,
    imagePrefillProgress: MutableState<Double?>,
) {
    val image = readSelectedImage(selectedImage)
    // All three values are cleared here so that stale progress or a prefetched id cannot outlive
    // the image or model it belonged to.
    if (image == null || !readSelectedModel(selectedModel).supportsImage) {
        writeImagePrefillingId(imagePrefillingId, null)
        writePrefetchedImageId(prefetchedImageId, null)
        writeImagePrefillProgress(imagePrefillProgress, null)
        return
    }
    enqueueImagePrefill(
        selectedModel,
        loadedModel,
        loadingModel,
        imagePrefillingId,
        prefetchedImageId,
        context,
        shownImagePrefillWarning,
        imagePrefillProgress,
        image,
    )
}
