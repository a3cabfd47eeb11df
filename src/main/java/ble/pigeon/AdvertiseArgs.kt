/*
 * Holds an optional advertising name and service UUID strings, turned into and rebuilt from a
 * two-element list in that field order.
 */
package ble.pigeon

data class AdvertiseArgs (
  val name: String?,
  val serviceUUIDs: List<String>
)
{
  companion object {
    fun fromList(__pigeon_list: List<Any?>): AdvertiseArgs {
      val name = __pigeon_list[0] as String?
      val serviceUUIDs = __pigeon_list[1] as List<String>
      return AdvertiseArgs(name, serviceUUIDs)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      name,
      serviceUUIDs,
    )
  }
}
