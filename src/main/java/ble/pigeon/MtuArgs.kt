/*
 * A device address and MTU as a two-element list; the MTU is widened to Long when it decodes as
 * Int.
 */
package ble.pigeon

data class MtuArgs (
  val deviceId: String,
  val mtu: Long
)
{
  companion object {
    fun fromList(__pigeon_list: List<Any?>): MtuArgs {
      val deviceId = __pigeon_list[0] as String
      val mtu = __pigeon_list[1].let { if (it is Int) it.toLong() else it as Long }
      return MtuArgs(deviceId, mtu)
    }
  }
  fun toList(): List<Any> {
    return listOf<Any>(
      deviceId,
      mtu,
    )
  }
}
