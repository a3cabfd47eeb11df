/*
 * Service UUID strings wrapped in a one-element list; initialize returns one with an empty list.
 */
package ble.pigeon

data class ScanFilterArgs (
  val serviceUUIDs: List<String>
)
{
  companion object {
    fun fromList(__pigeon_list: List<Any?>): ScanFilterArgs {
      val serviceUUIDs = __pigeon_list[0] as List<String>
      return ScanFilterArgs(serviceUUIDs)
    }
  }
  fun toList(): List<Any> {
    return listOf<Any>(
      serviceUUIDs,
    )
  }
}
