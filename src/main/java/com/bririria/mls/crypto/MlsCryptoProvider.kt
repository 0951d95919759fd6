package com.bririria.mls.crypto

import com.bririria.mls.codec.TlsWriter
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * The signature operations of ciphersuite 0x0001 (Ed25519), done by the JDK.
 */
object MlsCryptoProvider {
    /** The X.509 SubjectPublicKeyInfo header that precedes a raw Ed25519 key. */
    private val ED25519_KEY_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)

    /**
     * VerifyWithLabel: whether [signature] is an Ed25519 signature by [publicKey]
     * over SignContent("MLS 1.0 " + [label], [content]). False for a key or
     * signature of the wrong size or that is not a valid Ed25519 encoding.
     */
    fun verifyWithLabel(
        publicKey: ByteArray,
        label: String,
        content: ByteArray,
        signature: ByteArray,
    ): Boolean {
        // The header below fits only a 32-byte key, and Ed25519 signatures are always 64 bytes.
        if (publicKey.size != 32 || signature.size != 64) return false
        val signContent = TlsWriter()
        // This must match the signer's SignContent exactly: the label with its prefix, then the
        // content, each length-prefixed.
        signContent.putOpaqueVarInt("MLS 1.0 $label".toByteArray())
        signContent.putOpaqueVarInt(content)
        return try {
            // Header plus raw key make the X.509 form that X509EncodedKeySpec accepts.
            val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(ED25519_KEY_PREFIX + publicKey))
            Signature.getInstance("Ed25519").run {
                initVerify(key)
                update(signContent.toByteArray())
                verify(signature)
            }
        } catch (e: GeneralSecurityException) {
            // GeneralSecurityException covers bad keys and signatures, and also
            // NoSuchAlgorithmException, so a JDK without Ed25519 returns false too.
            false
        }
    }
}
