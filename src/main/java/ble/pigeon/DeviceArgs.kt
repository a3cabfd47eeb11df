/*
 * A device address with its bond state; fromList expects the codec to have already decoded the
 * state to BondState.
 */
package ble.pigeon

data class DeviceArgs (
  val deviceId: String,
  val bondState: BondState
)
{
  companion object {
    fun fromList(__pigeon_list: List<Any?>): DeviceArgs {
      val deviceId = __pigeon_list[0] as String
      val bondState = __pigeon_list[1] as BondState
      return DeviceArgs(deviceId, bondState)
    }
  }
  fun toList(): List<Any> {
    return listOf<Any>(
      deviceId,
      bondState,
    )
  }
}
