/*
 * Combines a KeySecret, a Parameter and a WhichSDK into one read-only value.
 */
package com.syvinix.config

data class ConfigEntity(
    val keySecret: KeySecret,
    val parameter: Parameter,
    val whichSDK: WhichSDK
)
