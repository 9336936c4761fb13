/*
 * Handles choosing a model. It closes the camera, records the choice and resets prefill state tied
 * to the previous model. It then refreshes download states and starts loading the model when its
 * state allows.
 */
package ai.graphcore.llamamobiledemo

import androidx.compose.runtime.MutableState

@Suppress("LocalVariableName")
internal class ModelSelectedAction(
    private val cameraActive: MutableState<Boolean>,
    private val selectedModel: MutableState<Model>,
    private val imagePrefillingId: MutableState<Long?>,
    private val prefetchedImageId: MutableState<Long?>,
    private val imagePrefillProgress: MutableState<Double?>,
    private val modelStore: ModelStore,
    private val modelDownloadStates: MutableState<Map<Model, ModelDownloadState>>,
    private val loadingModel: MutableState<Model?>,
) : (Model) -> Unit {
    override fun invoke(model: Model) {
        writeCameraActive(cameraActive, false)
        writeSelectedModel(selectedModel, model)
        clearImagePrefillState(imagePrefillingId, prefetchedImageId, imagePrefillProgress)
        // The refreshed map is indexed by the model. A model absent from it is treated as Missing,
        // and modelIsLoadable then decides from that state.
        val state = refreshDownloads(modelStore, modelDownloadStates)[model] ?: ModelDownloadState.Missing
        if (model.modelIsLoadable(state)) {
            loadModel(modelStore, loadingModel, model)
        }
    }
}
