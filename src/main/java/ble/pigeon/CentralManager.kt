/*
 * Serves the Dart side's host calls on Android's Bluetooth stack: permission and adapter state,
 * scanning, GATT connections and attribute reads and writes. Calls that depend on a device answer
 * later: await keeps the callback in pending and starts the Android operation, and the matching
 * gattCallback method passes the result to complete, which removes and answers it. Each connected
 * device keeps its BluetoothGatt in gatts, and discoverGATT fills attributes with numeric handles
 * that the read, write and notification calls look up. initialize closes every kept GATT and
 * empties all three maps.
 */
package ble.pigeon

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.provider.Settings
import io.flutter.plugin.common.PluginRegistry

/**
 * The central manager on Android's Bluetooth API. Calls that wait for the device keep their callback
 * under "deviceId:operation" until the matching GATT callback answers it.
 */
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
class CentralManager(private val context: Context) : CentralManagerHost, PluginRegistry.RequestPermissionsResultListener {
    /**
     * Null when the system has no Bluetooth service; state checks for that before it touches
     * adapter.
     */
    private val manager: BluetoothManager? = context.getSystemService(BluetoothManager::class.java)
    /**
     * Throws UnsupportedOperationException on devices without Bluetooth, so members that use
     * adapter fail with that exception there.
     */
    private val adapter: BluetoothAdapter
        get() = manager?.adapter ?: throw UnsupportedOperationException("Bluetooth is not supported")
    /**
     * Android 12 (API 31) and later need the scan and connect permissions; earlier versions need
     * fine location instead.
     */
    private val neededPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    else listOf(Manifest.permission.ACCESS_FINE_LOCATION)

    /** The activity that asks for permissions, set while the plug-in is attached to one. */
    var activity: Activity? = null
    /**
     * Kept so stopDiscovery can stop the scan that startDiscovery began; null while no scan runs.
     */
    private var scanCallback: ScanCallback? = null
    /**
     * Keyed by device address; an entry is added when connect starts and removed on disconnection.
     */
    private val gatts = mutableMapOf<String, BluetoothGatt>()
    /** The manager's own handles of each device's characteristics and descriptors. */
    private val attributes = mutableMapOf<String, Map<Long, Any>>()
    /**
     * One slot per key, so a new call under a key replaces the callback still waiting there and
     * only the latest caller is answered.
     */
    private val pending = mutableMapOf<String, (Result<Any>) -> Unit>()

    override val state: StatusCode
        get() = when {
            // The checks run in this order, so a device without Bluetooth reports UNSUPPORTED
            // before permissions matter, and missing permissions give UNAUTHORIZED even with the
            // adapter on.
            manager?.adapter == null -> StatusCode.UNSUPPORTED
            missingPermissions().isNotEmpty() -> StatusCode.UNAUTHORIZED
            adapter.isEnabled -> StatusCode.POWERED_ON
            else -> StatusCode.POWERED_OFF
        }

    /**
     * Stops any scan, closes every kept GATT and forgets all handles and waiting callbacks, then
     * returns an empty filter list.
     */
    override fun initialize(): ScanFilterArgs {
        stopDiscovery()
        gatts.values.forEach { it.close() }
        gatts.clear()
        attributes.clear()
        pending.clear()
        return ScanFilterArgs(emptyList())
    }

    override fun authorize(callback: (Result<Boolean>) -> Unit) {
        val missing = missingPermissions()
        // With every permission already granted the call answers true at once and no request is
        // shown.
        if (missing.isEmpty()) return callback(Result.success(true))
        await(AUTHORIZE, callback) {
            // Without an attached activity this throws, and await answers the call with that
            // error.
            val activity = activity ?: throw IllegalStateException("No activity to ask for permissions")
            activity.requestPermissions(missing.toTypedArray(), REQUEST_CODE)
            true
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        // Results for other request codes return false so other listeners can take them.
        if (requestCode != REQUEST_CODE) return false
        // A request that comes back with no results counts as denied, and one denied permission
        // out of two also gives false.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        // Answers the waiting authorize call, if any; a result with nothing waiting is still
        // claimed by returning true.
        pending.remove(AUTHORIZE)?.invoke(Result.success(granted))
        return true
    }

    override fun showAppSettings() {
        // The data URI is "package:" followed by this app's package name, which opens its details
        // page.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        // Starting an activity from the application context rather than an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Goes straight to the adapter, so both directions throw where adapter does.
     */
    override var name: String
        get() = adapter.name
        set(value) {
            adapter.setName(value)
        }

    override fun startDiscovery(serviceUUIDs: List<String>, callback: (Result<Unit>) -> Unit) {
        // Any exception, such as an IllegalArgumentException from a malformed UUID, becomes a
        // failure answer; filters are built first, so a bad UUID starts no scan.
        callback(runCatching {
            // One service UUID filter per string; an empty list gives no filters, so the scan is
            // not filtered.
            val filters = serviceUUIDs.map { ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(it)).build() }
            val scanCallback = object : ScanCallback() {}
            adapter.bluetoothLeScanner.startScan(filters, ScanSettings.Builder().build(), scanCallback)
            // Stored only after startScan returned, so a failed start leaves the previous value in
            // place.
            this.scanCallback = scanCallback
        })
    }

    override fun stopDiscovery() {
        // Does nothing when no scan was started.
        scanCallback?.let { adapter.bluetoothLeScanner.stopScan(it) }
        scanCallback = null
    }

    /**
     * Answered from onConnectionStateChange; a malformed address makes getRemoteDevice throw,
     * which becomes the failure answer.
     */
    override fun connect(deviceId: String, callback: (Result<Unit>) -> Unit) = await("$deviceId:connect", callback) {
        val device = adapter.getRemoteDevice(deviceId)
        // Stored before the link is up, so disconnect and other calls find this GATT while it
        // connects; the main-looper handler runs gattCallback on the main thread.
        gatts[deviceId] = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE,
            BluetoothDevice.PHY_LE_1M_MASK, Handler(Looper.getMainLooper()))
        true
    }

    override fun disconnect(deviceId: String, callback: (Result<Unit>) -> Unit) = await("$deviceId:disconnect", callback) {
        // Fails with IllegalStateException when no GATT is kept for the device; otherwise answered
        // when the disconnected state arrives.
        gatt(deviceId).disconnect()
        true
    }

    /**
     * Asks the system for GATT-connected devices instead of reading gatts; the !! throws
     * NullPointerException where there is no Bluetooth service.
     */
    override fun retrieveConnectedPeripherals(): List<ScanArgs> =
        manager!!.getConnectedDevices(BluetoothProfile.GATT).map { ScanArgs(it.address, it.name) }

    /**
     * The request is narrowed to Int; the answer is the MTU that onMtuChanged reports, which may
     * differ from the one asked for.
     */
    override fun requestMTU(deviceId: String, mtu: Long, callback: (Result<Long>) -> Unit) =
        await("$deviceId:mtu", callback) { gatt(deviceId).requestMtu(mtu.toInt()) }

    /**
     * Answered with the RSSI from onReadRemoteRssi, widened to Long.
     */
    override fun readRSSI(deviceId: String, callback: (Result<Long>) -> Unit) =
        await("$deviceId:rssi", callback) { gatt(deviceId).readRemoteRssi() }

    /**
     * Answered from onServicesDiscovered with one CharacteristicArgs per characteristic; the
     * handle-based calls below need this to have run.
     */
    override fun discoverGATT(deviceId: String, callback: (Result<List<CharacteristicArgs>>) -> Unit) =
        await("$deviceId:discover", callback) { gatt(deviceId).discoverServices() }

    /**
     * The handle must name a characteristic from the last discovery; a descriptor handle fails the
     * cast in attribute and gives IllegalArgumentException.
     */
    override fun readCharacteristic(deviceId: String, handle: Long, callback: (Result<ByteArray>) -> Unit) =
        await("$deviceId:read", callback) { gatt(deviceId).readCharacteristic(attribute(deviceId, handle)) }

    override fun writeCharacteristic(deviceId: String, handle: Long, value: ByteArray, type: MyGATTCharacteristicWriteTypeArgs, callback: (Result<Unit>) -> Unit) =
        await("$deviceId:write", callback) {
            val characteristic = attribute<BluetoothGattCharacteristic>(deviceId, handle)
            // Write type and value are set on the characteristic object before writeCharacteristic
            // sends it, and both stay on that object after the call.
            characteristic.writeType = when (type) {
                MyGATTCharacteristicWriteTypeArgs.WITH_RESPONSE -> BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                MyGATTCharacteristicWriteTypeArgs.WITHOUT_RESPONSE -> BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            }
            characteristic.value = value
            gatt(deviceId).writeCharacteristic(characteristic)
        }

    /**
     * Answers synchronously: a false from Android, an unknown handle or an unconnected device is
     * thrown straight to the caller. Only Android's local notification flag changes here; no
     * descriptor is written.
     */
    override fun setCharacteristicNotification(deviceId: String, handle: Long, enable: Boolean) {
        if (!gatt(deviceId).setCharacteristicNotification(attribute(deviceId, handle), enable)) {
            throw IllegalStateException("Notification of $handle on $deviceId could not be set")
        }
    }

    override fun readDescriptor(deviceId: String, handle: Long, callback: (Result<ByteArray>) -> Unit) =
        await("$deviceId:readDescriptor", callback) { gatt(deviceId).readDescriptor(attribute(deviceId, handle)) }

    override fun writeDescriptor(deviceId: String, handle: Long, value: ByteArray, callback: (Result<Unit>) -> Unit) =
        await("$deviceId:writeDescriptor", callback) {
            // The handle must be a descriptor's; its value is set on the descriptor object before
            // the write starts.
            val descriptor = attribute<BluetoothGattDescriptor>(deviceId, handle)
            descriptor.value = value
            gatt(deviceId).writeDescriptor(descriptor)
        }

    /**
     * Each method finds its waiting call by device address and operation name only, so the handle
     * that was read or written plays no part in matching.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val deviceId = gatt.device.address
            // A connection answers the waiting connect with the reported status.
            if (newState == BluetoothProfile.STATE_CONNECTED) return complete("$deviceId:connect", status, Unit)
            // States between connected and disconnected are ignored.
            if (newState != BluetoothProfile.STATE_DISCONNECTED) return
            // Closes and drops the GATT and its handles, so handles from an earlier discovery stop
            // working and a new connect needs a new discoverGATT.
            gatts.remove(deviceId)?.close()
            attributes.remove(deviceId)
            complete("$deviceId:disconnect", status, Unit)
            // A connect still waiting when the link drops always fails: a success status becomes
            // GATT_FAILURE (257), so the answer reads "<address>:connect failed with status 257".
            complete("$deviceId:connect", if (status == BluetoothGatt.GATT_SUCCESS) BluetoothGatt.GATT_FAILURE else status, Unit)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) =
            complete("${gatt.device.address}:mtu", status, mtu.toLong())

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) =
            complete("${gatt.device.address}:rssi", status, rssi.toLong())

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val handles = mutableMapOf<Long, Any>()
            // Handles count up from 1 in walk order, each characteristic followed by its
            // descriptors; size + 1 works because entries are only added. Example: a
            // characteristic with one descriptor, then one without, gives 1, 2 and 3.
            fun keep(attribute: Any) = (handles.size + 1L).also { handles[it] = attribute }
            // Services get no handle of their own; their characteristics are flattened in service
            // order.
            val characteristics = gatt.services.flatMap { it.characteristics }.map { characteristic ->
                val handle = keep(characteristic)
                val descriptors = characteristic.descriptors.map { DescriptorArgs(keep(it), it.uuid.toString()) }
                CharacteristicArgs(handle, characteristic.uuid.toString(), characteristic.properties.toLong(), descriptors)
            }
            // Replaces the device's earlier handles even when status is a failure; complete then
            // answers with an error.
            attributes[gatt.device.address] = handles
            complete("${gatt.device.address}:discover", status, characteristics)
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            complete("${gatt.device.address}:read", status, characteristic.value)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            complete("${gatt.device.address}:write", status, Unit)

        override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            complete("${gatt.device.address}:readDescriptor", status, descriptor.value)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            complete("${gatt.device.address}:writeDescriptor", status, Unit)
    }

    /**
     * Lists the needed permissions the app does not hold; empty means all are granted.
     */
    private fun missingPermissions() =
        neededPermissions.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

    /**
     * Throws IllegalStateException for a device with no kept GATT, which await and the synchronous
     * calls turn into an error.
     */
    private fun gatt(deviceId: String) =
        gatts[deviceId] ?: throw IllegalStateException("$deviceId is not connected")

    /**
     * An unknown device, an unknown handle and a handle of the wrong kind all end in
     * IllegalArgumentException, since as? T yields null on a type mismatch.
     */
    private inline fun <reified T> attribute(deviceId: String, handle: Long) =
        attributes[deviceId]?.get(handle) as? T ?: throw IllegalArgumentException("No attribute $handle on $deviceId")

    /** Keeps [callback] under [key] and runs [start]; a start that throws or returns false answers with an error. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> await(key: String, callback: (Result<T>) -> Unit, start: () -> Boolean) {
        // Stored before start runs, so an answer for this key finds the callback.
        pending[key] = callback as (Result<Any>) -> Unit
        try {
            // Android's GATT calls return false when the operation was not started, which fails
            // here with "<key> could not start".
            if (!start()) throw IllegalStateException("$key could not start")
        } catch (exception: Exception) {
            // Removing the key first keeps a later GATT callback from answering this call a second
            // time.
            pending.remove(key)
            callback(Result.failure(exception))
        }
    }

    /** Answers the call kept under [key] with [value], or with an error when [status] is not a success. */
    private fun complete(key: String, status: Int, value: Any) {
        // Answers nothing when no call waits under the key, such as an MTU change nobody asked
        // for; removing before invoking answers each call at most once.
        val callback = pending.remove(key) ?: return
        callback(if (status == BluetoothGatt.GATT_SUCCESS) Result.success(value)
            else Result.failure(IllegalStateException("$key failed with status $status")))
    }

    private companion object {
        const val AUTHORIZE = "authorize"
        /**
         * Marks this manager's permission requests so onRequestPermissionsResult can pick out
         * their results.
         */
        const val REQUEST_CODE = 0x424c
    }
}
