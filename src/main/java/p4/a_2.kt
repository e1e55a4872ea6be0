package p4

import kotlin.random.Random

open class a_2:o4.a_2() {
    /**
     * Supplies the default Random from v4.a_2() instead of the inherited one.
     */
    override fun defaultPlatformRandom(): Random {
        return v4.a_2()
    }
}
