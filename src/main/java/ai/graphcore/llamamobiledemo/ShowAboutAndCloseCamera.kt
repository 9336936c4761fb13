/*
 * Switches the camera off and then shows the about view, so this action leaves only the about view
 * active.
 */
package ai.graphcore.llamamobiledemo

import androidx.compose.runtime.MutableState

@Suppress("LocalVariableName")
internal class ShowAboutAndCloseCamera(
    private val cameraActive: MutableState<Boolean>,
    private val showAbout: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        writeCameraActive(cameraActive, false)
        writeShowAbout(showAbout, true)
    }
}
