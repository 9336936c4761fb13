/*
 * Lists the two actions that can be applied to a model.
 */
package ai.graphcore.llamamobiledemo

enum class ModelAction {
    Download, Delete
}
