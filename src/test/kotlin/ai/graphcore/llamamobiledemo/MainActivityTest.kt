package ai.graphcore.llamamobiledemo

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // A device whose CPU the engine supports; set before the activity starts.
    @get:Rule(order = 0)
    val device = object : ExternalResource() {
        override fun before() = ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun send(prompt: String) {
        rule.onNodeWithText("Prompt").performTextReplacement(prompt)
        rule.onNodeWithText("Send").performClick()
    }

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
        waitForText("world small hello")
        rule.onNodeWithText("> hello small world").assertExists()
        waitForText("Prefill:", substring = true)
        waitForText("tokens/s", substring = true)
    }

    @Test
    fun aboutOpensAndCloses() {
        rule.onNodeWithText("About").performClick()
        rule.onNodeWithText("SquashedLlama").assertExists()
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithText("Model: Dummy").assertExists()
    }
}
