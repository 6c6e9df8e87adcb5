package com.mivilin.starlinkdev.proto

/**
 * Décodeur GÉNÉRIQUE du format binaire Protocol Buffers, SANS fichier .proto ni
 * réflexion : il lit champ par champ (numéro, type, valeur) à partir des octets bruts.
 */
object WireReader {

    /** Lit tous les champs top-niveau d'un message. S'arrête proprement si le
     *  flux n'est plus interprétable. */
    fun read(data: ByteArray): List<WireField> {
        val out = mutableListOf<WireField>()
        var i = 0
        while (i < data.size) {
            val start = i
            // A truncated or over-long tag ends the read, keeping the fields already decoded.
            val (tagV, n1) = varint(data, i) ?: break
            i = n1
            // The low 3 bits are the wire type and the rest is the field number; e.g. tag 0x12
            // gives field 2, type 2.
            val number = (tagV ushr 3).toInt()
            val wt = (tagV and 0x7).toInt()
            val value: WireValue = when (wt) {
                0 -> { // VARINT
                    val (v, n) = varint(data, i) ?: break; i = n
                    WireValue.VarInt(v)
                }
                1 -> { // 64-BIT
                    if (i + 8 > data.size) break
                    val v = data.le64(i); i += 8
                    WireValue.Fixed64(v)
                }
                5 -> { // 32-BIT
                    if (i + 4 > data.size) break
                    val v = data.le32(i); i += 4
                    WireValue.Fixed32(v)
                }
                2 -> { // LENGTH-DELIMITED (chaîne, octets, sous-message)
                    val (len, n) = varint(data, i) ?: break; i = n
                    // len is a Long, so a huge declared length fails this check instead of
                    // wrapping an Int; a length with the top bit set reads as negative and ends
                    // the read too.
                    val end = i + len
                    if (len < 0 || end > data.size) break
                    val b = data.copyOfRange(i, end.toInt()); i = end.toInt()
                    WireValue.Bytes(b)
                }
                else -> break // types de groupe obsolètes / inconnus : on arrête
            }
            // offset and length cover the tag plus the value, so the field's bytes can be located
            // in the buffer.
            out += WireField(number, wt, value, offset = start, length = i - start)
        }
        return out
    }

    private fun varint(d: ByteArray, start: Int): Pair<Long, Int>? {
        var result = 0L
        var shift = 0
        var i = start
        while (i < d.size) {
            val b = d[i].toLong() and 0xFF
            // Each byte adds 7 bits, least significant group first.
            result = result or ((b and 0x7F) shl shift)
            i++
            if (b and 0x80L == 0L) return result to i
            shift += 7
            // More than ten bytes cannot fit in a Long, so the varint is rejected as malformed.
            if (shift > 63) return null
        }
        return null
    }

    private fun ByteArray.le64(i: Int): Long {
        var r = 0L
        // Little-endian: the last byte ends up most significant.
        for (k in 7 downTo 0) r = (r shl 8) or (this[i + k].toLong() and 0xFF)
        return r
    }

    private fun ByteArray.le32(i: Int): Int {
        var r = 0
        for (k in 3 downTo 0) r = (r shl 8) or (this[i + k].toInt() and 0xFF)
        return r
    }

    fun wireTypeName(t: Int): String = when (t) {
        0 -> "varint"; 1 -> "64 bits"; 2 -> "délimité"; 5 -> "32 bits"
        else -> "?($t)"
    }
}
