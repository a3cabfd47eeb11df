/*
 * Power levels with their wire integers; ofRaw gives null when none matches.
 */
package ble.pigeon

enum class PowerLevel(val raw: Int) {
  ULTRA_LOW(0),
  LOW(1),
  MEDIUM(2),
  HIGH(3);

  companion object {
    fun ofRaw(raw: Int): PowerLevel? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
