/*
 * Lists the models the app can run, with their menu labels, download paths and whether they accept
 * pictures, together with the three download states that ModelStore reports for each model.
 */
package ai.graphcore.llamamobiledemo

/**
 * The models the app can run. Dummy is built into the inference engine and needs no file; the
 * others are downloaded from [downloadPath] under the download host.
 */
enum class Model(val displayName: String, val downloadPath: String?, val supportsImage: Boolean) {
    Dummy("Dummy", null, true),
    Llama3_2_1B("Llama 3.2 1B", "bartowski/Llama-3.2-1B-Instruct-GGUF/resolve/main/Llama-3.2-1B-Instruct-Q4_K_M.gguf", false),
    Gemma3_4B("Gemma 3 4B", "ggml-org/gemma-3-4b-it-GGUF/resolve/main/gemma-3-4b-it-Q4_K_M.gguf", true);

    /**
     * The last path segment, which is the name the file is stored under; null for Dummy, which has
     * no path.
     */
    val fileName: String? get() = downloadPath?.substringAfterLast('/')

    /** Dummy can always be loaded; the others once their download is installed. */
    fun modelIsLoadable(state: ModelDownloadState) = this == Dummy || state == ModelDownloadState.Installed
}

sealed interface ModelDownloadState {
    data object Missing : ModelDownloadState
    data object Installed : ModelDownloadState
    data class Downloading(val progress: Double) : ModelDownloadState
}
