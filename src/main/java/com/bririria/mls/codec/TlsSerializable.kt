package com.bririria.mls.codec

/**
 * A structure with a TLS presentation-language encoding (RFC 9420 §2.1).
 */
interface TlsSerializable {
    /** Appends this structure's encoding to [writer]. */
    fun encodeTls(writer: TlsWriter)
}
