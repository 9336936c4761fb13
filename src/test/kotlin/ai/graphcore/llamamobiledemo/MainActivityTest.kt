/*
 * Drives MainActivity under Robolectric through a Compose test rule, with Dummy answering most
 * prompts; the assertions expect Dummy to repeat the prompt's words in reverse order. Tests
 * install models by writing files where ModelStore looks, or download them from a local
 * FileServer. Gallery, camera and permission results are fed back through the shadow activity. The
 * device rule runs before the compose rule, so the ABI list is already set when the activity
 * starts.
 */
package ai.graphcore.llamamobiledemo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import fileserver.FileServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // A device whose CPU the engine supports; set before the activity starts.
    @get:Rule(order = 0)
    val device = object : ExternalResource() {
        override fun before() = ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Counts matches instead of asserting, so zero matches give false and several give true, and
     * neither fails the test.
     */
    private fun exists(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Fails the test if the condition stays false for 10 seconds.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000, condition)

    /**
     * Turns the enabled assertion into a Boolean for waitFor; a missing Send node also counts as
     * off.
     */
    private fun sendIsOn() = runCatching { rule.onNodeWithText("Send").assertIsEnabled() }.isSuccess

    private fun send(prompt: String) {
        // The text is replaced rather than appended, because the field keeps the last prompt after
        // Send.
        rule.onNodeWithText("Prompt").performTextReplacement(prompt)
        rule.onNodeWithText("Send").performClick()
    }

    private fun choose(model: Model) {
        rule.onNodeWithText("Model: ", substring = true).performClick()
        // Menu entries read "name (text)" or "name (text and pictures)", so the bracket stops the
        // button's "Model: name" from matching.
        rule.onNodeWithText("${model.displayName} (", substring = true).performClick()
    }

    /**
     * By default the file is 1000 zero bytes; ModelStore reports Installed from the file's
     * existence alone.
     */
    private fun install(model: Model, content: ByteArray = ByteArray(1000)) =
        File(rule.activity.filesDir, "models/${model.fileName}").apply { parentFile!!.mkdirs() }.writeBytes(content)

    @Before
    fun startFromDummy() {
        // The Worker outlives each test: give it Dummy again, as a new app would have.
        Worker.send(Worker.Command.Load(Model.Dummy, null))
        rule.waitForIdle()
    }

    @Test
    fun startsWithDummyLoadedAndAnswers() {
        rule.onNodeWithText("Model: Dummy").assertExists()
        send("hello small world")
        // Both timing lines appear once the first Response arrives.
        waitFor { exists("Prefill:", substring = true) && exists("tokens/s", substring = true) }
        waitFor { exists("world small hello") }
        rule.onNodeWithText("> hello small world").assertExists()
    }

    @Test
    fun aboutOpensAndCloses() {
        rule.onNodeWithText("About").performClick()
        rule.onNodeWithText("SquashedLlama").assertExists()
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithText("Model: Dummy").assertExists()
    }

    @Test
    fun clearEmptiesTheAnswer() {
        send("one two")
        waitFor { exists("two one") }
        rule.onNodeWithText("Clear").performClick()
        rule.onNodeWithText("two one").assertDoesNotExist()
        rule.onNodeWithText("> one two").assertDoesNotExist()
    }

    @Test
    fun stopEndsALongAnswer() {
        // The prompt is w1 to w150, so the reversed answer starts "w150 w149"; its ending "w3 w2
        // w1" would appear only if Stop did not cut the answer.
        send((1..150).joinToString(" ") { "w$it" })
        waitFor { exists("w150 w149", substring = true) }
        rule.onNodeWithText("Stop").performClick()
        waitFor { !exists("Stop") }
        rule.onNodeWithText("w150 w149", substring = true).assertExists()
        rule.onNodeWithText("w3 w2 w1", substring = true).assertDoesNotExist()
    }

    @Test
    fun unloadableModelShowsAnErrorAndDummyAnswersAgain() {
        // A zero-byte model file, whose load error is expected to contain "is empty".
        install(Model.Llama3_2_1B, ByteArray(0))
        choose(Model.Llama3_2_1B)
        waitFor { exists("is empty", substring = true) }
        choose(Model.Dummy)
        waitFor { !exists("is empty", substring = true) }
        send("still here")
        waitFor { exists("here still") }
    }

    @Test
    fun downloadShowsProgressThenLoadsTheModel() {
        // Serving 256 KiB in delayed chunks keeps the download running long enough for the
        // Downloading state to be seen.
        FileServer(mapOf(Model.Llama3_2_1B.downloadPath!! to ByteArray(256 * 1024)), chunkDelayMillis = 100).use { server ->
            System.setProperty(DOWNLOAD_HOST_PROPERTY, server.url)
            choose(Model.Llama3_2_1B)
            rule.onNodeWithText("Not downloaded").assertExists()
            rule.onNodeWithText("Download").performClick()
            waitFor { exists("Downloading", substring = true) }
            waitFor { exists("Downloaded") }
            // The selected model must load with no further taps before Send turns on.
            waitFor(::sendIsOn)
            send("downloaded model")
            waitFor { exists("model downloaded") }
        }
    }

    @Test
    fun deleteFallsBackToDummy() {
        install(Model.Llama3_2_1B)
        choose(Model.Llama3_2_1B)
        rule.onNodeWithText("Delete").performClick()
        // Deleting the selected model must put the selection back on Dummy straight after the
        // click.
        rule.onNodeWithText("Model: Dummy").assertExists()
        assertEquals(false, File(rule.activity.filesDir, "models/${Model.Llama3_2_1B.fileName}").exists())
        send("back again")
        waitFor { exists("again back") }
    }

    @Test
    fun choosingAMissingModelLeavesSendOff() {
        install(Model.Llama3_2_1B)
        choose(Model.Llama3_2_1B)
        waitFor(::sendIsOn)
        // Llama is loaded at this point, yet Send must turn off when the selected model is not
        // downloaded.
        choose(Model.Gemma3_4B)
        rule.onNodeWithText("Not downloaded").assertExists()
        rule.onNodeWithText("Send").assertIsNotEnabled()
    }

    @Test
    fun pickedPictureIsPrefilledAndAnswered() {
        install(Model.Gemma3_4B)
        choose(Model.Gemma3_4B)
        waitFor(::sendIsOn)
        // An 8x8 red PNG in the cache dir; its file name becomes the picture's content
        // description.
        val red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val file = File(rule.activity.cacheDir, "red.png").apply { outputStream().use { red.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val activity = shadowOf(rule.activity)
        rule.onNodeWithText("Gallery").performClick()
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor { exists("Reading the picture") }
        waitFor { !exists("Reading the picture") }
        rule.onNodeWithContentDescription("red.png").assertExists()
        // One toast so far; the same check after sending shows that asking about this picture adds
        // no second toast.
        assertEquals(1, ShadowToast.shownToastCount())
        // Closing the picker without a choice changes nothing.
        rule.onNodeWithText("Gallery").performClick()
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        rule.onNodeWithContentDescription("red.png").assertExists()
        send("what colour")
        // Dummy's answer starts with a description of the picture, followed by the reversed
        // prompt.
        waitFor { exists("[picture 8x8, colour #ff0000] colour what") }
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun cameraPictureAfterPermissionAndCancel() {
        val activity = shadowOf(rule.activity)
        // The system's answer to the CAMERA request.
        fun answerPermission(result: Int) = activity.receiveResult(
            activity.nextStartedActivityForResult.intent,
            Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.CAMERA))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)),
        )
        rule.onNodeWithText("Camera").performClick()
        answerPermission(PackageManager.PERMISSION_DENIED)
        // A denied permission must not activate the camera, so Cancel stays absent.
        rule.onNodeWithText("Cancel").assertDoesNotExist()
        rule.onNodeWithText("Camera").performClick()
        answerPermission(PackageManager.PERMISSION_GRANTED)
        rule.onNodeWithText("Cancel").assertExists()
        val picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // The camera preview result carries the bitmap in the data extra, and the picture then
        // appears as "Camera image".
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("data", picture))
        waitFor { runCatching { rule.onNodeWithContentDescription("Camera image").assertExists() }.isSuccess }
        rule.onNodeWithText("Cancel").assertDoesNotExist()
        // With the permission held, Camera opens at once; Cancel drops the picture and the camera.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithText("Camera").performClick()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Cancel").assertDoesNotExist()
        rule.onNodeWithContentDescription("Camera image").assertDoesNotExist()
    }
}
