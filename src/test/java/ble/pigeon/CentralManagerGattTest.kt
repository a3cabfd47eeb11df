/*
 * Exercises the GATT side of CentralManager against a simulated peripheral: scanning, connecting
 * and disconnecting, MTU and RSSI, handle numbering, and reads, writes and notifications by
 * handle, plus the errors for bad addresses, devices and handles. Each call goes over the channel
 * and the test checks the reply list.
 */
package ble.pigeon

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanFilter
import android.os.ParcelUuid
import ble.pigeon.PluginHarness.Companion.ADDRESS
import ble.pigeon.PluginHarness.Companion.NAME
import ble.pigeon.PluginHarness.Companion.RSSI
import ble.pigeon.PluginHarness.Companion.SERVICE
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CentralManagerGattTest {
    private val harness = PluginHarness()
    private val peripheral = harness.Peripheral()

    /**
     * Handle-based calls need a connection and a discovery first, since handles only exist after
     * discoverGATT.
     */
    private fun connectAndDiscover() = harness.call("connect", ADDRESS).also { harness.call("discoverGATT", ADDRESS) }

    /**
     * Error replies have three elements; this returns the first, the exception's class name.
     */
    private fun error(reply: Any?) = (reply as List<*>).also { assertEquals(3, it.size) }[0]

    @Test
    fun discoveryScansWithTheFiltersGivenUntilStopped() {
        val scanner = shadowOf(harness.adapter.bluetoothLeScanner)
        assertEquals(listOf(null), harness.call("startDiscovery", listOf(SERVICE.toString())))
        // The scan carries exactly the one service UUID filter given.
        assertEquals(listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()), scanner.activeScans.single().scanFilters())
        assertEquals(listOf(null), harness.call("stopDiscovery"))
        assertTrue(scanner.activeScans.isEmpty())
        // A malformed UUID fails before any scan starts and arrives as an error reply.
        assertEquals("IllegalArgumentException", error(harness.call("startDiscovery", listOf("not a uuid"))))
    }

    @Test
    fun connectRepliesOnceConnectedAndDisconnectOnceDisconnected() {
        // An address with no peripheral behind it never reports a connection, so the call has no
        // reply.
        assertNull(harness.call("connect", "66:55:44:33:22:11"))
        assertEquals(listOf(null), harness.call("connect", ADDRESS))
        assertTrue(shadowOf(peripheral.gatt).isConnected)
        assertEquals(listOf(null), harness.call("disconnect", ADDRESS))
        // The GATT is closed in onConnectionStateChange before the disconnect is answered.
        assertTrue(shadowOf(peripheral.gatt).isClosed)
    }

    @Test
    fun initializeStopsDiscoveryAndClosesEveryGatt() {
        harness.call("connect", ADDRESS)
        harness.call("startDiscovery", emptyList<String>())
        // initialize still replies with an empty filter list while tearing down the scan and the
        // connection.
        assertEquals(listOf(ScanFilterArgs(emptyList())), harness.call("initialize"))
        assertTrue(shadowOf(harness.adapter.bluetoothLeScanner).activeScans.isEmpty())
        assertTrue(shadowOf(peripheral.gatt).isClosed)
    }

    @Test
    fun connectedPeripheralMtuAndRssiComeFromTheDevice() {
        harness.call("connect", ADDRESS)
        assertEquals(listOf(listOf(ScanArgs(ADDRESS, NAME))), harness.call("retrieveConnectedPeripherals"))
        // The MTU reply is the value onMtuChanged reports, here equal to the one requested.
        assertEquals(listOf(185), harness.call("requestMTU", ADDRESS, 185))
        assertEquals(listOf(RSSI), harness.call("readRSSI", ADDRESS))
    }

    @Test
    fun discoverGattGivesEveryAttributeItsOwnHandle() {
        harness.call("connect", ADDRESS)
        // Handles follow discovery order: the readable characteristic gets 1, its descriptor 2,
        // the other characteristic 3.
        assertEquals(listOf(listOf(
            CharacteristicArgs(1, peripheral.readable.uuid.toString(), peripheral.readable.properties.toLong(),
                listOf(DescriptorArgs(2, peripheral.descriptor.uuid.toString()))),
            CharacteristicArgs(3, peripheral.other.uuid.toString(), peripheral.other.properties.toLong(), emptyList()),
        )), harness.call("discoverGATT", ADDRESS))
    }

    @Test
    fun characteristicIsReadAndWrittenByHandle() {
        connectAndDiscover()
        assertArrayEquals(byteArrayOf(21, 5), (harness.call("readCharacteristic", ADDRESS, 1) as List<*>)[0] as ByteArray)
        val value = byteArrayOf(7, 8, 9)
        // WITHOUT_RESPONSE must reach the characteristic as Android's no-response write type, and
        // the bytes must reach the GATT.
        assertEquals(listOf(null), harness.call("writeCharacteristic", ADDRESS, 1, value, MyGATTCharacteristicWriteTypeArgs.WITHOUT_RESPONSE))
        assertArrayEquals(value, shadowOf(peripheral.gatt).latestWrittenBytes)
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, peripheral.readable.writeType)
    }

    @Test
    fun notificationSucceedsOnlyWhereAndroidAllowsIt() {
        connectAndDiscover()
        // Handle 1 can be subscribed; Android refuses the same call on handle 3, which comes back
        // as IllegalStateException.
        assertEquals(listOf(null), harness.call("setCharacteristicNotification", ADDRESS, 1, true))
        assertEquals("IllegalStateException", error(harness.call("setCharacteristicNotification", ADDRESS, 3, true)))
    }

    @Test
    fun descriptorIsReadAndWrittenByHandle() {
        connectAndDiscover()
        // Reading after writing shows the descriptor keeps the written value.
        assertArrayEquals(byteArrayOf(0, 0), (harness.call("readDescriptor", ADDRESS, 2) as List<*>)[0] as ByteArray)
        assertEquals(listOf(null), harness.call("writeDescriptor", ADDRESS, 2, byteArrayOf(1, 0)))
        assertArrayEquals(byteArrayOf(1, 0), (harness.call("readDescriptor", ADDRESS, 2) as List<*>)[0] as ByteArray)
    }

    @Test
    fun unknownAddressDeviceOrHandleIsAnErrorReply() {
        // A malformed address fails in getRemoteDevice, and a disconnect with no connection fails
        // in gatt().
        assertEquals("IllegalArgumentException", error(harness.call("connect", "not an address")))
        assertEquals("IllegalStateException", error(harness.call("disconnect", ADDRESS)))
        connectAndDiscover()
        // Handle 9 was never assigned, and handle 2 is a descriptor, so reading either as a
        // characteristic fails.
        assertEquals("IllegalArgumentException", error(harness.call("readCharacteristic", ADDRESS, 9)))
        assertEquals("IllegalArgumentException", error(harness.call("readCharacteristic", ADDRESS, 2)))
    }
}
