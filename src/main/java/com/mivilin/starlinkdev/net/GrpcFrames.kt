package com.mivilin.starlinkdev.net

import java.io.IOException

/**
 * Codec des trames gRPC / gRPC-Web — corps de message préfixé de 5 octets `[drapeau(1)][taille(4, big-endian)]`.
 * La dialecte gRPC-Web colle les trailers (`grpc-status` / `grpc-message`) dans une trame de drapeau
 * `0x80` ; le gRPC natif les envoie en trailers HTTP/2. Ne dépend d'aucun transport.
 */
object GrpcFrames {

    class Decoded(
        val messages: List<ByteArray>,
        /** En-têtes/trailers collés dans la trame 0x80, clés minuscules, valeurs rognées. */
        val trailers: Map<String, String>,
    )

    /** Encode un [body] protobuf en payload gRPC (trame non compressée, préfixe 5 octets). */
    fun encode(body: ByteArray): ByteArray {
        /**
         * Example: a 3-byte body gives 8 bytes, prefix 00 00 00 00 03, then the body.
         */
        val out = ByteArray(body.size + 5)
        // out[0] = 0 : indicateur de non-compression déjà mis à zéro. Taille uint32 big-endian en [1..4].
        out[1] = (body.size ushr 24).toByte()
        out[2] = (body.size ushr 16).toByte()
        out[3] = (body.size ushr 8).toByte()
        out[4] = body.size.toByte()
        System.arraycopy(body, 0, out, 5, body.size)
        return out
    }

    /**
     * Décode un payload gRPC/gRPC-Web en ses messages + trailers. Un reste de moins de 5 octets est ignoré ;
     * une trame dont la taille dépasse les données lève [IOException].
     */
    @Throws(IOException::class)
    fun decode(data: ByteArray): Decoded {
        val messages = mutableListOf<ByteArray>()
        val trailers = mutableMapOf<String, String>()
        var i = 0
        while (i + 5 <= data.size) {
            val flag = data[i].toInt() and 0xff
            val len = ((data[i + 1].toInt() and 0xff) shl 24) or
                ((data[i + 2].toInt() and 0xff) shl 16) or
                ((data[i + 3].toInt() and 0xff) shl 8) or
                (data[i + 4].toInt() and 0xff)
            i += 5
            // A size with the top bit set reads as a negative Int, so it is rejected with
            // truncated frames instead of being used as an index.
            if (len < 0 || i + len > data.size) throw IOException("trame gRPC tronquée")
            val frame = data.copyOfRange(i, i + len)
            i += len
            // Only the high bit is tested, so any flag with 0x80 set counts as a trailer frame;
            // all other flags are kept as messages.
            if (flag and 0x80 != 0) {
                String(frame, Charsets.UTF_8)
                    .split("\r\n", "\n")
                    .forEach { line ->
                        val sep = line.indexOf(':')
                        // Lines without a colon, or with an empty key, are dropped; a repeated key
                        // keeps its last value.
                        if (sep > 0) {
                            trailers[line.substring(0, sep).trim().lowercase()] = line.substring(sep + 1).trim()
                        }
                    }
            } else {
                messages.add(frame)
            }
        }
        return Decoded(messages, trailers)
    }
}
