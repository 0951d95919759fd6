package com.bririria.mls.group

/**
 * Parameters for an MLS exporter derivation: the [label], the [context] bytes
 * and the output [length] in bytes.
 */
class MlsExporterLabel(
    val label: String,
    val context: ByteArray,
    val length: Int,
)
