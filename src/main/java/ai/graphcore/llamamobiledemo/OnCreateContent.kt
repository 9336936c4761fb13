/*
 * Builds the activity's top-level UI as a composable lambda, showing AboutScreen while showAbout
 * is set and MainScreen otherwise. All state comes in through the constructor as MutableState
 * holders, which MainScreen reads for display and which the action objects and lambdas passed to
 * it write back, so a write in one callback shows on the next recomposition. Callbacks wrapped in
 * remembered keep their identity across recompositions until a state they capture changes, while
 * the others are created anew on each run.
 */
package ai.graphcore.llamamobiledemo

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

internal class OnCreateContent(private val showAbout: MutableState<Boolean>, private val requestedImageId: MutableState<Long>, private val activity: MainActivity, private val selectedImage: MutableState<SelectedImage?>, private val imagePrefillingId: MutableState<Long?>, private val prefetchedImageId: MutableState<Long?>, private val imagePrefillProgress: MutableState<Double?>, private val cameraActive: MutableState<Boolean>, private val output: MutableState<String>, private val outputIsError: MutableState<Boolean>, private val promptForOutput: MutableState<String?>, private val prefillTime: MutableState<Double?>, private val generationRate: MutableState<Double?>, private val loadedModel: MutableState<Model?>, private val selectedModel: MutableState<Model>, private val loadingModel: MutableState<Model?>, private val modelDownloadStates: MutableState<Map<Model, ModelDownloadState>>, private val loadingProgress: MutableState<Double?>, private val prefillProgress: MutableState<Double?>, private val generating: MutableState<Boolean>, private val modelStore: ModelStore, private val imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, private val context: Context, private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>, private val shownImagePrefillWarning: MutableState<Boolean>) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // When the masked change flags equal 2 and the composer reports skipping, the earlier
        // output is kept and none of the body runs, tracing included.
        if ((changed and 0xb) == 0x0002 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-0x159ced46, changed, -0x1, "ai.graphcore.llamamobiledemo.MainActivity.onCreate.<anonymous>.<anonymous> (MainActivity.kt:1059)")
        }
        // Each branch sits in its own replaceable group with a distinct key, so switching screens
        // does not reuse the other branch's remembered slots.
        if (showAbout.value) {
            composer.startReplaceableGroup(-0x11438793)
            // The dismiss callback is remembered against showAbout, so AboutScreen gets the same
            // instance until that holder changes.
            AboutScreen(remembered(composer, 1157296644, "CC(remember)P(1):Composables.kt#9igjgp", arrayOf(showAbout)) { DismissAbout(showAbout) }, Modifier.fillMaxSize(), composer, 0x30, 0x0000)
            composer.endReplaceableGroup()
        } else {
            composer.startReplaceableGroup(-0x114386d1)
            // Loaded only when the selected model is the one in memory and nothing is loading;
            // with A selected and loaded but B loading, this is false.
            val loaded = loadedModel.value == selectedModel.value && loadingModel.value == null
            // A model missing from the download map is shown as Missing; the clear-output lambda
            // resets the text, error flag, prompt, timing and rate together, with the prompt set
            // to an empty string rather than null.
            MainScreen(loaded, selectedModel.value, modelDownloadStates.value[selectedModel.value] ?: ModelDownloadState.Missing, selectedImage.value, cameraActive.value, output.value, outputIsError.value, promptForOutput.value, loadingProgress.value, imagePrefillProgress.value, prefillProgress.value, prefillTime.value, generationRate.value, generating.value, Modifier.fillMaxSize(), ModelSelectedAction(cameraActive, selectedModel, imagePrefillingId, prefetchedImageId, imagePrefillProgress, modelStore, modelDownloadStates, loadingModel), PickImageAction(imagePicker), OpenCameraAction(context, cameraPermission, requestedImageId, selectedImage, imagePrefillingId, prefetchedImageId, imagePrefillProgress, cameraActive), remembered(composer, -568225417, "CC(remember)P(1):Composables.kt#9igjgp", arrayOf(requestedImageId, activity, selectedImage, imagePrefillingId, prefetchedImageId, imagePrefillProgress, cameraActive)) { CameraBitmapHandler(requestedImageId, activity, selectedImage, imagePrefillingId, prefetchedImageId, imagePrefillProgress, cameraActive) }, remembered(composer, -568225417, "CC(remember)P(1):Composables.kt#9igjgp", arrayOf(requestedImageId, selectedImage, cameraActive, imagePrefillingId, prefetchedImageId, imagePrefillProgress)) { CancelCameraAction(requestedImageId, selectedImage, cameraActive, imagePrefillingId, prefetchedImageId, imagePrefillProgress) }, remembered(composer, -568225417, "CC(remember)P(1):Composables.kt#9igjgp", arrayOf(output, outputIsError, promptForOutput, prefillTime, generationRate)) { { output.value = ""; outputIsError.value = false; promptForOutput.value = ""; prefillTime.value = null; generationRate.value = null; } }, {
                // The download states are refreshed right after starting, so the screen reflects
                // the new download without waiting for another update.
                modelStore.startDownload(selectedModel.value)
                refreshDownloads(modelStore, modelDownloadStates) }, {
                // Deleting refreshes the download states first, then switches the selection to
                // Model.Dummy, clears image prefill state and starts loading Dummy.
                modelStore.delete(selectedModel.value)
                refreshDownloads(modelStore, modelDownloadStates)
                selectedModel.value = Model.Dummy
                clearImagePrefillState(imagePrefillingId, prefetchedImageId, imagePrefillProgress)
                // ShowAboutAndCloseCamera is remembered against cameraActive and showAbout;
                // StopWorkerAction is passed as is, while SendPromptAction is rebuilt on every
                // run.
                loadModel(modelStore, loadingModel, Model.Dummy) }, remembered(composer, 511388516, "CC(remember)P(1,2):Composables.kt#9igjgp", arrayOf(cameraActive, showAbout)) { ShowAboutAndCloseCamera(cameraActive, showAbout) }, StopWorkerAction, SendPromptAction(selectedImage, selectedModel, prefetchedImageId, context, shownImagePrefillWarning), composer, 0x1200, 0x6000, 0x6000, 0x0000)
            composer.endReplaceableGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    // Keyed remember: the stored value is rebuilt when any key changed or nothing is stored yet.
    @Suppress("UNCHECKED_CAST")
    private fun <T> remembered(composer: Composer, groupKey: Int, sourceInfo: String, keys: Array<out Any?>, factory: () -> T): T {
        // The group keeps this lookup's slot at a fixed position, so the same remembered value is
        // found on the next recomposition.
        composer.startReplaceableGroup(groupKey)
        sourceInformation(composer, sourceInfo)
        var keysChanged = false
        for (key in keys) {
            // The non-short-circuit or still calls changed for every key, so each key's current
            // value is recorded for the next comparison even after an earlier key has already
            // changed.
            keysChanged = keysChanged or composer.changed(key)
        }
        var value = composer.rememberedValue()
        // Composer.Empty marks a slot with nothing stored yet, so the first composition always
        // runs the factory.
        if (keysChanged || value === Composer.Empty) {
            value = factory()
            composer.updateRememberedValue(value)
        }
        composer.endReplaceableGroup()
        // The unchecked cast holds because each call site stores only what its own factory
        // returns.
        return value as T
    }
}
