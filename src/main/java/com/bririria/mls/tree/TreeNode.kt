package com.bririria.mls.tree

import com.bririria.mls.codec.TlsReader
import com.bririria.mls.codec.TlsSerializable
import com.bririria.mls.codec.TlsWriter

/**
 * struct {
 *     NodeType node_type;
 *      select (node_type) {
 *          case leaf:   LeafNode leaf_node;
 *          case parent: ParentNode parent_node;
 *      };
 *  } Node;
 *
 * The node_type field indicates whether a tree node is a leaf or a parent;
 * the corresponding cases contain objects of the corresponding type.
 *
 * 1 marks a leaf
 * 2 marks a parent
 */
sealed class TreeNode : TlsSerializable {
    data class Leaf(val leafNode: LeafNode) : TreeNode() {
        override fun encodeTls(writer: TlsWriter) {
            // Writes the leaf tag first so decodeTls can select the body type; it must stay 1 to
            // match the decoder.
            writer.putUint8(1)
            leafNode.encodeTls(writer)
        }
    }

    data class Parent(val parentNode: ParentNode) : TreeNode() {
        override fun encodeTls(writer: TlsWriter) {
            // Writes the parent tag, 2, before the body, mirroring the leaf case and the decoder.
            writer.putUint8(2)
            parentNode.encodeTls(writer)
        }
    }

    companion object {
        /**
         * The tag byte is read before the body, so an unknown tag fails here without consuming any
         * node bytes; values other than 1 and 2 throw IllegalArgumentException.
         */
        fun decodeTls(reader: TlsReader): TreeNode = when (val nodeType = reader.readUint8()) {
            1 -> Leaf(LeafNode.decodeTls(reader))
            2 -> Parent(ParentNode.decodeTls(reader))
            else -> throw IllegalArgumentException("Unknown node type: $nodeType")
        }
    }
}
