/*
 * Checks that the host codec carries every data class and enum there and back unchanged, and that
 * a class payload which is not a list decodes to null.
 */
package ble.pigeon

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PigeonCodecTest {
    private val codec = CentralManagerHost.codec

    /**
     * Encodes then decodes with the same codec; each value checked here travels inside a list.
     */
    private fun roundTrip(value: Any?) = codec.decodeMessage(codec.encodeMessage(value)) as List<*>

    @Test
    fun everyDataClassAndEnumComesBackEqual() {
        val uuid = "0000181a-0000-1000-8000-00805f9b34fb"
        val values = listOf(
            ScanFilterArgs(listOf(uuid)), ScanArgs("AA", null), DeviceArgs("AA", BondState.BONDED),
            ConnectArgs("AA", true), MtuArgs("AA", 5_000_000_000L), ReadArgs("AA", 3), SubscribeArgs("AA", 3, false),
            AdvertiseArgs("name", listOf(uuid)),
            ServiceArgs(1, uuid, listOf(CharacteristicArgs(2, uuid, 18, listOf(DescriptorArgs(3, uuid))))),
        ) + StatusCode.values() + ErrorCode.values() + PhyCode.values() + PowerLevel.values() +
            ConnectionPriority.values() + BondState.values() + ScanMode.values() + ResultCode.values() +
            MyGATTCharacteristicWriteTypeArgs.values()
        assertEquals(values, roundTrip(values))

        val bytes = byteArrayOf(1, 2, 3)
        // These classes compare byte arrays by reference, so their fields are compared through
        // toList with assertArrayEquals instead.
        val (write, notify, peripheral) = roundTrip(listOf(WriteArgs("AA", 4, bytes), NotifyArgs("AA", 4, bytes),
            MyPeripheralManagerArgs(bytes, byteArrayOf(), bytes)))
        assertArrayEquals(arrayOf("AA", 4L, bytes), (write as WriteArgs).toList().toTypedArray())
        assertArrayEquals(arrayOf("AA", 4L, bytes), (notify as NotifyArgs).toList().toTypedArray())
        assertArrayEquals(arrayOf(bytes, byteArrayOf(), bytes), (peripheral as MyPeripheralManagerArgs).toList().toTypedArray())
    }

    @Test
    fun classPayloadThatIsNotAListDecodesToNull() {
        val stream = ByteArrayOutputStream()
        stream.write(136)
        PigeonCodec.writeValue(stream, "not a list")
        // The payload holds a string where a list belongs, and decoding gives null instead of
        // throwing.
        assertNull(codec.decodeMessage(ByteBuffer.wrap(stream.toByteArray())))
    }
}
