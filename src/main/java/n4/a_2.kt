package n4

import kotlin.random.Random

/**
 * Base of the platform implementations that o4.a_2 and p4.a_2 extend: a suppressed exception is
 * dropped here, and the default Random is Kotlin's own.
 */
open class a_2 {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
    }

    open fun defaultPlatformRandom(): Random {
        return Random.Default
    }
}
