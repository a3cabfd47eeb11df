/*
 * Result codes keyed by wire integer; ofRaw returns null for integers outside 0 to 4.
 */
package ble.pigeon

enum class ResultCode(val raw: Int) {
  SUCCESS(0),
  READ_NOT_PERMITTED(1),
  WRITE_NOT_PERMITTED(2),
  REQUEST_NOT_SUPPORTED(3),
  FAILURE(4);

  companion object {
    fun ofRaw(raw: Int): ResultCode? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
