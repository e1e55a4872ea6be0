package n4

import kotlin.random.Random

/**
 * Base of the platform implementations that o4.JDK7PlatformImplementations and
 * p4.JDK8PlatformImplementations extend: a suppressed exception is dropped here, and the default
 * Random is Kotlin's own.
 */
open class PlatformImplementations {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
    }

    open fun defaultPlatformRandom(): Random {
        return Random.Default
    }
}
