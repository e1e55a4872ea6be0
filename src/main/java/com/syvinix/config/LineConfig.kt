/*
 * Stores adjust and scale as plain strings; All keeps one for online and one for offline.
 */
package com.syvinix.config

data class LineConfig(
    val adjust: String,
    val scale: String
)
