/*
 * Commands wait in an unbounded queue for a single daemon thread. Stop alone bypasses the queue by
 * setting a flag that generate's token loop checks before each token. Only that thread touches
 * engine and prefilledImageId. prefilledImageId names the picture the engine holds, so a Generate
 * with that same picture skips a second prefill.
 */
package ai.graphcore.llamamobiledemo

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import inference.InferenceEngine
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

enum class ProgressPhase { Loading, ImagePrefill, Prefill }

/**
 * Runs the inference engine on one background thread, which takes the commands in order. Stop
 * acts at once on a running answer. Events reach the listener on the main thread.
 */
object Worker {
    sealed interface Command {
        class Load(val model: Model, val path: String?) : Command
        class PrefillImage(val imageId: Long, val image: Bitmap) : Command
        data object ClearImagePrefill : Command
        class Generate(val prompt: String, val imageId: Long?, val image: Bitmap?) : Command
        data object Stop : Command
    }

    sealed interface Event {
        data class Loaded(val model: Model) : Event
        data class ImagePrefillStarted(val imageId: Long) : Event
        data class ImagePrefillFinished(val imageId: Long) : Event
        data object GenerationStarted : Event
        data object GenerationFinished : Event
        data class Progress(val phase: ProgressPhase, val progress: Double, val imageId: Long? = null) : Event
        data class Response(val text: String, val prompt: String, val prefillTime: Double, val generationRate: Double) : Event
        data class Error(val message: String) : Event
    }

    private val commands = LinkedBlockingQueue<Command>()
    @Volatile private var listener: ((Event) -> Unit)? = null
    @Volatile private var stopRequested = false
    // Dummy is loaded from the start.
    private var engine = InferenceEngine.load(null) {}
    private var prefilledImageId: Long? = null

    init {
        thread(isDaemon = true, name = "Worker") {
            // take blocks while the queue is empty; run catches every Exception, so a failing
            // command never ends the thread.
            while (true) run(commands.take())
        }
    }

    fun setListener(listener: (Event) -> Unit) {
        this.listener = listener
    }

    fun send(command: Command) {
        // A queued Stop would wait behind the very generation it is meant to end.
        if (command == Command.Stop) stopRequested = true else commands.put(command)
    }

    private fun emit(event: Event) {
        // Every event goes through the one main looper queue, so events arrive in emit order; with
        // no listener set they are dropped.
        Handler(Looper.getMainLooper()).post { listener?.invoke(event) }
    }

    private fun run(command: Command) {
        try {
            when (command) {
                is Command.Load -> {
                    // If load throws, engine keeps the previous model and only Error follows, with
                    // no Loaded event.
                    engine = InferenceEngine.load(command.path) { emit(Event.Progress(ProgressPhase.Loading, it)) }
                    // A fresh engine holds no picture.
                    prefilledImageId = null
                    emit(Event.Loaded(command.model))
                }
                is Command.PrefillImage -> prefillImage(command.imageId, command.image)
                Command.ClearImagePrefill -> {
                    engine.clearImage()
                    prefilledImageId = null
                }
                is Command.Generate -> generate(command)
                Command.Stop -> Unit
            }
        } catch (e: Exception) {
            emit(Event.Error(e.message ?: e.toString()))
        }
    }

    private fun prefillImage(imageId: Long, image: Bitmap) {
        emit(Event.ImagePrefillStarted(imageId))
        val pixels = IntArray(image.width * image.height)
        // Fills the array with row-major ARGB ints, using a stride equal to the width; an 8x8
        // picture gives 64 ints.
        image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
        engine.prefillImage(pixels, image.width, image.height) {
            emit(Event.Progress(ProgressPhase.ImagePrefill, it, imageId))
        }
        // Set only after the prefill succeeds; a failure jumps to run's catch before Finished is
        // emitted.
        prefilledImageId = imageId
        emit(Event.ImagePrefillFinished(imageId))
    }

    private fun generate(command: Command.Generate) {
        // Cleared here so that a Stop meant for an earlier answer does not cut this one.
        stopRequested = false
        // A picture that isn't prefilled yet is prefilled first.
        if (command.imageId != null && command.image != null && command.imageId != prefilledImageId) {
            prefillImage(command.imageId, command.image)
        }
        emit(Event.GenerationStarted)
        val start = System.nanoTime()
        engine.prefill(command.prompt, command.imageId != null) { emit(Event.Progress(ProgressPhase.Prefill, it)) }
        val decodeStart = System.nanoTime()
        val text = StringBuilder()
        var tokens = 0
        var prefillTime = 0.0
        while (!stopRequested) {
            text.append(engine.nextToken() ?: break)
            val now = System.nanoTime()
            // Example: if the first token arrives 0.8 s after start, prefillTime is 0.8, which
            // covers the prompt prefill and that first token. With 3 tokens 0.5 s after
            // decodeStart, the rate is 6 tokens/s.
            if (tokens++ == 0) prefillTime = (now - start) / 1e9
            // Each Response carries the whole answer so far, not just the new token.
            emit(Event.Response(text.toString(), command.prompt, prefillTime, tokens / ((now - decodeStart) / 1e9)))
        }
        // Sent after a stop or when nextToken returns null; an exception skips it and emits Error
        // instead.
        emit(Event.GenerationFinished)
    }
}
