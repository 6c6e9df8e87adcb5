/*
 * Turns fields decoded by WireReader into a readable Node tree and formats raw bytes as a hex
 * dump. Length-delimited values are first re-read as a nested message, then tried as text, and
 * otherwise shown as hex.
 */
package com.mivilin.starlinkdev.proto

/**
 * Mise en forme des champs bruts (arbre lisible) et hex-dump.
 */

fun ByteArray.toHex(group: Int = 2): String =
    joinToString(" ") { "%02x".format(it) }

/** Représente un champ sous forme d'arbre lisible. */
fun WireField.toNode(): Node {
    val tag = "champ $number"
    val type = WireReader.wireTypeName(wireType)
    return when (val v = value) {
        is WireValue.VarInt ->
            Node(tag, "$type = ${v.value}")

        is WireValue.Fixed32 ->
            Node(tag, "$type = ${v.bits}  (flottant ${java.lang.Float.intBitsToFloat(v.bits)})")

        is WireValue.Fixed64 ->
            Node(tag, "$type = ${v.bits}  (double ${java.lang.Double.longBitsToDouble(v.bits)})")

        is WireValue.Bytes -> {
            // Tenter de déballer comme un sous-message
            val nested = runCatching { WireReader.read(v.value) }.getOrNull()
            // The nested parse counts only if its fields cover at least 90% of the bytes, using
            // integer division: for 20 bytes the fields must total 18 or more. This keeps random
            // bytes that happen to parse from passing as a sub-message.
            if (nested != null && nested.isNotEmpty() &&
                nested.sumOf { it.length } >= v.value.size * 9 / 10 && v.value.isNotEmpty()
            ) {
                Node("$tag (sous-message, ${v.value.size} o)", null, nested.map { it.toNode() })
            } else {
                // Sinon, tenter comme texte UTF-8 imprimable
                val text = v.value.toString(Charsets.UTF_8)
                // Only ASCII 32..126 plus CR and LF count as printable, so tabs or any multibyte
                // UTF-8 character fall back to hex. An empty value passes and shows as "".
                val printable = text.all { it.code in 32..126 || it == '\n' || it == '\r' }
                val desc = if (printable) " = \"$text\"" else " · ${v.value.toHex()}"
                Node(tag, "$type, ${v.value.size} o$desc")
            }
        }
    }
}

fun hexDumpOf(bytes: ByteArray, maxLines: Int = 64): String {
    val sb = StringBuilder()
    var i = 0
    while (i < bytes.size && i / 16 < maxLines) {
        val row = bytes.copyOfRange(i, minOf(i + 16, bytes.size))
        sb.append("%04x  ".format(i))
        // Sixteen bytes give 32 hex digits plus 15 spaces, which is 47 characters, so the padding
        // keeps a short last row's ASCII column aligned.
        sb.append(row.joinToString(" ") { "%02x".format(it) }.padEnd(47))
        sb.append("  ")
        // Bytes are signed, so values 128..255 are negative and print as '.'.
        sb.append(row.map { if (it in 32..126) it.toInt().toChar() else '.' }.joinToString(""))
        sb.append('\n')
        i += 16
    }
    // The note appears only when rows were cut off by maxLines.
    if (bytes.size > maxLines * 16) sb.append("… (${bytes.size} octets au total)")
    return sb.toString()
}
