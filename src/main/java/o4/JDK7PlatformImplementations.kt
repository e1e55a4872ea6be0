/*
 * Implements addSuppressed by calling Throwable.addSuppressed, which exists from Java 7.
 */
package o4

open class JDK7PlatformImplementations:n4.PlatformImplementations() {
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
