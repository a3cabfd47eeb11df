package ble.pigeon

import ble.pigeon.PluginHarness.Companion.ADDRESS
import ble.pigeon.PluginHarness.Companion.SERVICE
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the plug-in as a Flutter app does, with Robolectric as Android and the device and stubs/ as
 * the engine, then sends the Dart side's calls in order and prints each channel with its reply.
 * Not part of the test run: `mvn test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private fun show(value: Any?): String = when (value) {
        is ByteArray -> value.contentToString()
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        else -> value.toString()
    }

    @Test
    fun run() {
        val harness = PluginHarness()
        harness.Peripheral()
        listOf(
            listOf("initialize"), listOf("getState"), listOf("getName"),
            listOf("startDiscovery", listOf(SERVICE.toString())), listOf("stopDiscovery"),
            listOf("connect", ADDRESS), listOf("requestMTU", ADDRESS, 247), listOf("readRSSI", ADDRESS),
            listOf("discoverGATT", ADDRESS), listOf("readCharacteristic", ADDRESS, 1),
            listOf("writeCharacteristic", ADDRESS, 1, byteArrayOf(22, 0), MyGATTCharacteristicWriteTypeArgs.WITH_RESPONSE),
            listOf("setCharacteristicNotification", ADDRESS, 1, true), listOf("readDescriptor", ADDRESS, 2),
            listOf("writeDescriptor", ADDRESS, 2, byteArrayOf(1, 0)), listOf("retrieveConnectedPeripherals"),
            listOf("disconnect", ADDRESS),
        ).forEach { call ->
            val channel = harness.channel(call[0] as String)
            println("${call[0]} ${show(call.drop(1))} -> ${show(harness.send(channel, call.drop(1))())}")
        }
    }
}
