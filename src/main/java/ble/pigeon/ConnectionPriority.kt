/*
 * Connection priorities with their wire integers; ofRaw gives null for unknown values.
 */
package ble.pigeon

enum class ConnectionPriority(val raw: Int) {
  BALANCED(0),
  HIGH(1),
  LOW_POWER(2);

  companion object {
    fun ofRaw(raw: Int): ConnectionPriority? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
