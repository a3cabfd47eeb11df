/*
 * Wires a real BlePlugin to an in-memory messenger and a Robolectric activity, so tests can call
 * its host API the way the Dart side would. Each call is encoded with CentralManagerHost.codec and
 * delivered at once by the messenger. The main looper is then drained, so work the plug-in posts
 * there runs before the reply is read. Peripheral's init turns the adapter on, grants the
 * permissions and installs the connection interceptor, so it affects only calls made after it is
 * built.
 */
package ble.pigeon

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.os.Looper
import io.flutter.embedding.engine.InMemoryBinaryMessenger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Flutter engine for the tests and the example: the real BlePlugin attached to the engine
 * stand-in in stubs/ and to an activity, with calls sent as the Dart side sends them.
 */
class PluginHarness {
    val application: Application = RuntimeEnvironment.getApplication()
    val messenger = InMemoryBinaryMessenger()
    val engine = FlutterPlugin.FlutterPluginBinding(application, messenger)
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val activityBinding = ActivityPluginBinding(activity)
    /**
     * Attaches the way the engine does: to the engine first, then to the activity.
     */
    val plugin = BlePlugin().apply {
        onAttachedToEngine(engine)
        onAttachedToActivity(activityBinding)
    }
    /**
     * The !! throws if the application has no BluetoothManager service.
     */
    val manager: BluetoothManager = application.getSystemService(BluetoothManager::class.java)!!
    val adapter: BluetoothAdapter = manager.adapter

    /** Sends [args] on [channel]; what it returns gives the decoded reply, null while none came. */
    fun send(channel: String, args: List<Any?>): () -> Any? {
        // The returned lambda captures this variable, so it shows a reply that arrives later,
        // after another looper idle, as well as one that came during this call.
        var reply: Any? = null
        messenger.send(channel, CentralManagerHost.codec.encodeMessage(args)) { reply = CentralManagerHost.codec.decodeMessage(it) }
        // Runs tasks queued on the main looper, so replies the plug-in posts there arrive before
        // send returns.
        shadowOf(Looper.getMainLooper()).idle()
        return { reply }
    }

    /**
     * single throws unless exactly one registered channel ends with the suffix; for method
     * "connect" it must match one name ending in "HostAPI.connect".
     */
    fun channel(method: String) = messenger.channels.single { it.endsWith("HostAPI.$method") }

    /**
     * Reads the reply at once, so the result is null if nothing replied by the time the looper
     * went idle.
     */
    fun call(method: String, vararg args: Any?) = send(channel(method), args.toList())()

    /**
     * Plays the device: turns the adapter on, grants the permissions and sets up a peripheral at
     * [ADDRESS] that, once connected, offers one service with two characteristics, the first with a
     * descriptor and notifications allowed, and reports an RSSI.
     */
    inner class Peripheral {
        val readable = BluetoothGattCharacteristic(UUID.fromString("00002a6e-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        val other = BluetoothGattCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ)
        val descriptor = BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE)
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val device = adapter.getRemoteDevice(ADDRESS)
        // Set only when the plug-in connects to device; reading it earlier throws
        // UninitializedPropertyAccessException.
        lateinit var gatt: BluetoothGatt

        init {
            shadowOf(adapter).setEnabled(true)
            shadowOf(application).grantPermissions(*PERMISSIONS)
            readable.value = byteArrayOf(21, 5)
            descriptor.value = byteArrayOf(0, 0)
            // Only readable gets the descriptor; other has none.
            readable.addDescriptor(descriptor)
            service.addCharacteristic(readable)
            service.addCharacteristic(other)
            shadowOf(device).setName(NAME)
            // The service, the notification permission on readable and the RSSI are set, and the
            // manager marks the device connected, all before the connection is reported, so the
            // plug-in's connection callback sees them in place.
            shadowOf(device).setGattConnectionInterceptor { gatt ->
                this.gatt = gatt
                shadowOf(gatt).addDiscoverableService(service)
                shadowOf(gatt).allowCharacteristicNotification(readable)
                shadowOf(gatt).setRssi(RSSI)
                shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device)
                shadowOf(gatt).notifyConnection(ADDRESS)
            }
        }
    }

    companion object {
        const val ADDRESS = "00:11:22:33:44:55"
        const val NAME = "Thermometer"
        const val RSSI = -42
        val SERVICE: UUID = UUID.fromString("0000181a-0000-1000-8000-00805f9b34fb")
        val PERMISSIONS = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    }
}
