/*
 * Declares an empty final class with no constants or other members.
 */
package com.selrarel.speech_eval_sdk;

public final class SpeechEvalConstants {
}
