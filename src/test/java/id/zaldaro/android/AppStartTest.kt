package id.zaldaro.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import kotlin.test.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule(order = 0) val fresh = FreshViewModelFactory()
    @get:Rule(order = 1) val lanOnly = LanOnly()
    @get:Rule(order = 2) val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsNameAndIdWhichLastsAcrossStarts() {
        val model = ViewModelProvider(composeRule.activity)[MainViewModel::class.java]
        val fingerprint = model.node.value.fingerprint
        composeRule.onNodeWithText("Zaldaro").assertExists()
        composeRule.onNodeWithText(model.deviceName.value).assertExists()
        composeRule.onNodeWithText("ID: $fingerprint").assertExists()

        // The app created again (a new activity with its own view model) keeps the same ID.
        ActivityScenario.launch(MainActivity::class.java).use { again ->
            again.onActivity {
                assertEquals(fingerprint, ViewModelProvider(it)[MainViewModel::class.java].node.value.fingerprint)
            }
        }
    }
}
