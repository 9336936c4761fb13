package ai.graphcore.llamamobiledemo

import org.junit.Assert.assertEquals
import org.junit.Test

class ReconcileTest {
    private val installed = mapOf(Model.Gemma3_4B to ModelDownloadState.Installed)

    private fun reconcile(states: Map<Model, ModelDownloadState>, selected: Model, loaded: Model?, loading: Model?) =
        reconcileRunningDownloadStates(states, selected, loaded, loading).let {
            listOf(it.loadedModel, it.loadingModel, it.modelToLoad)
        }

    @Test
    fun reconcileRunningDownloadStates() {
        // Dummy needs no download: it stays loaded and is never loaded again.
        assertEquals(listOf(Model.Dummy, null, null), reconcile(emptyMap(), Model.Dummy, Model.Dummy, null))
        // A loaded or loading model that is no longer installed is dropped; a missing selection isn't loaded.
        assertEquals(listOf(null, null, null), reconcile(emptyMap(), Model.Gemma3_4B, Model.Gemma3_4B, Model.Llama3_2_1B))
        // An installed selection that is neither loaded nor loading is named to load.
        assertEquals(listOf(Model.Dummy, null, Model.Gemma3_4B), reconcile(installed, Model.Gemma3_4B, Model.Dummy, null))
        // One that is loading already, or loaded, is not.
        assertEquals(listOf(null, Model.Gemma3_4B, null), reconcile(installed, Model.Gemma3_4B, null, Model.Gemma3_4B))
        assertEquals(listOf(Model.Gemma3_4B, null, null), reconcile(installed, Model.Gemma3_4B, Model.Gemma3_4B, null))
        // A download still running doesn't count as installed.
        val downloading = mapOf(Model.Gemma3_4B to ModelDownloadState.Downloading(0.5))
        assertEquals(listOf(null, null, null), reconcile(downloading, Model.Gemma3_4B, Model.Gemma3_4B, null))
    }
}
