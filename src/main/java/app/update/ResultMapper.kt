package app.update

/**
 * Maps an install error to the reply Dart receives: a map with the error's code and message.
 */
object ResultMapper {

  fun toMap(code: Int, message: String?): Map<String, Any?> {
    return mapOf("code" to code, "message" to message)
  }

  /** The standard message codec sends any Map as a Dart Map. */
  fun toResult(map: Map<String, Any?>): Any? {
    return map
  }
}
