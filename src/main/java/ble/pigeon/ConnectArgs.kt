/*
 * Pairs a device address with whether it is connected, converted to and from a two-element list in
 * that order.
 */
package ble.pigeon

data class ConnectArgs (
  val deviceId: String,
  val connected: Boolean
)
{
  companion object {
    fun fromList(__pigeon_list: List<Any?>): ConnectArgs {
      val deviceId = __pigeon_list[0] as String
      val connected = __pigeon_list[1] as Boolean
      return ConnectArgs(deviceId, connected)
    }
  }
  fun toList(): List<Any> {
    return listOf<Any>(
      deviceId,
      connected,
    )
  }
}
