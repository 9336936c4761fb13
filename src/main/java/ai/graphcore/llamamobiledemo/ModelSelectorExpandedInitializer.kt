/*
 * Supplies a new Compose boolean state starting at false, usable anywhere a state-producing
 * function is expected.
 */
package ai.graphcore.llamamobiledemo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object ModelSelectorExpandedInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
