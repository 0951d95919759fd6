/*
 * Holds one extension as its uint16 type and opaque data, encoded and decoded in that order; the
 * data stays raw for callers such as the required_capabilities check to parse.
 */
package com.bririria.mls.tree

import com.bririria.mls.codec.TlsReader
import com.bririria.mls.codec.TlsSerializable
import com.bririria.mls.codec.TlsWriter

/**
 * struct {
 *     ExtensionType extension_type;
 *     opaque extension_data<V>;
 * } Extension;
 */
class Extension(
    val extensionType: Int,
    val extensionData: ByteArray,
) : TlsSerializable {
    override fun encodeTls(writer: TlsWriter) {
        writer.putUint16(extensionType)
        writer.putOpaqueVarInt(extensionData)
    }

    companion object {
        fun decodeTls(reader: TlsReader): Extension = Extension(reader.readUint16(), reader.readOpaqueVarInt())
    }
}
