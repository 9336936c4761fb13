/*
 * Downloads model files, one thread per model, and reports each model's state from the files on
 * disk and a map of running downloads. Each running download is one Download object in that map,
 * and its thread keeps going only while the map still holds that same object.
 * refreshModelDownloadStates takes a snapshot of these states, and reconcileRunningDownloadStates
 * turns a snapshot into the model to keep loaded or to load next.
 */
package ai.graphcore.llamamobiledemo

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/** The system property that names the host the models are downloaded from. */
const val DOWNLOAD_HOST_PROPERTY = "llamamobiledemo.downloadHost"

/**
 * Keeps the downloaded model files under the app's files dir. A download writes a partial file
 * and renames it once it is complete.
 */
class ModelStore(context: Context) {
    private class Download {
        /**
         * Written by the download thread and read by stateOf on other threads; it stays 0 when the
         * server sends no length.
         */
        @Volatile var progress = 0.0
    }

    private val dir = File(context.filesDir, "models")
    private val downloads = ConcurrentHashMap<Model, Download>()

    private fun fileOf(model: Model) = File(dir, model.fileName!!)

    private fun partOf(model: Model) = File(dir, model.fileName + ".part")

    fun stateOf(model: Model): ModelDownloadState {
        val download = downloads[model]
        return when {
            // A finished file wins over a map entry: the rename happens before the thread drops
            // its entry, so a complete download already reads Installed. Dummy never reaches
            // fileOf, whose fileName would be null.
            model == Model.Dummy || fileOf(model).exists() -> ModelDownloadState.Installed
            download != null -> ModelDownloadState.Downloading(download.progress)
            else -> ModelDownloadState.Missing
        }
    }

    /** The installed file of the model; none for Dummy, which needs no file. */
    fun pathFor(model: Model): String? = if (model == Model.Dummy) null else fileOf(model).path

    fun startDownload(model: Model) {
        // Starts only from Missing, so a second tap during a download or after install does
        // nothing.
        if (stateOf(model) != ModelDownloadState.Missing) return
        val download = Download()
        downloads[model] = download
        thread(name = "Download ${model.name}") {
            // Read at each download, so a test can point it at a local server.
            val host = System.getProperty(DOWNLOAD_HOST_PROPERTY, "https://huggingface.co")
            try {
                dir.mkdirs()
                val connection = URL("$host/${model.downloadPath}").openConnection() as HttpURLConnection
                val length = connection.contentLengthLong
                connection.inputStream.use { input ->
                    partOf(model).outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var total = 0L
                        // A delete drops the download from the map, which ends the loop.
                        while (downloads[model] === download) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            total += count
                            // Example: 256 KiB read in full 64 KiB chunks gives 0.25, 0.5, 0.75
                            // and then 1.0.
                            if (length > 0) download.progress = total.toDouble() / length
                        }
                    }
                }
                // Only a download that was not deleted gets its final name, so a partial file
                // never reads as Installed.
                if (downloads[model] === download) partOf(model).renameTo(fileOf(model))
            } catch (e: IOException) {
                // A failed download leaves the model Missing.
            } finally {
                // After a delete the partial file may already be a newer download's.
                if (downloads[model] === download) partOf(model).delete()
                // Removes the entry only while it is still this download's, so a newer download
                // started after a delete keeps its own entry.
                downloads.remove(model, download)
            }
        }
    }

    /** Removes the model's files and ends its running download. */
    fun delete(model: Model) {
        // Dropping the entry first makes a running thread leave its loop at the next chunk and
        // skip the rename.
        downloads.remove(model)
        fileOf(model).delete()
        partOf(model).delete()
    }
}

fun refreshModelDownloadStates(modelStore: ModelStore): Map<Model, ModelDownloadState> =
    Model.entries.associateWith(modelStore::stateOf)

internal class ReconciledDownloadStates(
    val downloadStates: Map<Model, ModelDownloadState>,
    val loadedModel: Model?,
    val loadingModel: Model?,
    val modelToLoad: Model?,
)

/**
 * Drops a loaded or loading model that is no longer installed, and names the selected model to
 * load when it is installed but neither loaded nor loading.
 */
internal fun reconcileRunningDownloadStates(
    downloadStates: Map<Model, ModelDownloadState>,
    selectedModel: Model,
    loadedModel: Model?,
    loadingModel: Model?,
): ReconciledDownloadStates {
    fun installed(model: Model?) =
        model != null && model.modelIsLoadable(downloadStates[model] ?: ModelDownloadState.Missing)
    val loaded = loadedModel.takeIf(::installed)
    val loading = loadingModel.takeIf(::installed)
    // Example: Llama was loaded and has since been deleted, so its state is Missing and loaded
    // becomes null; with Gemma selected and Installed, Gemma is named to load.
    val modelToLoad = selectedModel.takeIf { installed(it) && it != loaded && it != loading }
    return ReconciledDownloadStates(downloadStates, loaded, loading, modelToLoad)
}
