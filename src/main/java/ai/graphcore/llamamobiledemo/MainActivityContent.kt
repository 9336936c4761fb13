/*
 * Serves as the composable entry point that connects caller-owned state holders to the main
 * screen, and keeps model loading and image prefill in step with what the user selects. On first
 * composition it refreshes the model download states and reconciles them with the selected, loaded
 * and loading models, which may start a model load through Worker. A second effect runs again
 * whenever the image or model state changes, and then either resets the prefill tracking or queues
 * a prefill of the image. Picked images are decoded on a background thread and written back on the
 * UI thread, matched by a request counter. The top-level helpers change the same state holders and
 * send commands to Worker.
 */
package ai.graphcore.llamamobiledemo

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlin.concurrent.thread

/**
 * Implements a composable function type so an instance can be passed directly as content; every
 * state holder it reads and writes is owned and supplied by the caller.
 */
internal class MainActivityContent(
    private val deviceSupported: Boolean,
    private val requestedImageId: MutableState<Long>,
    private val selectedImage: MutableState<SelectedImage?>,
    private val imagePrefillingId: MutableState<Long?>,
    private val prefetchedImageId: MutableState<Long?>,
    private val imagePrefillProgress: MutableState<Double?>,
    private val cameraActive: MutableState<Boolean>,
    private val unsupportedReason: String,
    private val activity: MainActivity,
    private val selectedModel: MutableState<Model>,
    private val loadedModel: MutableState<Model?>,
    private val loadingModel: MutableState<Model?>,
    private val shownImagePrefillWarning: MutableState<Boolean>,
    private val showAbout: MutableState<Boolean>,
    private val output: MutableState<String>,
    private val outputIsError: MutableState<Boolean>,
    private val promptForOutput: MutableState<String?>,
    private val prefillTime: MutableState<Double?>,
    private val generationRate: MutableState<Double?>,
    private val loadingProgress: MutableState<Double?>,
    private val prefillProgress: MutableState<Double?>,
    private val generating: MutableState<Boolean>,
    private val modelStore: ModelStore,
    private val downloadStates: MutableState<Map<Model, ModelDownloadState>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Unsupported devices get only the unsupported screen, and the early return skips all
        // effects and launchers, so no download or prefill logic runs.
        if (!deviceSupported) {
            CustomTheme(dynamicColor = false) {
                UnsupportedScreen(unsupportedReason = unsupportedReason, activity = activity)
            }
            return
        }

        val context = LocalContext.current

        // Keyed on modelStore, so it runs once per store instance rather than on every
        // recomposition; refreshDownloads already stores its map, and the reconciled result then
        // overwrites it together with the loading and loaded models.
        LaunchedEffect(modelStore) {
            val reconcileState = reconcileRunningDownloadStates(
                refreshDownloads(modelStore, downloadStates),
                selectedModel.value,
                loadedModel.value,
                loadingModel.value,
            )
            downloadStates.value = reconcileState.downloadStates
            loadingModel.value = reconcileState.loadingModel
            loadedModel.value = reconcileState.loadedModel
            // A non-null modelToLoad starts a load, which marks that model as loading before the
            // command is sent.
            reconcileState.modelToLoad?.let { modelToLoad ->
                loadModel(modelStore, loadingModel, modelToLoad)
            }
        }

        // Because the loaded and loading models are keys, a prefill that was skipped while a model
        // was loading is tried again once that load finishes.
        LaunchedEffect(selectedImage.value?.id, selectedModel.value, loadedModel.value, loadingModel.value) {
            val image = selectedImage.value
            // Images already being prefilled or already prefetched are skipped, so a recomposition
            // does not send the same image twice.
            if (image != null &&
                imagePrefillingId.value != image.id &&
                prefetchedImageId.value != image.id
            ) {
                // An image model is selected but not ready, because a different model is loaded or
                // a load is still running, so the prefill tracking is reset and the effect starts
                // over once the load settles.
                if (selectedModel.value.supportsImage &&
                    (loadedModel.value != selectedModel.value || loadingModel.value != null)
                ) {
                    imagePrefillingId.value = null
                    prefetchedImageId.value = null
                    imagePrefillProgress.value = null
                } else {
                    if (selectedModel.value.supportsImage) {
                        // enqueueImagePrefill calls the warning again, but by then the shown flag
                        // is set, so the second call does nothing; for models without image
                        // support, enqueueImagePrefill returns at its first check.
                        warnAboutImagePrefillOnce(context, selectedModel, shownImagePrefillWarning)
                    }
                    enqueueImagePrefill(
                        selectedModel = selectedModel,
                        loadedModel = loadedModel,
                        loadingModel = loadingModel,
                        imagePrefillingId = imagePrefillingId,
                        prefetchedImageId = prefetchedImageId,
                        context = context,
                        shownImagePrefillWarning = shownImagePrefillWarning,
                        imagePrefillProgress = imagePrefillProgress,
                        image = image,
                    )
                }
            }
        }

        // Photo picker; a cancelled pick yields a null uri, which is ignored.
        val pickImage = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.PickVisualMedia(),
        ) { uri: Uri? ->
            if (uri != null) {
                loadSelectedImage(
                    requestedImageId = requestedImageId,
                    context = context,
                    activity = activity,
                    selectedImage = selectedImage,
                    imagePrefillingId = imagePrefillingId,
                    prefetchedImageId = prefetchedImageId,
                    imagePrefillProgress = imagePrefillProgress,
                    uri = uri,
                )
            }
        }

        // Asks for the camera permission; the result goes to CameraPermissionCallback, which
        // receives the image and camera state holders.
        val cameraLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
            onResult = CameraPermissionCallback(requestedImageId, selectedImage, imagePrefillingId, prefetchedImageId, imagePrefillProgress, cameraActive),
        )
        
        CustomTheme(dynamicColor = false) {
            MainScreen(
                showAbout = showAbout,
                requestedImageId = requestedImageId,
                activity = activity,
                selectedImage = selectedImage,
                imagePrefillingId = imagePrefillingId,
                prefetchedImageId = prefetchedImageId,
                imagePrefillProgress = imagePrefillProgress,
                cameraActive = cameraActive,
                output = output,
                outputIsError = outputIsError,
                promptForOutput = promptForOutput,
                prefillTime = prefillTime,
                generationRate = generationRate,
                loadedModel = loadedModel,
                selectedModel = selectedModel,
                loadingModel = loadingModel,
                downloadStates = downloadStates,
                loadingProgress = loadingProgress,
                prefillProgress = prefillProgress,
                generating = generating,
                modelStore = modelStore,
                pickImage = pickImage,
                context = context,
                cameraLauncher = cameraLauncher,
                shownImagePrefillWarning = shownImagePrefillWarning,
            )
        }
    }
}

    /**
     * Returns the same map it stored, so the caller can reconcile it without reading the state
     * back.
     */
    internal fun refreshDownloads(
        modelStore: ModelStore,
        downloadStates: MutableState<Map<Model, ModelDownloadState>>,
    ): Map<Model, ModelDownloadState> {
        val states = refreshModelDownloadStates(modelStore)
        downloadStates.value = states
        return states
    }

    internal fun loadModel(
        modelStore: ModelStore,
        loadingModel: MutableState<Model?>,
        model: Model,
    ) {
        // Set before sending, so effects keyed on loadingModel see a load in progress at once.
        loadingModel.value = model
        Worker.send(Worker.Command.Load(model, modelStore.pathFor(model)))
    }

    internal fun warnAboutImagePrefillOnce(
        context: Context,
        selectedModel: MutableState<Model>,
        shownImagePrefillWarning: MutableState<Boolean>,
    ) {
        // For the Dummy model the flag stays unset, so a later switch to a real model still shows
        // the warning.
        if (selectedModel.value == Model.Dummy) {
            return
        }
        if (!shownImagePrefillWarning.value) {
            shownImagePrefillWarning.value = true
            Toast.makeText(
                context,
                "Image prefill is slow. Android will likely kill the app if you switch away.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    internal fun enqueueImagePrefill(
        selectedModel: MutableState<Model>,
        loadedModel: MutableState<Model?>,
        loadingModel: MutableState<Model?>,
        imagePrefillingId: MutableState<Long?>,
        prefetchedImageId: MutableState<Long?>,
        context: Context,
        shownImagePrefillWarning: MutableState<Boolean>,
        imagePrefillProgress: MutableState<Double?>,
        image: SelectedImage,
    ) {
        if (!selectedModel.value.supportsImage) {
            return
        }
        // Only prefill once the selected model is fully loaded and this image isn't already handled
        if (loadedModel.value == selectedModel.value && loadingModel.value == null &&
            imagePrefillingId.value != image.id &&
            prefetchedImageId.value != image.id
        ) {
            // The warning shows at most once while the flag stays set.
            warnAboutImagePrefillOnce(context, selectedModel, shownImagePrefillWarning)
            // The image is marked in flight with progress 0.0 before the command is sent; the id
            // checks in the effect and above then block duplicate sends.
            imagePrefillingId.value = image.id
            prefetchedImageId.value = null
            imagePrefillProgress.value = 0.0
            Worker.send(Worker.Command.PrefillImage(image.id, image.image))
        }
    }

    /**
     * Resets all three prefill holders locally and also tells Worker to drop any prefill.
     */
    internal fun clearImagePrefillState(
        imagePrefillingId: MutableState<Long?>,
        prefetchedImageId: MutableState<Long?>,
        imagePrefillProgress: MutableState<Double?>,
    ) {
        imagePrefillingId.value = null
        prefetchedImageId.value = null
        imagePrefillProgress.value = null
        Worker.send(Worker.Command.ClearImagePrefill)
    }

    internal fun loadSelectedImage(
        requestedImageId: MutableState<Long>,
        context: Context,
        activity: MainActivity,
        selectedImage: MutableState<SelectedImage?>,
        imagePrefillingId: MutableState<Long?>,
        prefetchedImageId: MutableState<Long?>,
        imagePrefillProgress: MutableState<Double?>,
        uri: Uri,
    ) {
        // Each pick takes the next id; for example, a counter at 3 gives this request id 4, and if
        // another pick raises the counter to 5 before decoding ends, the result for 4 is dropped
        // by the check below.
        val imageId = requestedImageId.value + 1
        requestedImageId.value = imageId
        thread {
            // Decoding runs on a plain background thread and is given the application context
            // rather than the composition's context.
            val image = selectedImageFromUri(context.applicationContext, uri, imageId)
            // State writes are posted back to the UI thread.
            activity.runOnUiThread {
                // Ignore results of requests that have since been superseded
                if (requestedImageId.value == imageId) {
                    selectedImage.value = image
                    // Clearing the prefill ids lets the effect keyed on the image id start a fresh
                    // prefill for the new image.
                    imagePrefillingId.value = null
                    prefetchedImageId.value = null
                    imagePrefillProgress.value = null
                }
            }
        }
    }
