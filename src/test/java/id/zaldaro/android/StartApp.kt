package id.zaldaro.android

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * Starts the app: MainActivity under Robolectric, given a few seconds to settle, then prints what
 * the screen shows (the Compose semantics tree). Not a test (not named *Test): run it with
 * `mvn -q test-compile exec:java` (pom.xml).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule(order = 0) val fresh = FreshViewModelFactory()
    @get:Rule(order = 1) val relay = LocalRelay()
    @get:Rule(order = 2) val composeRule = createAndroidComposeRule<MainActivity>()

    @Test fun show() {
        repeat(30) {
            Thread.sleep(100)
            composeRule.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        composeRule.waitForIdle()
        println(composeRule.onRoot(useUnmergedTree = true).printToString())
    }
}

fun main() {
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
