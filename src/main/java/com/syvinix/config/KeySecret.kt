/*
 * Pairs the Singsound app and secret keys with a Selrarel value, both read-only.
 */
package com.syvinix.config

data class KeySecret(
    val singsound: Singsound,
    val selrarel: Selrarel
)
