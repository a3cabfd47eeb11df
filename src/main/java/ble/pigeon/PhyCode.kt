/*
 * PHY choices with their wire integers; ofRaw gives null when none matches.
 */
package ble.pigeon

enum class PhyCode(val raw: Int) {
  LE_1M(0),
  LE_2M(1),
  LE_CODED(2);

  companion object {
    fun ofRaw(raw: Int): PhyCode? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
