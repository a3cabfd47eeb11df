/*
 * Describes one discovered characteristic, with its handle, UUID, Android property bits and
 * descriptors, as a four-element list in field order.
 */
package ble.pigeon

data class CharacteristicArgs (
  val handle: Long,
  val uuid: String,
  val properties: Long,
  val descriptors: List<DescriptorArgs>
)
{
  companion object {
    fun fromList(__pigeon_list: List<Any?>): CharacteristicArgs {
      // Numbers may decode as Int when they fit in 32 bits, so both Int and Long are accepted and
      // widened.
      val handle = __pigeon_list[0].let { if (it is Int) it.toLong() else it as Long }
      val uuid = __pigeon_list[1] as String
      val properties = __pigeon_list[2].let { if (it is Int) it.toLong() else it as Long }
      val descriptors = __pigeon_list[3] as List<DescriptorArgs>
      return CharacteristicArgs(handle, uuid, properties, descriptors)
    }
  }
  fun toList(): List<Any> {
    return listOf<Any>(
      handle,
      uuid,
      properties,
      descriptors,
    )
  }
}
