/*
 * A device address, characteristic handle and whether notification should be on, as a
 * three-element list; the handle is widened to Long when it decodes as Int.
 */
package ble.pigeon

data class SubscribeArgs (
  val deviceId: String,
  val handle: Long,
  val enable: Boolean
)
{
  companion object {
    fun fromList(__pigeon_list: List<Any?>): SubscribeArgs {
      val deviceId = __pigeon_list[0] as String
      val handle = __pigeon_list[1].let { if (it is Int) it.toLong() else it as Long }
      val enable = __pigeon_list[2] as Boolean
      return SubscribeArgs(deviceId, handle, enable)
    }
  }
  fun toList(): List<Any> {
    return listOf<Any>(
      deviceId,
      handle,
      enable,
    )
  }
}
