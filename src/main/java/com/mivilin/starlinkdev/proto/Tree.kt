/*
 * Converts a DynamicMessage into a tree of Node values by walking its descriptor's fields,
 * recursing into set sub-messages and repeated message entries, and skipping unset or default
 * values. Scalars go through show, which masks any field whose name matches SECRET. Numeric
 * repeated fields with more than twelve values are summarised as min, mean and max.
 */
package com.mivilin.starlinkdev.proto

import com.google.protobuf.ByteString
import com.google.protobuf.Descriptors
import com.google.protobuf.DynamicMessage

/**
 * Représentation arborescente générique d'un message protobuf (réflexive) et masquage.
 */

/** Masquage automatique des champs sensibles, selon leur NOM de champ. */
private val SECRET = Regex("(?i)(passw|psk|secret|passphrase|private|token|credential|api_key|auth_key)")

/** Représentation arborescente d'un message protobuf, affichée par les panneaux d'onglet. */
fun DynamicMessage.toNodes(): List<Node> {
    val out = mutableListOf<Node>()
    for (f in descriptorForType.fields) {
        if (f.isRepeated) {
            val n = getRepeatedFieldCount(f)
            // Empty repeated fields produce no node at all.
            if (n == 0) continue
            out.add(repeatedNode(f, n))
        } else if (f.javaType == Descriptors.FieldDescriptor.JavaType.MESSAGE) {
            if (!hasField(f)) continue
            val child = (getField(f) as DynamicMessage).toNodes()
            // A set sub-message whose fields are all default still appears, with a single "(vide)"
            // child as a placeholder.
            out.add(Node(f.name, children = child.ifEmpty { listOf(Node("(vide)")) }))
        } else {
            val v = getField(f)
            // False, zero, empty strings or bytes, and enum number 0 are all hidden, so a scalar
            // explicitly set to zero looks the same as an unset one.
            if (isDefault(v)) continue
            out.add(Node(f.name, show(f, v)))
        }
    }
    if (unknownFields.asMap().isNotEmpty())
        // Numbers of fields that were parsed but are absent from the descriptor are listed in
        // ascending order, for example "5, 12".
        out.add(Node("champs inconnus", unknownFields.asMap().keys.sorted().joinToString()))
    return out
}

private fun DynamicMessage.repeatedNode(f: Descriptors.FieldDescriptor, n: Int): Node =
    when (f.javaType) {
        Descriptors.FieldDescriptor.JavaType.MESSAGE -> Node(
            "${f.name} ($n)",
            children = (0 until minOf(n, 200)).map {
                Node("[$it]", children = (getRepeatedField(f, it) as DynamicMessage).toNodes())
            },
        )
        in setOf(
            Descriptors.FieldDescriptor.JavaType.FLOAT, Descriptors.FieldDescriptor.JavaType.DOUBLE,
            Descriptors.FieldDescriptor.JavaType.INT, Descriptors.FieldDescriptor.JavaType.LONG,
        ) -> if (n > 12) {
            // Because n is over twelve, the list is never empty, so min and max cannot throw.
            val vals = (0 until n).map { (getRepeatedField(f, it) as Number).toDouble() }
            Node("${f.name} ($n valeurs)", "min %.3g · moy %.3g · max %.3g".format(vals.min(), vals.average(), vals.max()))
        } else {
            Node("${f.name} ($n)", (0 until n).joinToString(", ") { show(f, getRepeatedField(f, it)) })
        }
        else -> Node("${f.name} ($n)", (0 until n).joinToString(", ") { show(f, getRepeatedField(f, it)) })
    }

private fun isDefault(v: Any): Boolean = when (v) {
    is Boolean -> !v
    is Number -> v.toDouble() == 0.0
    is String -> v.isEmpty()
    is ByteString -> v.isEmpty
    is Descriptors.EnumValueDescriptor -> v.number == 0
    else -> false
}

private fun show(f: Descriptors.FieldDescriptor, v: Any): String {
    if (SECRET.containsMatchIn(f.name)) return "••••••"  // masquage fixe — secrets jamais exposés
    return when (v) {
        is Descriptors.EnumValueDescriptor -> v.name
        is ByteString -> v.toByteArray().take(24).joinToString("") { "%02x".format(it) } +
            if (v.size() > 24) "… (${v.size()} o)" else ""
        is Float -> "%.4g".format(v)
        is Double -> "%.6g".format(v)
        else -> v.toString()
    }
}
