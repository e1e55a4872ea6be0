/*
 * Bundles speech text, two timeouts, two flags and online/offline line settings; only speech can
 * be reassigned.
 */
package com.syvinix.config

data class All(
    var speech: String,
    val connectTimeout: Int,
    val responseTimeout: Int,
    val online: Boolean,
    val switchEngineOff: Boolean,
    val onlineConfig: LineConfig,
    val offlineConfig: LineConfig
)
