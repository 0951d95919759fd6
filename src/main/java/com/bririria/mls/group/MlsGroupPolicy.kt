package com.bririria.mls.group

import com.bririria.mls.tree.Capabilities
import com.bririria.mls.tree.Credential
import com.bririria.mls.tree.Extension
import com.bririria.mls.tree.LeafNode

/**
 * Pluggable authorization and validation hooks for an MLS group, plus the
 * group's tunable limits and defaults. Every authorization hook accepts by
 * default, so implement only the hooks the application needs.
 */
interface MlsGroupPolicy {
    /**
     * Authorizes a commit sent by the member at [committerLeafIndex] that
     * carries [proposals]. Default accepts.
     */
    fun authorizeCommit(
        group: GroupView,
        proposals: List<PendingProposal>,
        committerLeafIndex: Int,
    ) {
    }

    /** Authorizes a self-remove in [group]. Default accepts. */
    fun authorizeSelfRemove(group: GroupView) {
    }

    /** Validates joining [group]. Default accepts. */
    fun validateJoin(group: GroupView) {
    }

    /** Authorizes a single [proposal] in [group]. Default accepts. */
    fun authorizeProposal(
        group: GroupView,
        proposal: PendingProposal,
    ) {
    }

    /** Validates a [credential] together with its [signatureKey]. Default accepts. */
    fun validateCredential(
        credential: Credential,
        signatureKey: ByteArray,
    ) {
    }

    /**
     * Whether a member's credential `previous` may be replaced by `next`.
     * By default the credential type may not change, and a `BasicCredential`
     * may not change its identity.
     */
    fun validateCredentialSuccession(previous: Credential, next: Credential) {
        // Changing credential type, for example basic to another kind, is rejected with
        // IllegalArgumentException.
        require(previous.credentialType == next.credentialType) { "A member cannot change its credential type" }
        // For a Basic credential any difference from the previous one is rejected; non-Basic
        // credentials pass this check once their types match.
        require(previous !is Credential.Basic || previous == next) {
            "A member cannot change its BasicCredential identity"
        }
    }

    /**
     * Authorizes an external commit by [joiner]; [resynced] is the leaf it
     * replaces, if any. Default accepts.
     */
    fun authorizeExternalCommit(
        group: GroupView,
        joiner: LeafNode,
        resynced: LeafNode?,
    ) {
    }

    /** Capabilities advertised in our own leaf nodes. */
    val defaultLeafCapabilities: Capabilities get() = Capabilities()

    /** Required-capabilities extension for new groups, or null for none. */
    val defaultRequiredCapabilities: Extension? get() = null

    /** Exporter parameters derived on each commit, or null for none. */
    val commitExporter: MlsExporterLabel? get() = null

    /** Non-native extension types this implementation understands. */
    val knownExtensionTypes: Set<Int> get() = emptySet()

    /** How many generations a sender ratchet may be advanced forward in one step. */
    val maxForwardRatchetDistance: Int get() = 4096

    /** Whether to add GREASE values to the advertised leaf capabilities. */
    val greaseCapabilities: Boolean get() = true

    /** Maximum number of messages that may be skipped when decrypting out of order. */
    val outOfOrderTolerance: Int get() = 1000

    /** Which wire formats the group sends and accepts. */
    val wireFormatPolicy: WireFormatPolicy get() = WireFormatPolicy.MIXED_PLAINTEXT

    /**
     * Maximum accepted serialized MLSMessage size.
     */
    val maxMessageSize: Int get() = 16 * 1024 * 1024

    /**
     * Implementations override only what they need; every hook here returns normally, so throwing
     * is how a hook rejects.
     */
    companion object {
        /** A policy that keeps every default. */
        val Permissive: MlsGroupPolicy = object : MlsGroupPolicy {}
    }
}
