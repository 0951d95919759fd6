package com.bririria.mls.group

/**
 * Keys for our own pending self-update: the new encryption key pair and the
 * new signature private key.
 */
class PendingUpdateKeys(
    val encryptionKey: ByteArray,
    val encryptionPrivateKey: ByteArray,
    val signaturePrivateKey: ByteArray,
)
