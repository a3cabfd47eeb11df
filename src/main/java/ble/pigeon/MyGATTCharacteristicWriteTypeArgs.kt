/*
 * The two characteristic write types; CentralManager maps them to Android's default and
 * no-response write types.
 */
package ble.pigeon

enum class MyGATTCharacteristicWriteTypeArgs(val raw: Int) {
  WITH_RESPONSE(0),
  WITHOUT_RESPONSE(1);

  companion object {
    fun ofRaw(raw: Int): MyGATTCharacteristicWriteTypeArgs? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
