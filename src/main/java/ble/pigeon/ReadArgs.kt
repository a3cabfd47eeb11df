/*
 * A device address and attribute handle to read, as a two-element list; the handle is widened to
 * Long.
 */
package ble.pigeon

data class ReadArgs (
  val deviceId: String,
  val handle: Long
)
{
  companion object {
    fun fromList(__pigeon_list: List<Any?>): ReadArgs {
      val deviceId = __pigeon_list[0] as String
      val handle = __pigeon_list[1].let { if (it is Int) it.toLong() else it as Long }
      return ReadArgs(deviceId, handle)
    }
  }
  fun toList(): List<Any> {
    return listOf<Any>(
      deviceId,
      handle,
    )
  }
}
