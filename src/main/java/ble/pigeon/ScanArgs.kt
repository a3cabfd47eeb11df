/*
 * A device address with a name that may be null, as a two-element list;
 * retrieveConnectedPeripherals returns these.
 */
package ble.pigeon

data class ScanArgs (
  val deviceId: String,
  val name: String?
)
{
  companion object {
    fun fromList(__pigeon_list: List<Any?>): ScanArgs {
      val deviceId = __pigeon_list[0] as String
      val name = __pigeon_list[1] as String?
      return ScanArgs(deviceId, name)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      deviceId,
      name,
    )
  }
}
