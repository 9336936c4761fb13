/*
 * Draws the app's screens with Compose. The stateful MainScreen passes all of its states to
 * OnCreateContent and runs the result at once in the current composition. AboutScreen and the
 * plain MainScreen are ordinary functions that receive the caller's composer and emit their UI
 * through show. The plain MainScreen only displays the values it is given and reports every tap
 * through its on-callbacks; the only state it keeps is the prompt text and the menu's open flag.
 * CustomTheme picks the colour scheme, and the rest covers the unsupported-device screen and the
 * labels in the model menu.
 */
package ai.graphcore.llamamobiledemo

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Shows [content] from a plain function that is handed the caller's composer. */
@Suppress("UNCHECKED_CAST")
private fun show(composer: Composer, changed: Int, content: @Composable () -> Unit) =
    (content as (Composer, Int) -> Unit)(composer, changed and 1)

/** The main screen's content, as MainActivityContent shows it: About or the main screen. */
@Composable
internal fun MainScreen(
    showAbout: MutableState<Boolean>,
    requestedImageId: MutableState<Long>,
    activity: MainActivity,
    selectedImage: MutableState<SelectedImage?>,
    imagePrefillingId: MutableState<Long?>,
    prefetchedImageId: MutableState<Long?>,
    imagePrefillProgress: MutableState<Double?>,
    cameraActive: MutableState<Boolean>,
    output: MutableState<String>,
    outputIsError: MutableState<Boolean>,
    promptForOutput: MutableState<String?>,
    prefillTime: MutableState<Double?>,
    generationRate: MutableState<Double?>,
    loadedModel: MutableState<Model?>,
    selectedModel: MutableState<Model>,
    loadingModel: MutableState<Model?>,
    downloadStates: MutableState<Map<Model, ModelDownloadState>>,
    loadingProgress: MutableState<Double?>,
    prefillProgress: MutableState<Double?>,
    generating: MutableState<Boolean>,
    modelStore: ModelStore,
    pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<String, Boolean>,
    shownImagePrefillWarning: MutableState<Boolean>,
) = OnCreateContent(
    showAbout, requestedImageId, activity, selectedImage, imagePrefillingId, prefetchedImageId, imagePrefillProgress,
    cameraActive, output, outputIsError, promptForOutput, prefillTime, generationRate, loadedModel, selectedModel,
    loadingModel, downloadStates, loadingProgress, prefillProgress, generating, modelStore, pickImage, context,
    cameraLauncher, shownImagePrefillWarning,
).invoke(currentComposer, 0)

/**
 * Stacks the app name from resources, a fixed description and a Close button that calls onClose,
 * inside the safe drawing area with 24 dp of padding.
 */
@Suppress("UNUSED_PARAMETER")
fun AboutScreen(onClose: () -> Unit, modifier: Modifier, composer: Composer, changed: Int, default: Int) =
    show(composer, changed) {
        Column(modifier.safeDrawingPadding().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
            Text(
                "Runs a language model on this phone. Pick a model and download it, add a picture from " +
                    "the gallery or the camera for a model that takes pictures, type a prompt and read the answer.",
            )
            Button(onClick = onClose) { Text("Close") }
        }
    }

/**
 * Every flag and number comes from the caller, and every button calls one of the on-callbacks, so
 * the caller decides what a tap changes. The column scrolls, so a long answer stays reachable.
 */
@Suppress("UNUSED_PARAMETER")
fun MainScreen(
    loaded: Boolean,
    selectedModel: Model,
    downloadState: ModelDownloadState,
    selectedImage: SelectedImage?,
    cameraActive: Boolean,
    output: String,
    outputIsError: Boolean,
    promptForOutput: String?,
    loadingProgress: Double?,
    imagePrefillProgress: Double?,
    prefillProgress: Double?,
    prefillTime: Double?,
    generationRate: Double?,
    generating: Boolean,
    modifier: Modifier,
    onModelSelected: (Model) -> Unit,
    onPickImage: () -> Unit,
    onOpenCamera: () -> Unit,
    onCameraImage: (Bitmap) -> Unit,
    onCancelCamera: () -> Unit,
    onClear: () -> Unit,
    onDownload: () -> Unit,
    onDelete: () -> Unit,
    onAbout: () -> Unit,
    onStop: () -> Unit,
    onSend: (String) -> Unit,
    composer: Composer,
    changed: Int,
    changed1: Int,
    changed2: Int,
    default: Int,
) = show(composer, changed) {
    // Shared with ModelSelectorMenuContent; the button below opens the menu and a dismiss closes
    // it.
    val expanded = remember(ModelSelectorExpandedInitializer)
    // Kept across recompositions, so typed text survives state changes; Send passes the current
    // text to onSend without emptying the field.
    var prompt by remember { mutableStateOf("") }
    // TakePicturePreview returns a small bitmap, or null when the user backs out; the null case
    // goes to onCancelCamera.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) onCameraImage(bitmap) else onCancelCamera()
    }
    // Because the key is Unit, the camera launches once when cameraActive turns true and not again
    // on recomposition. When the flag turns false the effect leaves the composition, so the next
    // true launches the camera afresh.
    if (cameraActive) LaunchedEffect(Unit) { takePicture.launch(null) }
    Column(
        modifier.safeDrawingPadding().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // The button reads "Model:" followed by the model's name, and the tests click this
                // text to open the menu.
                OutlinedButton(onClick = { expanded.value = true }) { Text("Model: ${selectedModel.displayName}") }
                DropdownMenu(expanded.value, onDismissRequest = { expanded.value = false }) {
                    ModelSelectorMenuContent(expanded, onModelSelected)
                }
            }
            TextButton(onClick = onAbout) { Text("About") }
        }
        // Dummy needs no download, so it gets no download row.
        if (selectedModel != Model.Dummy) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Example: progress 0.437 reads "Downloading 43%", because toInt drops the
                // fraction.
                Text(
                    when (downloadState) {
                        ModelDownloadState.Missing -> "Not downloaded"
                        ModelDownloadState.Installed -> "Downloaded"
                        is ModelDownloadState.Downloading -> "Downloading ${(downloadState.progress * 100).toInt()}%"
                    },
                )
                // Any state other than Missing offers Delete, a running download included; the
                // button's text is the action's name.
                val action = if (downloadState == ModelDownloadState.Missing) ModelAction.Download else ModelAction.Delete
                val icon = if (action == ModelAction.Download) R.drawable.ic_download_24 else R.drawable.ic_delete_24
                Button(onClick = if (action == ModelAction.Download) onDownload else onDelete) {
                    Image(painterResource(icon), contentDescription = null)
                    Text(action.name)
                }
            }
        }
        // One bar for the download and one for loading; each appears only while its value is set.
        if (downloadState is ModelDownloadState.Downloading) {
            LinearProgressIndicator({ downloadState.progress.toFloat() }, Modifier.fillMaxWidth())
        }
        loadingProgress?.let { LinearProgressIndicator({ it.toFloat() }, Modifier.fillMaxWidth()) }
        // Picture controls appear only for models that take pictures, so a picture chosen earlier
        // stays hidden after switching to a text-only model.
        if (selectedModel.supportsImage) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onPickImage) {
                    Image(painterResource(R.drawable.ic_photo_library_24), contentDescription = null)
                    Text("Gallery")
                }
                Button(onClick = onOpenCamera) {
                    Image(painterResource(R.drawable.ic_photo_camera_24), contentDescription = null)
                    Text("Camera")
                }
                if (cameraActive) TextButton(onClick = onCancelCamera) { Text("Cancel") }
            }
            // The picture's name is also its content description, which the tests use to look up
            // the node.
            selectedImage?.let { Image(it.image.asImageBitmap(), contentDescription = it.name, Modifier.size(160.dp)) }
            // Shown while imagePrefillProgress is set, with a label the tests wait for.
            imagePrefillProgress?.let {
                Text("Reading the picture")
                LinearProgressIndicator({ it.toFloat() }, Modifier.fillMaxWidth())
            }
        }
        OutlinedTextField(prompt, { prompt = it }, Modifier.fillMaxWidth(), label = { Text("Prompt") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Send needs a loaded model and no answer in progress.
            Button(onClick = { onSend(prompt) }, enabled = loaded && !generating) { Text("Send") }
            // Stop shows only during generation, and the tests take its disappearance as the end
            // of an answer.
            if (generating) Button(onClick = onStop) { Text("Stop") }
            TextButton(onClick = onClear) { Text("Clear") }
        }
        prefillProgress?.let { LinearProgressIndicator({ it.toFloat() }, Modifier.fillMaxWidth()) }
        // The prompt that the shown answer belongs to, with "> " in front; null or empty hides it.
        if (!promptForOutput.isNullOrEmpty()) Text("> $promptForOutput", style = MaterialTheme.typography.titleSmall)
        if (output.isNotEmpty()) {
            // Unspecified leaves the text colour to the theme; errors use the scheme's error
            // colour.
            Text(output, color = if (outputIsError) MaterialTheme.colorScheme.error else Color.Unspecified)
        }
        // Example: 1.234 reads "Prefill: 1.23 s", and a rate of 12.345 below reads "12.3
        // tokens/s".
        prefillTime?.let { Text("Prefill: %.2f s".format(it)) }
        generationRate?.let { Text("%.1f tokens/s".format(it)) }
    }
}

/**
 * A column with a title, the given message and a Close button that calls onClose.
 */
@Composable
fun UnsupportedDeviceScreen(message: String, modifier: Modifier, onClose: () -> Unit) {
    Column(modifier.safeDrawingPadding().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("This device is not supported", style = MaterialTheme.typography.headlineSmall)
        Text(message)
        Button(onClick = onClose) { Text("Close") }
    }
}

/** The unsupported-device screen, closing the activity. */
@Composable
fun UnsupportedScreen(unsupportedReason: String, activity: MainActivity) =
    UnsupportedDeviceScreen(unsupportedReason, Modifier.fillMaxSize()) { activity.finish() }

/**
 * Dynamic colour schemes exist from Android 12 (S) on. Below that, or with dynamicColor off, fixed
 * schemes with a black or white background and surface follow the system's dark setting.
 */
@Composable
fun CustomTheme(dynamicColor: Boolean, content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(LocalContext.current) else dynamicLightColorScheme(LocalContext.current)
        dark -> darkColorScheme(background = colorResource(R.color.black), surface = colorResource(R.color.black))
        else -> lightColorScheme(background = colorResource(R.color.white), surface = colorResource(R.color.white))
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}

/**
 * Labels a menu entry with what the model accepts, for example "Llama 3.2 1B (text)". The test's
 * choose helper finds entries by the name followed by the opening bracket.
 */
@Composable
fun ModelItemText(model: Model) =
    Text(if (model.supportsImage) "${model.displayName} (text and pictures)" else "${model.displayName} (text)")
