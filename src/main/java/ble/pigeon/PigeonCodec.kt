/*
 * Encodes and decodes this package's argument classes and enum-like codes for Flutter platform
 * messages by putting a one-byte tag from 129 to 151 before each one. Argument objects travel as
 * the list from their toList and are rebuilt by their fromList. Code types travel as their raw Int
 * and are rebuilt by ofRaw. writeValue and readValueOfType must agree on every tag, and any value
 * they don't claim goes to StandardMessageCodec, which handles lists, ints, byte arrays and other
 * plain values.
 */
package ble.pigeon

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * 自定义序列化器，用于处理对象的序列化与反序列化
 */
object PigeonCodec : StandardMessageCodec() {

    /**
     * Reads one value that follows its type byte. Tags 129 to 151 belong to this codec and every
     * other tag goes to the base reader, so each tag here must equal the byte writeValue writes for the
     * same type.
     */
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        // Each branch first reads the payload with readValue, which may call back into this method
        // for nested tagged values, and then converts it; a null payload gives null instead of an
        // object.
        return when (type) {
            // The safe cast turns a payload that is not a list into null, while a list with wrong
            // or too few elements fails inside fromList.
            129.toByte() -> (readValue(buffer) as? List<Any?>)?.let { ScanFilterArgs.fromList(it) }
            // For example, tag 130 followed by a list of three byte arrays becomes a
            // MyPeripheralManagerArgs built from elements 0, 1 and 2.
            130.toByte() -> (readValue(buffer) as? List<Any?>)?.let { MyPeripheralManagerArgs.fromList(it) }
            131.toByte() -> (readValue(buffer) as? List<Any?>)?.let { ConnectArgs.fromList(it) }
            132.toByte() -> (readValue(buffer) as? List<Any?>)?.let { ReadArgs.fromList(it) }
            133.toByte() -> (readValue(buffer) as? List<Any?>)?.let { WriteArgs.fromList(it) }
            134.toByte() -> (readValue(buffer) as? List<Any?>)?.let { SubscribeArgs.fromList(it) }
            135.toByte() -> (readValue(buffer) as? List<Any?>)?.let { AdvertiseArgs.fromList(it) }
            136.toByte() -> (readValue(buffer) as? List<Any?>)?.let { ScanArgs.fromList(it) }
            137.toByte() -> (readValue(buffer) as? List<Any?>)?.let { DeviceArgs.fromList(it) }
            138.toByte() -> (readValue(buffer) as? List<Any?>)?.let { ServiceArgs.fromList(it) }
            139.toByte() -> (readValue(buffer) as? List<Any?>)?.let { CharacteristicArgs.fromList(it) }
            140.toByte() -> (readValue(buffer) as? List<Any?>)?.let { DescriptorArgs.fromList(it) }
            141.toByte() -> (readValue(buffer) as? List<Any?>)?.let { MtuArgs.fromList(it) }
            142.toByte() -> (readValue(buffer) as? List<Any?>)?.let { NotifyArgs.fromList(it) }
            // Code tags expect an Int payload: the nullable cast lets a null through as null,
            // while any other type throws ClassCastException. The return exits the method directly
            // with the ofRaw result.
            143.toByte() -> {
                return (readValue(buffer) as Int?)?.let {
                    StatusCode.ofRaw(it)
                }
            }
            144.toByte() -> {
                return (readValue(buffer) as Int?)?.let {
                    ErrorCode.ofRaw(it)
                }
            }
            145.toByte() -> {
                return (readValue(buffer) as Int?)?.let {
                    PhyCode.ofRaw(it)
                }
            }
            146.toByte() -> {
                return (readValue(buffer) as Int?)?.let {
                    PowerLevel.ofRaw(it)
                }
            }
            147.toByte() -> {
                return (readValue(buffer) as Int?)?.let {
                    ConnectionPriority.ofRaw(it)
                }
            }
            148.toByte() -> {
                return (readValue(buffer) as Int?)?.let {
                    BondState.ofRaw(it)
                }
            }
            149.toByte() -> {
                return (readValue(buffer) as Int?)?.let {
                    ScanMode.ofRaw(it)
                }
            }
            150.toByte() -> {
                return (readValue(buffer) as Int?)?.let {
                    ResultCode.ofRaw(it)
                }
            }
            151.toByte() -> {
                return (readValue(buffer) as Int?)?.let {
                    MyGATTCharacteristicWriteTypeArgs.ofRaw(it)
                }
            }
            else -> super.readValueOfType(type, buffer)
        }
    }

    /**
     * Writes a type byte, then the payload. stream.write keeps only the low eight bits, so 129
     * goes out as 0x81 and reads back as the Byte that readValueOfType compares against.
     */
    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        // Matches by runtime type, and each class here maps to exactly one tag; anything else,
        // such as lists, strings or null, goes to the base writer.
        when (value) {
            is ScanFilterArgs -> {
                // The tag must come before the payload because the reader takes one type byte and
                // only then decodes what follows.
                stream.write(129)
                // Recursing through this codec's writeValue lets the base writer encode the list
                // while its elements still pass through these branches.
                writeValue(stream, value.toList())
            }
            is MyPeripheralManagerArgs -> {
                stream.write(130)
                writeValue(stream, value.toList())
            }
            is ConnectArgs -> {
                stream.write(131)
                writeValue(stream, value.toList())
            }
            is ReadArgs -> {
                stream.write(132)
                writeValue(stream, value.toList())
            }
            is WriteArgs -> {
                stream.write(133)
                writeValue(stream, value.toList())
            }
            is SubscribeArgs -> {
                stream.write(134)
                writeValue(stream, value.toList())
            }
            is AdvertiseArgs -> {
                stream.write(135)
                writeValue(stream, value.toList())
            }
            is ScanArgs -> {
                stream.write(136)
                writeValue(stream, value.toList())
            }
            is DeviceArgs -> {
                stream.write(137)
                writeValue(stream, value.toList())
            }
            is ServiceArgs -> {
                stream.write(138)
                writeValue(stream, value.toList())
            }
            is CharacteristicArgs -> {
                stream.write(139)
                writeValue(stream, value.toList())
            }
            is DescriptorArgs -> {
                stream.write(140)
                writeValue(stream, value.toList())
            }
            is MtuArgs -> {
                stream.write(141)
                writeValue(stream, value.toList())
            }
            is NotifyArgs -> {
                stream.write(142)
                writeValue(stream, value.toList())
            }
            is StatusCode -> {
                // For example, a StatusCode goes out as 0x8F followed by the base encoding of its
                // raw Int, and tag 143 on the reading side hands that Int to StatusCode.ofRaw.
                stream.write(143)
                // Only the raw Int is written, so ofRaw in readValueOfType must map it back to the same
                // constant.
                writeValue(stream, value.raw)
            }
            is ErrorCode -> {
                stream.write(144)
                writeValue(stream, value.raw)
            }
            is PhyCode -> {
                stream.write(145)
                writeValue(stream, value.raw)
            }
            is PowerLevel -> {
                stream.write(146)
                writeValue(stream, value.raw)
            }
            is ConnectionPriority -> {
                stream.write(147)
                writeValue(stream, value.raw)
            }
            is BondState -> {
                stream.write(148)
                writeValue(stream, value.raw)
            }
            is ScanMode -> {
                stream.write(149)
                writeValue(stream, value.raw)
            }
            is ResultCode -> {
                stream.write(150)
                writeValue(stream, value.raw)
            }
            is MyGATTCharacteristicWriteTypeArgs -> {
                // Tag 151 is the highest one used here; tags must stay below 256 to fit the single
                // byte, and a tag added here needs the same number in readValueOfType.
                stream.write(151)
                writeValue(stream, value.raw)
            }
            else -> super.writeValue(stream, value)
        }
    }
}
