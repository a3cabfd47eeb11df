/*
 * Adapter states keyed by wire integer; CentralManager.state reports every one except UNKNOWN.
 */
package ble.pigeon

enum class StatusCode(val raw: Int) {
  UNKNOWN(0),
  UNSUPPORTED(1),
  UNAUTHORIZED(2),
  POWERED_OFF(3),
  POWERED_ON(4);

  companion object {
    fun ofRaw(raw: Int): StatusCode? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
