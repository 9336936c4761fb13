/*
 * Emits one dropdown item per Model entry; a click passes that model to the caller, then sets the
 * shared expanded state to false.
 */
package ai.graphcore.llamamobiledemo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun ColumnScope.ModelSelectorMenuContent(
    expanded: MutableState<Boolean>,
    onModelSelected: (Model) -> Unit
) {
    for (model in Model.entries) {
        DropdownMenuItem(
            text = { ModelItemText(model) },
            onClick = remember(expanded, onModelSelected, model) {
                {
                    onModelSelected(model)
                    expanded.value = false
                }
            }
        )
    }
}
