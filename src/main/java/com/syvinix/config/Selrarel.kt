package com.syvinix.config

/**
 * Online credentials of the selrarel engine, passed to SpeechEval.init as app id and secret.
 */
data class Selrarel(
    val appKey: String,
    val secretKey: String
)
