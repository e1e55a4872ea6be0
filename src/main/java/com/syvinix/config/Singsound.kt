/*
 * Holds an app key and a secret key as read-only strings.
 */
package com.syvinix.config

data class Singsound(
    val appKey: String,
    val secretKey: String
)
