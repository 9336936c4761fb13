/*
 * Checks Android's list of supported ABIs for either of the two 64-bit ABIs the engine needs, and
 * builds the message that names both the needed ABIs and the ones the device reports.
 */
package ai.graphcore.llamamobiledemo

import android.os.Build

/**
 * The native inference engine is built for 64-bit CPUs only. The answer comes from the ABIs that
 * Android reports, not from the CPU this code happens to run on.
 */
object DeviceCapabilities {
    private val requiredAbis = listOf("arm64-v8a", "x86_64")

    fun supportsRequiredCpuFeatures() = Build.SUPPORTED_ABIS.any { it in requiredAbis }

    fun unsupportedReason() =
        "This app needs a 64-bit CPU (${requiredAbis.joinToString(" or ")}) to run its models, " +
            "but this device reports ${Build.SUPPORTED_ABIS.joinToString()}."
}
