/*
 * Scan modes with their wire integers; ofRaw returns null for unknown ones.
 */
package ble.pigeon

enum class ScanMode(val raw: Int) {
  LOW_POWER(0),
  BALANCED(1),
  LOW_LATENCY(2);

  companion object {
    fun ofRaw(raw: Int): ScanMode? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
