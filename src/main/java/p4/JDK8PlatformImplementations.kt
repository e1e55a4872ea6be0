package p4

import kotlin.random.Random

open class JDK8PlatformImplementations:o4.JDK7PlatformImplementations() {
    /**
     * Supplies the default Random from v4.PlatformThreadLocalRandom() instead of the inherited one.
     */
    override fun defaultPlatformRandom(): Random {
        return v4.PlatformThreadLocalRandom()
    }
}
