package o4

open class a_2:n4.a_2() {
    /**
     * Attaches exception to cause as a suppressed exception and leaves cause as the primary one.
     */
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
