/*
 * A descriptor's handle and UUID as a two-element list; handles count from 1 together with
 * characteristic handles.
 */
package ble.pigeon

data class DescriptorArgs (
  val handle: Long,
  val uuid: String
)
{
  companion object {
    fun fromList(__pigeon_list: List<Any?>): DescriptorArgs {
      val handle = __pigeon_list[0].let { if (it is Int) it.toLong() else it as Long }
      val uuid = __pigeon_list[1] as String
      return DescriptorArgs(handle, uuid)
    }
  }
  fun toList(): List<Any> {
    return listOf<Any>(
      handle,
      uuid,
    )
  }
}
