/*
 * A service's handle, UUID and characteristics as a three-element list; fromList widens the handle
 * to Long and expects the characteristics already decoded to CharacteristicArgs.
 */
package ble.pigeon

data class ServiceArgs (
  val handle: Long,
  val uuid: String,
  val characteristics: List<CharacteristicArgs>
)
{
  companion object {
    fun fromList(__pigeon_list: List<Any?>): ServiceArgs {
      val handle = __pigeon_list[0].let { if (it is Int) it.toLong() else it as Long }
      val uuid = __pigeon_list[1] as String
      val characteristics = __pigeon_list[2] as List<CharacteristicArgs>
      return ServiceArgs(handle, uuid, characteristics)
    }
  }
  fun toList(): List<Any> {
    return listOf<Any>(
      handle,
      uuid,
      characteristics,
    )
  }
}
