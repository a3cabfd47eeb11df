/*
 * Bond states with their wire integers; ofRaw returns null for an integer no state has.
 */
package ble.pigeon

enum class BondState(val raw: Int) {
  NONE(0),
  BONDING(1),
  BONDED(2);

  companion object {
    fun ofRaw(raw: Int): BondState? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
