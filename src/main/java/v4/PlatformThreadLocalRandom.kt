/*
 * Adapts kotlin.random.Random to ThreadLocalRandom: each override draws from the calling thread's
 * own generator.
 */
package v4

import java.util.concurrent.ThreadLocalRandom
import kotlin.random.Random

/** A kotlin.random.Random that draws from the current thread's ThreadLocalRandom. */
class PlatformThreadLocalRandom : Random() {
    /**
     * Keeps the top bitCount bits of a random int; for example, 3 shifts right by 29 to give 0..7.
     * The mask is all ones for a positive count and 0 for 0, so bitCount 0 returns 0.
     */
    override fun nextBits(bitCount: Int): Int =
        ThreadLocalRandom.current().nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)

    override fun nextInt(): Int = ThreadLocalRandom.current().nextInt()

    override fun nextInt(until: Int): Int = ThreadLocalRandom.current().nextInt(until)

    override fun nextInt(from: Int, until: Int): Int = ThreadLocalRandom.current().nextInt(from, until)

    override fun nextLong(): Long = ThreadLocalRandom.current().nextLong()

    override fun nextDouble(): Double = ThreadLocalRandom.current().nextDouble()
}
