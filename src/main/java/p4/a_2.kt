package p4

import kotlin.random.Random

open class a_2:o4.a_2() {
    /**
     * Supplies the Random for b from v4.a_2() instead of the inherited one.
     */
    override fun b(): Random {
        return v4.a_2()
    }
}
