/*
 * Hosts the app's single screen and owns all of its UI state as MutableState objects created once
 * in onCreate. A Worker listener turns worker events into updates of those states. If the device
 * lacks the required CPU features, only an unsupported-device screen is composed. Otherwise a
 * polling loop refreshes download states every 500 ms and loads the selected model when its
 * download completes, while MainActivityContent is built from the states and then invoked. The
 * top-level accessors below let other classes read or write single states without holding the
 * activity.
 */
package ai.graphcore.llamamobiledemo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    // These states are created outside composition and are not remembered, so each onCreate starts
    // from these initial values. loadedModel starts equal to selectedModel (Model.Dummy), so the
    // poll loop never tries to load Model.Dummy.
    val selectedModel = mutableStateOf(Model.Dummy)
    val selectedImage = mutableStateOf<SelectedImage?>(null)
    val loadedModel = mutableStateOf<Model?>(Model.Dummy)
    val output = mutableStateOf("")
    val outputIsError = mutableStateOf(false)
    val outputPrompt = mutableStateOf<String?>("")
    val loadingProgress = mutableStateOf<Double?>(null)
    val imagePrefillProgress = mutableStateOf<Double?>(null)
    val prefillProgress = mutableStateOf<Double?>(null)
    val prefillSeconds = mutableStateOf<Double?>(null)
    val generationRate = mutableStateOf<Double?>(null)
    val requestedImageId = mutableStateOf(0L)
    val cameraActive = mutableStateOf(false)
    val showAbout = mutableStateOf(false)
    val shownImagePrefillWarning = mutableStateOf(false)
    val loadingModel = mutableStateOf<Model?>(null)
    val generating = mutableStateOf(false)
    val imagePrefillingId = mutableStateOf<Long?>(null)
    val prefetchedImageId = mutableStateOf<Long?>(null)
    // The listener is registered before setContent, so worker events already update state before
    // the first composition.
    Worker.setListener { event ->
      when (event) {
        is Worker.Event.Loaded -> {
          // Loaded clears every per-run value, including prefetchedImageId, so no image prefill is
          // treated as done for the newly loaded model.
          loadedModel.value = event.model
          loadingModel.value = null
          output.value = ""
          outputIsError.value = false
          outputPrompt.value = ""
          loadingProgress.value = null
          imagePrefillProgress.value = null
          prefillProgress.value = null
          prefillSeconds.value = null
          generationRate.value = null
          generating.value = false
          imagePrefillingId.value = null
          prefetchedImageId.value = null
        }
        is Worker.Event.ImagePrefillStarted -> {
          // Image events are filtered by id. If image 5 finishes prefilling after the user picked
          // image 7, then 5 != 7 and nothing changes. With no selected image, the id is null and
          // never matches.
          if (selectedImage.value?.id == event.imageId) {
            imagePrefillingId.value = event.imageId
            prefetchedImageId.value = null
            imagePrefillProgress.value = 0.0
          }
        }
        is Worker.Event.ImagePrefillFinished -> {
          if (selectedImage.value?.id == event.imageId) {
            imagePrefillingId.value = null
            prefetchedImageId.value = event.imageId
            imagePrefillProgress.value = null
          }
        }
        // The previous output stays visible until a Response replaces it.
        Worker.Event.GenerationStarted -> {
          generating.value = true
          outputIsError.value = false
        }
        Worker.Event.GenerationFinished -> generating.value = false
        is Worker.Event.Progress -> {
          when (event.phase) {
            // Loading and Prefill progress are not tied to an image id and are always applied.
            ProgressPhase.Loading -> loadingProgress.value = event.progress
            ProgressPhase.ImagePrefill ->
              if (selectedImage.value?.id == event.imageId) {
                imagePrefillProgress.value = event.progress
              }
            ProgressPhase.Prefill -> prefillProgress.value = event.progress
          }
        }
        is Worker.Event.Response -> {
          output.value = event.text
          outputIsError.value = false
          outputPrompt.value = event.prompt
          // Prefill progress is cleared here, but generating stays true until GenerationFinished
          // arrives.
          prefillProgress.value = null
          prefillSeconds.value = event.prefillTime
          generationRate.value = event.generationRate
        }
        is Worker.Event.Error -> {
          // Error clears the same values as Loaded but leaves loadedModel unchanged, and it shows
          // the message flagged as an error.
          loadingModel.value = null
          output.value = event.message
          outputIsError.value = true
          outputPrompt.value = ""
          loadingProgress.value = null
          imagePrefillProgress.value = null
          prefillProgress.value = null
          prefillSeconds.value = null
          generationRate.value = null
          generating.value = false
          imagePrefillingId.value = null
          prefetchedImageId.value = null
        }
      }
    }
    // The check runs once per onCreate, and the reason text is fetched only when the device is
    // unsupported.
    val deviceSupported = DeviceCapabilities.supportsRequiredCpuFeatures()
    val unsupportedDeviceMessage =
      if (deviceSupported) "" else DeviceCapabilities.unsupportedReason()
    setContent {
      if (!deviceSupported) {
        MaterialTheme {
          UnsupportedDeviceScreen(
            message = unsupportedDeviceMessage,
            modifier = Modifier.fillMaxSize(),
            onClose = { finish() },
          )
        }
        // Returning here skips the ModelStore, the poll loop and the main content, so nothing is
        // downloaded or loaded on an unsupported device.
        return@setContent
      }
      // remember keeps one ModelStore across recompositions, so the poll loop and the content
      // share it.
      val modelStore = remember { ModelStore(applicationContext) }
      val modelDownloadStates = remember { mutableStateOf(mapOf<Model, ModelDownloadState>()) }
      // Poll download states and load the selected model as soon as its download completes.
      LaunchedEffect(Unit) {
        // The first snapshot is the initial empty map, so a model already installed at start-up
        // never looks like a Downloading to Installed change.
        var previousDownloads = modelDownloadStates.value
        while (true) {
          val currentDownloads = refreshDownloads(modelStore, modelDownloadStates)
          // The previous snapshot lets the loop react only to a Downloading to Installed change. A
          // model that was already installed is not loaded here; ModelSelectedAction loads it when
          // it is chosen.
          val previousDownload = previousDownloads[selectedModel.value]
          // A model with no entry counts as Missing, which never matches Installed.
          val currentDownload = currentDownloads[selectedModel.value] ?: ModelDownloadState.Missing
          // Example: the previous state is Downloading, the current state is Installed,
          // loadedModel is Dummy and loadingModel is null, so the load starts. On the next pass
          // the previous state is Installed, so it is not repeated. The loadingModel check
          // prevents a second load while one is in flight.
          if (
            previousDownload is ModelDownloadState.Downloading &&
              currentDownload == ModelDownloadState.Installed &&
              loadedModel.value != selectedModel.value &&
              loadingModel.value != selectedModel.value
          ) {
            loadModel(modelStore, loadingModel, selectedModel.value)
          }
          // The loop runs until the effect leaves composition. Cancellation happens at this delay.
          delay(500)
          previousDownloads = currentDownloads
        }
      }
      // MainActivityContent is constructed with the shared states and the result is invoked at
      // once to emit the UI.
      MainActivityContent(
        deviceSupported = deviceSupported,
        requestedImageId = requestedImageId,
        selectedImage = selectedImage,
        imagePrefillingId = imagePrefillingId,
        prefetchedImageId = prefetchedImageId,
        imagePrefillProgress = imagePrefillProgress,
        cameraActive = cameraActive,
        unsupportedReason = unsupportedDeviceMessage,
        activity = this,
        selectedModel = selectedModel,
        loadedModel = loadedModel,
        loadingModel = loadingModel,
        shownImagePrefillWarning = shownImagePrefillWarning,
        showAbout = showAbout,
        output = output,
        outputIsError = outputIsError,
        promptForOutput = outputPrompt,
        prefillTime = prefillSeconds,
        generationRate = generationRate,
        loadingProgress = loadingProgress,
        prefillProgress = prefillProgress,
        generating = generating,
        modelStore = modelStore,
        downloadStates = modelDownloadStates,
      )()
    }
  }
}

// Accessors of the activity's states, for the action classes.
internal fun readRequestedImageId(requestedImageId: MutableState<Long>) = requestedImageId.value
internal fun writeRequestedImageId(requestedImageId: MutableState<Long>, value: Long) { requestedImageId.value = value }
internal fun readSelectedImage(selectedImage: MutableState<SelectedImage?>) = selectedImage.value
internal fun writeSelectedImage(selectedImage: MutableState<SelectedImage?>, value: SelectedImage?) { selectedImage.value = value }
internal fun readSelectedModel(selectedModel: MutableState<Model>) = selectedModel.value
internal fun writeSelectedModel(selectedModel: MutableState<Model>, value: Model) { selectedModel.value = value }
internal fun readPrefetchedImageId(prefetchedImageId: MutableState<Long?>) = prefetchedImageId.value
internal fun writePrefetchedImageId(prefetchedImageId: MutableState<Long?>, value: Long?) { prefetchedImageId.value = value }
/**
 * Both imagePrefillingId and imagePrefillProgress are also written by the Worker listener. A value
 * written here can be replaced by the next ImagePrefillStarted, Progress or ImagePrefillFinished
 * event for the selected image.
 */
internal fun writeImagePrefillingId(imagePrefillingId: MutableState<Long?>, value: Long?) { imagePrefillingId.value = value }
internal fun writeImagePrefillProgress(imagePrefillProgress: MutableState<Double?>, value: Double?) { imagePrefillProgress.value = value }
internal fun writeCameraActive(cameraActive: MutableState<Boolean>, value: Boolean) { cameraActive.value = value }
internal fun writeShowAbout(showAbout: MutableState<Boolean>, value: Boolean) { showAbout.value = value }
