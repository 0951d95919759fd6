package com.bririria.mls.framing

import com.bririria.crypto.sha2.sha256
import com.bririria.mls.codec.TlsWriter

/** References derived from framed content. */
object Framing {
    /** RefHash("MLS 1.0 Proposal Reference", encoded AuthenticatedContent). */
    fun proposalRef(authenticatedContentBytes: ByteArray): ByteArray {
        val w = TlsWriter()
        // Label and content are each length-prefixed, so the hash input is a RefHashInput
        // encoding.
        w.putOpaqueVarInt("MLS 1.0 Proposal Reference".toByteArray())
        w.putOpaqueVarInt(authenticatedContentBytes)
        return sha256(w.toByteArray())
    }
}
