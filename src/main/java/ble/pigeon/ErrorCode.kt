/*
 * Error kinds with their wire integers; ofRaw returns null for any integer none of them uses.
 */
package ble.pigeon

enum class ErrorCode(val raw: Int) {
  UNKNOWN(0),
  ALREADY_STARTED(1),
  FEATURE_UNSUPPORTED(2),
  INTERNAL_ERROR(3);

  companion object {
    fun ofRaw(raw: Int): ErrorCode? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
