package com.syvinix.config

/**
 * Which engine to use and how: all carries the engine name, online or offline, and the timeouts.
 */
data class WhichSDK(
    val all: All
)
