/*
 * Connects a Flutter BinaryMessenger to a CentralManagerHost implementation. setUp registers one
 * BasicMessageChannel per operation, and each channel is named after its operation plus an
 * optional suffix. Each channel handler decodes its positional argument list, calls the matching
 * interface member and replies with a list. Synchronous members run inside try/catch, so a thrown
 * Throwable becomes an error reply, while callback-taking members reply only when the
 * implementation invokes the callback with a Result. Replies have one of two shapes: a one-element
 * list holding the value, built by wrapResult, or a three-element error list, built by wrapError.
 * Passing a null api removes every handler instead.
 */
package ble.pigeon

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * These are the operations served over the channels below. Members with a callback finish
 * asynchronously, and the Result passed to the callback decides whether the caller gets a value
 * reply or an error reply.
 */
interface CentralManagerHost {
    /**
     * Served by the getState channel. The getter runs on every request, and anything it throws is
     * sent back as an error reply rather than a value.
     */
    val state: StatusCode
    fun initialize(): ScanFilterArgs
    fun authorize(callback: (Result<Boolean>) -> Unit)
    fun showAppSettings()
    /**
     * Exposed as two channels: getName reads this property, and setName assigns the first message
     * argument to it.
     */
    var name: String
    fun startDiscovery(serviceUUIDs: List<String>, callback: (Result<Unit>) -> Unit)
    fun stopDiscovery()
    fun connect(deviceId: String, callback: (Result<Unit>) -> Unit)
    fun disconnect(deviceId: String, callback: (Result<Unit>) -> Unit)
    fun retrieveConnectedPeripherals(): List<ScanArgs>
    /**
     * The mtu may arrive from the channel as Int or Long and is widened to Long before this call.
     * The Long passed to the callback becomes the reply value.
     */
    fun requestMTU(deviceId: String, mtu: Long, callback: (Result<Long>) -> Unit)
    fun readRSSI(deviceId: String, callback: (Result<Long>) -> Unit)
    fun discoverGATT(deviceId: String, callback: (Result<List<CharacteristicArgs>>) -> Unit)
    fun readCharacteristic(deviceId: String, handle: Long, callback: (Result<ByteArray>) -> Unit)
    fun writeCharacteristic(deviceId: String, handle: Long, value: ByteArray, type: MyGATTCharacteristicWriteTypeArgs, callback: (Result<Unit>) -> Unit)
    /**
     * Unlike the reads and writes, this takes no callback, so its channel replies as soon as the
     * call returns or throws.
     */
    fun setCharacteristicNotification(deviceId: String, handle: Long, enable: Boolean)
    fun readDescriptor(deviceId: String, handle: Long, callback: (Result<ByteArray>) -> Unit)
    fun writeDescriptor(deviceId: String, handle: Long, value: ByteArray, callback: (Result<Unit>) -> Unit)

    companion object {
        /**
         * The codec used by CentralManagerHost.
         * Every channel is set up with this codec, and each side must use it to decode the other's
         * messages.
         */
        val codec: MessageCodec<Any?> by lazy {
            // The shared instance is PigeonCodec, fetched on first access to codec. Every channel
            // created in setUp passes codec, so that first access happens during setUp at the
            // latest.
            PigeonCodec
        }

        /** Sets up an instance of `CentralManagerHost` to handle messages through the `binaryMessenger`. */
        fun setUp(binaryMessenger: BinaryMessenger, api: CentralManagerHost?, messageChannelSuffix: String = "") {
            // An empty suffix leaves the names unchanged. A suffix such as "two" becomes ".two",
            // so initialize is served on ...MyCentralManagerHostAPI.initialize.two, which lets
            // separate instances share one messenger.
            val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
            // The caller must use exactly this name, including the suffix, or its messages will
            // not reach this handler.
            val initializeChannel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostAPI.initialize$separatedMessageChannelSuffix", codec)
            if (api != null) {
                // The incoming message is ignored because initialize takes no arguments.
                initializeChannel.setMessageHandler { message, reply ->
                    var wrapped: List<Any?>
                    // Catching Throwable rather than only Exception means that Errors also become
                    // an error reply instead of escaping the handler.
                    try {
                        wrapped = listOf<Any?>(api.initialize())
                    } catch (exception: Throwable) {
                        wrapped = wrapError(exception)
                    }
                    // A success reply is the one-element list [value], where the value is whatever
                    // initialize returned.
                    reply.reply(wrapped)
                }
            } else {
                // Clearing the handler detaches this channel, so a later setUp with a non-null api
                // can attach a new handler.
                initializeChannel.setMessageHandler(null)
            }
            val getStateChannel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostAPI.getState$separatedMessageChannelSuffix", codec)
            if (api != null) {
                getStateChannel.setMessageHandler { message, reply ->
                    var wrapped: List<Any?>
                    try {
                        // The property is read when each message arrives, so the reply reflects
                        // the state at that moment.
                        wrapped = listOf<Any?>(api.state)
                    } catch (exception: Throwable) {
                        wrapped = wrapError(exception)
                    }
                    reply.reply(wrapped)
                }
            } else {
                getStateChannel.setMessageHandler(null)
            }
            val authorizeChannel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostAPI.authorize$separatedMessageChannelSuffix", codec)
            if (api != null) {
                authorizeChannel.setMessageHandler { message, reply ->
                    api.authorize{ result: Result<Boolean> ->
                        val error = result.exceptionOrNull()
                        // A failed Result becomes the three-element error list. A successful one
                        // becomes [value], holding the Boolean.
                        if (error != null) {
                            reply.reply(wrapError(error))
                        } else {
                            val data = result.getOrNull()
                            reply.reply(wrapResult(data))
                        }
                    }
                }
            } else {
                authorizeChannel.setMessageHandler(null)
            }
            val showAppSettingsChannel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostAPI.showAppSettings$separatedMessageChannelSuffix", codec)
            if (api != null) {
                showAppSettingsChannel.setMessageHandler { message, reply ->
                    var wrapped: List<Any?>
                    try {
                        api.showAppSettings()
                        // Members returning Unit reply [null], so the caller sees success with no
                        // value.
                        wrapped = listOf<Any?>(null)
                    } catch (exception: Throwable) {
                        wrapped = wrapError(exception)
                    }
                    reply.reply(wrapped)
                }
            } else {
                showAppSettingsChannel.setMessageHandler(null)
            }
            val getNameChannel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostAPI.getName$separatedMessageChannelSuffix", codec)
            if (api != null) {
                getNameChannel.setMessageHandler { message, reply ->
                    var wrapped: List<Any?>
                    try {
                        // Like state, name is read fresh for every getName message.
                        wrapped = listOf<Any?>(api.name)
                    } catch (exception: Throwable) {
                        wrapped = wrapError(exception)
                    }
                    reply.reply(wrapped)
                }
            } else {
                getNameChannel.setMessageHandler(null)
            }
            val setNameChannel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostAPI.setName$separatedMessageChannelSuffix", codec)
            if (api != null) {
                setNameChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    val valueArg = args[0] as String
                    var wrapped: List<Any?>
                    try {
                        // Assigning the property calls the implementation's setter. A throw from
                        // the setter is turned into an error reply.
                        api.name = valueArg
                        wrapped = listOf<Any?>(null)
                    } catch (exception: Throwable) {
                        wrapped = wrapError(exception)
                    }
                    reply.reply(wrapped)
                }
            } else {
                setNameChannel.setMessageHandler(null)
            }
            val startDiscoveryChannel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostAPI.startDiscovery$separatedMessageChannelSuffix", codec)
            if (api != null) {
                startDiscoveryChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    // Because generics are erased, the cast checks only that the argument is a
                    // List, not its elements. A non-string element would fail only when the
                    // implementation reads it.
                    val serviceUUIDsArg = args[0] as List<String>
                    api.startDiscovery(serviceUUIDsArg) { result: Result<Unit> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(wrapError(error))
                        } else {
                            // A successful Unit result carries no value, so null is wrapped,
                            // giving [null].
                            reply.reply(wrapResult(null))
                        }
                    }
                }
            } else {
                startDiscoveryChannel.setMessageHandler(null)
            }
            val stopDiscoveryChannel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostAPI.stopDiscovery$separatedMessageChannelSuffix", codec)
            if (api != null) {
                stopDiscoveryChannel.setMessageHandler { message, reply ->
                    var wrapped: List<Any?>
                    try {
                        // stopDiscovery is synchronous, unlike startDiscovery, so its reply is
                        // sent immediately after it returns.
                        api.stopDiscovery()
                        wrapped = listOf<Any?>(null)
                    } catch (exception: Throwable) {
                        wrapped = wrapError(exception)
                    }
                    reply.reply(wrapped)
                }
            } else {
                stopDiscoveryChannel.setMessageHandler(null)
            }
            val connectChannel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostAPI.connect$separatedMessageChannelSuffix", codec)
            if (api != null) {
                connectChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    val deviceIdArg = args[0] as String
                    // connect and disconnect both key on the device id string at index 0 and reply
                    // only once their callbacks fire.
                    api.connect(deviceIdArg) { result: Result<Unit> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(wrapError(error))
                        } else {
                            reply.reply(wrapResult(null))
                        }
                    }
                }
            } else {
                connectChannel.setMessageHandler(null)
            }
            val disconnectChannel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostAPI.disconnect$separatedMessageChannelSuffix", codec)
            if (api != null) {
                disconnectChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    val deviceIdArg = args[0] as String
                    api.disconnect(deviceIdArg) { result: Result<Unit> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(wrapError(error))
                        } else {
                            reply.reply(wrapResult(null))
                        }
                    }
                }
            } else {
                disconnectChannel.setMessageHandler(null)
            }
            val retrieveConnectedPeripheralsChannel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostAPI.retrieveConnectedPeripherals$separatedMessageChannelSuffix", codec)
            if (api != null) {
                retrieveConnectedPeripheralsChannel.setMessageHandler { message, reply ->
                    var wrapped: List<Any?>
                    try {
                        // The whole returned list is wrapped as one element, so the reply is
                        // [list]. An empty list is still a success reply.
                        wrapped = listOf<Any?>(api.retrieveConnectedPeripherals())
                    } catch (exception: Throwable) {
                        wrapped = wrapError(exception)
                    }
                    reply.reply(wrapped)
                }
            } else {
                retrieveConnectedPeripheralsChannel.setMessageHandler(null)
            }
            val requestMTUChannel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostAPI.requestMTU$separatedMessageChannelSuffix", codec)
            if (api != null) {
                requestMTUChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    val deviceIdArg = args[0] as String
                    // A number may arrive as either Int or Long, and both are accepted and
                    // widened. For example, 512 received as Int becomes 512L, while any other type
                    // fails the cast.
                    val mtuArg = args[1].let {
                        if (it is Int) it.toLong() else it as Long }
                    // The Long delivered to the callback is sent back unchanged as the success
                    // value.
                    api.requestMTU(deviceIdArg, mtuArg) { result: Result<Long> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(wrapError(error))
                        } else {
                            val data = result.getOrNull()
                            reply.reply(wrapResult(data))
                        }
                    }
                }
            } else {
                requestMTUChannel.setMessageHandler(null)
            }
            val readRSSIChannel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostAPI.readRSSI$separatedMessageChannelSuffix", codec)
            if (api != null) {
                readRSSIChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    val deviceIdArg = args[0] as String
                    // The RSSI is produced asynchronously, so the reply waits for the callback's
                    // Long.
                    api.readRSSI(deviceIdArg) { result: Result<Long> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(wrapError(error))
                        } else {
                            val data = result.getOrNull()
                            reply.reply(wrapResult(data))
                        }
                    }
                }
            } else {
                readRSSIChannel.setMessageHandler(null)
            }
            val discoverGATTChannel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostAPI.discoverGATT$separatedMessageChannelSuffix", codec)
            if (api != null) {
                discoverGATTChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    val deviceIdArg = args[0] as String
                    // On success, the whole list of CharacteristicArgs is sent as the single reply
                    // element.
                    api.discoverGATT(deviceIdArg) { result: Result<List<CharacteristicArgs>> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(wrapError(error))
                        } else {
                            val data = result.getOrNull()
                            reply.reply(wrapResult(data))
                        }
                    }
                }
            } else {
                discoverGATTChannel.setMessageHandler(null)
            }
            val readCharacteristicChannel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostAPI.readCharacteristic$separatedMessageChannelSuffix", codec)
            if (api != null) {
                readCharacteristicChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    val deviceIdArg = args[0] as String
                    // The handle goes through the same Int-or-Long widening as mtu, e.g. 7 as Int
                    // becomes 7L.
                    val handleArg = args[1].let {
                        if (it is Int) it.toLong() else it as Long }
                    api.readCharacteristic(deviceIdArg, handleArg) { result: Result<ByteArray> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(wrapError(error))
                        } else {
                            val data = result.getOrNull()
                            reply.reply(wrapResult(data))
                        }
                    }
                }
            } else {
                readCharacteristicChannel.setMessageHandler(null)
            }
            val writeCharacteristicChannel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostAPI.writeCharacteristic$separatedMessageChannelSuffix", codec)
            if (api != null) {
                writeCharacteristicChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    val deviceIdArg = args[0] as String
                    val handleArg = args[1].let {
                        if (it is Int) it.toLong() else it as Long }
                    // The value and type follow the handle at positions 2 and 3, and all four
                    // casts run before writeCharacteristic is called.
                    val valueArg = args[2] as ByteArray
                    val typeArg = args[3] as MyGATTCharacteristicWriteTypeArgs
                    api.writeCharacteristic(deviceIdArg, handleArg, valueArg, typeArg) { result: Result<Unit> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(wrapError(error))
                        } else {
                            reply.reply(wrapResult(null))
                        }
                    }
                }
            } else {
                writeCharacteristicChannel.setMessageHandler(null)
            }
            val setCharacteristicNotificationChannel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostAPI.setCharacteristicNotification$separatedMessageChannelSuffix", codec)
            if (api != null) {
                setCharacteristicNotificationChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    val deviceIdArg = args[0] as String
                    val handleArg = args[1].let {
                        if (it is Int) it.toLong() else it as Long }
                    // The enable flag is the third positional argument and must decode as a
                    // Boolean.
                    val enableArg = args[2] as Boolean
                    var wrapped: List<Any?>
                    try {
                        // This runs synchronously inside try/catch, so the reply reflects only
                        // whether the call returned or threw.
                        api.setCharacteristicNotification(deviceIdArg, handleArg, enableArg)
                        wrapped = listOf<Any?>(null)
                    } catch (exception: Throwable) {
                        wrapped = wrapError(exception)
                    }
                    reply.reply(wrapped)
                }
            } else {
                setCharacteristicNotificationChannel.setMessageHandler(null)
            }
            val readDescriptorChannel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostAPI.readDescriptor$separatedMessageChannelSuffix", codec)
            if (api != null) {
                readDescriptorChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    val deviceIdArg = args[0] as String
                    val handleArg = args[1].let {
                        if (it is Int) it.toLong() else it as Long }
                    // Descriptor reads mirror characteristic reads: the same argument layout, with
                    // a ByteArray returned through the callback.
                    api.readDescriptor(deviceIdArg, handleArg) { result: Result<ByteArray> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(wrapError(error))
                        } else {
                            val data = result.getOrNull()
                            reply.reply(wrapResult(data))
                        }
                    }
                }
            } else {
                readDescriptorChannel.setMessageHandler(null)
            }
            val writeDescriptorChannel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_low_energy_android.MyCentralManagerHostAPI.writeDescriptor$separatedMessageChannelSuffix", codec)
            if (api != null) {
                writeDescriptorChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    val deviceIdArg = args[0] as String
                    val handleArg = args[1].let {
                        if (it is Int) it.toLong() else it as Long }
                    // The bytes to write are at index 2, after the device id and handle.
                    // Descriptor writes take no write type.
                    val valueArg = args[2] as ByteArray
                    api.writeDescriptor(deviceIdArg, handleArg, valueArg) { result: Result<Unit> ->
                        val error = result.exceptionOrNull()
                        if (error != null) {
                            reply.reply(wrapError(error))
                        } else {
                            reply.reply(wrapResult(null))
                        }
                    }
                }
            } else {
                writeDescriptorChannel.setMessageHandler(null)
            }
        }
    }
}


/**
 * Builds the success shape: a list with exactly one element, which is null for Unit results.
 */
private fun wrapResult(result: Any?): List<Any?> {
    return listOf(result)
}

/**
 * Builds the failure shape with exactly three elements: the exception's simple class name (e.g.
 * "IllegalStateException"), its message, which may be null, and a null third slot. Its length of
 * three sets it apart from wrapResult's one-element list.
 */
private fun wrapError(exception: Throwable): List<Any?> {
    return listOf(exception.javaClass.simpleName, exception.message, null)
}
