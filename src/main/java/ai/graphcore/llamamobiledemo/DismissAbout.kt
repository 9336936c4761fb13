/*
 * Closes the about view by setting its shared visibility flag to false.
 */
package ai.graphcore.llamamobiledemo

import androidx.compose.runtime.MutableState

@Suppress("LocalVariableName")
internal class DismissAbout(private val showAbout: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = writeShowAbout(showAbout, false)
}
