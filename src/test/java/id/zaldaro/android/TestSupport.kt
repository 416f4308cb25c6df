package id.zaldaro.android

import androidx.lifecycle.ViewModelProvider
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
