package com.mivilin.starlinkdev.net

import com.google.protobuf.DynamicMessage
import com.mivilin.starlinkdev.proto.Schema
import com.mivilin.starlinkdev.proto.int
import com.mivilin.starlinkdev.proto.msg
import com.mivilin.starlinkdev.proto.str
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Appel unaire sur HTTP, en deux dialectes :
 *  - gRPC-Web : le statut arrive soit en en-tête HTTP, soit collé au flux comme trame de drapeau 0x80,
 *    lue par [GrpcFrames.decode].
 *  - gRPC natif : le statut peut aussi arriver en trailers HTTP/2, lus via [Response.trailers].
 *
 * Le `Response` protobuf porte un `status` (`{code, message}`) ; un code non nul est une erreur.
 */
class HttpGrpcTransport(
    private val schema: Schema,
    private val client: OkHttpClient,
    private val url: String,
    /** true = dialecte gRPC-Web ; false = gRPC natif. */
    private val web: Boolean,
    override val label: String,
) : DishTransport {

    /**
     * execute() blocks the thread, hence the switch to the IO dispatcher.
     */
    override suspend fun call(request: DynamicMessage): DynamicMessage = withContext(Dispatchers.IO) {
        val contentType = if (web) "application/grpc-web+proto" else "application/grpc"
        val httpReq = Request.Builder()
            .url(url)
            .post(GrpcFrames.encode(request.toByteArray()).toRequestBody(contentType.toMediaType()))
            .header("accept", contentType)
            .header(if (web) "x-grpc-web" else "te", if (web) "1" else "trailers")
            .build()

        try {
            client.newCall(httpReq).execute().use { resp ->
                // Statut HTTP non-2xx : pas de trame gRPC exploitable.
                if (!resp.isSuccessful) throw StarlinkException("HTTP ${resp.code}", resp.code)
                // A missing body decodes to no messages, which ends in an empty response error
                // unless a non-zero status is found first.
                val frames = GrpcFrames.decode(resp.body?.bytes() ?: ByteArray(0))

                // Statut : trailers de la trame de drapeau 0x80 (gRPC-Web), puis en-tête, puis trailers HTTP/2.
                val grpcStatus = frames.trailers["grpc-status"]
                    ?: resp.header("grpc-status")
                    // Trailers HTTP/2 lus seulement en gRPC natif ; un échec de lecture est ignoré.
                    ?: if (!web) runCatching { resp.trailers()["grpc-status"] }.getOrNull() else null

                // A missing status counts as success; any value other than "0" is an error, even
                // one that is not a number.
                if (grpcStatus != null && grpcStatus != "0") {
                    val gMsg = frames.trailers["grpc-message"] ?: resp.header("grpc-message")
                        ?: (if (!web) runCatching { resp.trailers()["grpc-message"] }.getOrNull() else null) ?: "gRPC $grpcStatus"
                    // A status that is not an integer is reported with code -1.
                    throw StarlinkException(gMsg, grpcStatus.toIntOrNull() ?: -1)
                }

                // Only the first message is used; any later messages are ignored.
                val responseBytes = frames.messages.firstOrNull()
                    ?: throw StarlinkException("Réponse vide")
                val parsed = schema.parseResponse(responseBytes)
                // `status` absent ou sans code : zéro ; code non nul = erreur.
                val status = parsed.msg("status")
                // An application error can arrive with gRPC status 0, so the decoded status is
                // checked too.
                val code = status?.int("code") ?: 0
                if (code != 0) throw StarlinkException(status?.str("message") ?: "Erreur $code", code)
                parsed
            }
        } catch (e: IOException) {
            // Canal injoignable ou lecture impossible.
            throw StarlinkException(e.message ?: "Erreur réseau")
        }
    }
}
