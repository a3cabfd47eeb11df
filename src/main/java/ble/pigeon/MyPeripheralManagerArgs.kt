/*
 * Carries three byte arrays and converts them to and from a positional list, which PigeonCodec
 * sends under tag 130.
 */
package ble.pigeon

data class MyPeripheralManagerArgs (
  val enableNotificationValue: ByteArray,
  val enableIndicationValue: ByteArray,
  val disableNotificationValue: ByteArray
)
{
  companion object {
    /**
     * Needs at least three elements, each a ByteArray; a shorter list or another element type
     * makes it throw.
     */
    fun fromList(__pigeon_list: List<Any?>): MyPeripheralManagerArgs {
      val enableNotificationValue = __pigeon_list[0] as ByteArray
      val enableIndicationValue = __pigeon_list[1] as ByteArray
      val disableNotificationValue = __pigeon_list[2] as ByteArray
      return MyPeripheralManagerArgs(enableNotificationValue, enableIndicationValue, disableNotificationValue)
    }
  }
  fun toList(): List<Any> {
    return listOf<Any>(
      enableNotificationValue,
      enableIndicationValue,
      disableNotificationValue,
    )
  }
}
