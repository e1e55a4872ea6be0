/*
 * Wraps a single uid string that stays fixed once the object is built.
 */
package com.syvinix.config

data class Parameter(
    val uid: String
)
