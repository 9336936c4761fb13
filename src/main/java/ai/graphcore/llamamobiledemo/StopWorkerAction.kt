/*
 * Sends the Worker a Stop command. It holds no state, so a single object serves every caller.
 */
package ai.graphcore.llamamobiledemo

@Suppress("LocalVariableName")
internal object StopWorkerAction : () -> Unit {
    override fun invoke() = Worker.send(Worker.Command.Stop)
}
