package id.zaldaro.android

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import stubs.relay.RelayStandIn
import org.junit.rules.ExternalResource

/**
 * AndroidViewModelFactory keeps the first Application in a static `_instance`: a ViewModel built
 * later in the same JVM would get a stale Application (other files and preferences). Call this
 * before each launch of MainActivity.
 */
fun resetViewModelFactory() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }
        .set(null, null)
}

/** The same as a rule, to run before the compose rule launches: `@get:Rule(order = 0) val fresh = FreshViewModelFactory()`. */
class FreshViewModelFactory : ExternalResource() {
    override fun before() = resetViewModelFactory()
}

/** Starts the relay stand-in on 127.0.0.1 and points the app's relay setting at it, before the launch. */
class LocalRelay : ExternalResource() {
    private val relay = RelayStandIn()
    lateinit var url: String

    override fun before() {
        url = relay.start("127.0.0.1", 0)
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("zaldaro", Context.MODE_PRIVATE)
            .edit().putString("relay_url", url).commit()
    }

    override fun after() = relay.close()
}
