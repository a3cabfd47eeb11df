/*
 * A notification's device address, attribute handle and value bytes as a three-element list; data
 * class equality compares the byte array by reference, not content.
 */
package ble.pigeon

data class NotifyArgs (
  val deviceId: String,
  val handle: Long,
  val value: ByteArray
)
{
  companion object {
    fun fromList(__pigeon_list: List<Any?>): NotifyArgs {
      val deviceId = __pigeon_list[0] as String
      val handle = __pigeon_list[1].let { if (it is Int) it.toLong() else it as Long }
      val value = __pigeon_list[2] as ByteArray
      return NotifyArgs(deviceId, handle, value)
    }
  }
  fun toList(): List<Any> {
    return listOf<Any>(
      deviceId,
      handle,
      value,
    )
  }
}
