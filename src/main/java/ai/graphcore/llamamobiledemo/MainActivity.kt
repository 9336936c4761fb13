package ai.graphcore.llamamobiledemo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    // Both selected and loaded start as Model.Dummy. Until another model is chosen, prompts do not
    // call loadModel.
    val selectedModel = mutableStateOf(Model.Dummy)
    val selectedImage = mutableStateOf<SelectedImage?>(null)
    val loadedModel = mutableStateOf(Model.Dummy)
    val output = mutableStateOf("")
    val outputIsError = mutableStateOf(false)
    val outputPrompt = mutableStateOf("")
    val loadingProgress = mutableStateOf<Double?>(null)
    val imagePrefillProgress = mutableStateOf<Double?>(null)
    val prefillProgress = mutableStateOf<Double?>(null)
    val prefillSeconds = mutableStateOf<Double?>(null)
    val generationRate = mutableStateOf<Double?>(null)
    val showChooser = mutableStateOf(false)
    val showImageDialog = mutableStateOf(false)
    val showPromptDialog = mutableStateOf(false)
    val loadingModel = mutableStateOf<Model?>(null)
    val elapsedMillis = mutableStateOf(0L)
    val generating = mutableStateOf(false)
    val imagePrefillingId = mutableStateOf<Long?>(null)
    val prefetchedImageId = mutableStateOf<Long?>(null)
    Worker.setListener { event ->
      when (event) {
        is Worker.Event.Loaded -> {
          // A newly loaded model drops all output, timing and image prefill state. The selected
          // image stays, but it counts as not prefetched until a new prefill finishes.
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
          // Image prefill events carry the image id they belong to. They are applied only while
          // that image is still selected, so a late event for a cleared or replaced image cannot
          // overwrite its successor's state.
          if (selectedImage.value?.id == event.imageId) {
            imagePrefillingId.value = event.imageId
            // A new prefill makes any earlier prefetched id stale until the finish event arrives.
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
        Worker.Event.GenerationStarted -> {
          generating.value = true
          outputIsError.value = false
        }
        Worker.Event.GenerationFinished -> generating.value = false
        is Worker.Event.Progress -> {
          when (event.phase) {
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
          prefillProgress.value = null
          prefillSeconds.value = event.prefillTime
          generationRate.value = event.generationRate
        }
        is Worker.Event.Error -> {
          // Errors reset the same state as a load, except loadedModel, which stays, and the
          // message is kept as the output.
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
    val deviceSupported = DeviceCapabilities.supportsRequiredCpuFeatures()
    // The message is only read on unsupported devices, so it is left empty otherwise.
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
        // On unsupported devices the early return means the ModelStore and the download polling
        // loop are never created.
        return@setContent
      }
      val modelStore = remember { ModelStore(applicationContext) }
      val modelDownloadStates = remember { mutableStateOf(mapOf<Model, ModelDownloadState>()) }
      // Poll download states and load the selected model as soon as its download completes.
      LaunchedEffect(Unit) {
        var previousDownloads = modelDownloadStates.value
        while (true) {
          val currentDownloads = refreshDownloads(modelStore, modelDownloadStates)
          // The previous snapshot lets the loop react only to a Downloading to Installed change. A
          // model that was already installed is not loaded here; onSendPrompt loads it.
          val previousDownload = previousDownloads[selectedModel.value]
          // A model with no entry in the map counts as Missing.
          val currentDownload = currentDownloads[selectedModel.value] ?: ModelDownloadState.Missing
          // These loaded and loading checks stop a second load of the same model while it is
          // active or still in progress.
          if (
            previousDownload is ModelDownloadState.Downloading &&
              currentDownload == ModelDownloadState.Installed &&
              loadedModel.value != selectedModel.value &&
              loadingModel.value != selectedModel.value
          ) {
            loadModel(modelStore, loadingModel, selectedModel.value)
          }
          delay(500)
          // The snapshot is advanced only after the delay, so each pass compares against the
          // states read half a second earlier.
          previousDownloads = currentDownloads
        }
      }
      val onSendPrompt = { prompt: String ->
        outputIsError.value = false
        val currentImage = selectedImage.value
        val isLoaded = loadedModel.value == selectedModel.value
        if (!isLoaded) {
          loadModel(modelStore, loadingModel, selectedModel.value)
        }
        if (currentImage != null && prefetchedImageId.value != currentImage.id) {
          imagePrefillingId.value = currentImage.id
          imagePrefillProgress.value = 0.0
        }
        Worker.submitPrompt(prompt)
      }
      val onToggleChooser = {
        showChooser.value = !showChooser.value
        Unit
      }
      val onImageChange = {
        showChooser.value = false
        showPromptDialog.value = false
        showImageDialog.value = true
      }
      val onModelChange = { model: Model -> selectedModel.value = model }
      val onClearImage = {
        selectedImage.value = null
        imagePrefillingId.value = null
        prefetchedImageId.value = null
        imagePrefillProgress.value = null
      }
      MaterialTheme {
        MainScreen(
          modelStore = modelStore,
          selectedModel = selectedModel.value,
          selectedImage = selectedImage.value,
          loadedModel = loadedModel.value,
          loadingModel = loadingModel.value,
          output = output.value,
          outputIsError = outputIsError.value,
          outputPrompt = outputPrompt.value,
          loadingProgress = loadingProgress.value,
          imagePrefillProgress = imagePrefillProgress.value,
          prefillProgress = prefillProgress.value,
          prefillSeconds = prefillSeconds.value,
          generationRate = generationRate.value,
          showChooser = showChooser.value,
          showImageDialog = showImageDialog.value,
          showPromptDialog = showPromptDialog.value,
          elapsedMillis = elapsedMillis.value,
          imagePrefillingId = imagePrefillingId.value,
          prefetchedImageId = prefetchedImageId.value,
          generating = generating.value,
          onToggleChooser = onToggleChooser,
          onImageChange = onImageChange,
          onClearImage = onClearImage,
          onShowImageDialog = { showImageDialog.value = true },
          onImageDialogDismiss = { showImageDialog.value = false },
          onShowPromptDialog = { showPromptDialog.value = true },
          onPromptDialogDismiss = { showPromptDialog.value = false },
          onImageSelected = { image ->
            showImageDialog.value = false
            selectedImage.value = image
            if (loadedModel.value == selectedModel.value) {
              Worker.submitImagePrefill(image)
            }
          },
          onModelChange = onModelChange,
          onSendPrompt = onSendPrompt,
        )
      }
    }
  }
}
