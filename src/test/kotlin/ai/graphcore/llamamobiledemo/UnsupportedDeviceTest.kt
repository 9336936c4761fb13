package ai.graphcore.llamamobiledemo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric's default device reports only armeabi-v7a, a CPU that the engine doesn't support.
@RunWith(RobolectricTestRunner::class)
class UnsupportedDeviceTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsTheReasonAndCloses() {
        rule.onNodeWithText(DeviceCapabilities.unsupportedReason()).assertExists()
        rule.onNodeWithText("armeabi-v7a", substring = true).assertExists()
        rule.onNodeWithText("Close").performClick()
        assertTrue(rule.activity.isFinishing)
    }
}
