/*
 * Tests gRPC frame encoding and decoding, and how HttpGrpcTransport maps failures to errors, with
 * MockWebServer as the far end. GrpcFrames is checked on a message frame, a trailer frame and
 * malformed input. The transport is then run against canned replies in both gRPC-web and HTTP/2
 * prior-knowledge mode. Each failure is reduced to the code and message of its StarlinkException
 * and compared as one string.
 */
package com.mivilin.starlinkdev.net

import com.mivilin.starlinkdev.proto.Schema
import com.mivilin.starlinkdev.proto.put
import com.mivilin.starlinkdev.proto.sub
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.Headers.Companion.headersOf
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * gRPC framing, and how HttpGrpcTransport turns HTTP, gRPC and app statuses into errors. Under
 * Robolectric like the app: OkHttp's platform lookup outside it would break Conscrypt for later tests.
 */
@RunWith(RobolectricTestRunner::class)
class GrpcTest {
    private val schema = Schema.fromBytes(File("target/assets/starlink.desc").readBytes())

    @Test
    fun framesRoundTripParseTrailersAndRejectTruncation() {
        // The trailer text mixes key case, extra spaces, a bare newline and a line without a
        // colon, so the header parsing is exercised.
        val t = GrpcFrames.encode("grpc-status: 5\r\nGrpc-Message:  a:b \nnocolon\n".toByteArray())
        // Setting the high bit of the flag byte marks this frame as a gRPC-web trailer frame, not
        // a message.
        t[0] = 0x80.toByte()
        // The input is a message frame, the trailer frame, then two stray bytes. Those two are
        // fewer than a frame header and are ignored rather than reported as truncation.
        val d = GrpcFrames.decode(GrpcFrames.encode(byteArrayOf(1, 2, 3)) + t + byteArrayOf(0, 0))
        assertArrayEquals(byteArrayOf(1, 2, 3), d.messages.single())
        // Keys come back lowercased and values trimmed. A value keeps everything after the first
        // colon, and the line with no colon is dropped.
        assertEquals(mapOf("grpc-status" to "5", "grpc-message" to "a:b"), d.trailers)
        // The first input declares a 4-byte body but carries only 1; the second declares a length
        // far beyond its 5 bytes. Both must fail with the truncation message.
        for (bad in listOf(byteArrayOf(0, 0, 0, 0, 4, 1), byteArrayOf(0, -1, 0, 0, 0)))
            assertEquals("trame gRPC tronquée", runCatching { GrpcFrames.decode(bad) }.exceptionOrNull()?.message)
    }

    /** "code message" of the error the transport raises for [answer]; [web] = gRPC-web, else HTTP/2. */
    private fun error(web: Boolean, answer: MockResponse) = MockWebServer().use { srv ->
        if (!web) srv.protocols = listOf(Protocol.H2_PRIOR_KNOWLEDGE)
        // One canned answer is enough, since the transport makes a single call.
        srv.enqueue(answer)
        // The client reuses the server's protocol list, so in prior-knowledge mode it speaks
        // HTTP/2 without TLS; the last argument is passed empty.
        val t = HttpGrpcTransport(schema, OkHttpClient.Builder().protocols(srv.protocols).build(), srv.url("/").toString(), web, "")
        // The failure is cast to StarlinkException, so any other exception type fails the test
        // with a cast error.
        val e = runBlocking { runCatching { t.call(schema.request("get_status")) } }.exceptionOrNull() as StarlinkException
        "${e.code} ${e.message}"
    }

    @Test
    fun transportRaisesHttpGrpcAndAppStatuses() {
        // The same pairs serve as trailers in one case and as response headers in another.
        val denied = headersOf("grpc-status", "7", "grpc-message", "denied")
        // A dish_stow response that decodes cleanly but carries an application status of code 3,
        // which the transport must still raise.
        val app = schema.okResponse("dish_stow").toBuilder().sub("status") { put("code", 3); put("message", "bad") }.build()
        // A non-200 HTTP status is reported before any gRPC parsing, with the HTTP code as the
        // error code.
        assertEquals("500 HTTP 500", error(true, MockResponse().setResponseCode(500)))
        // An empty body, with grpc-status 7 carried in the HTTP/2 trailers.
        assertEquals("7 denied", error(false, MockResponse().setBody(Buffer()).setTrailers(denied)))
        // The same status sent in the headers, as a trailers-only reply, gives the same error.
        assertEquals("7 denied", error(false, MockResponse().setHeaders(denied)))
        // A gRPC-web trailer frame whose grpc-status is not a number yields code -1 and a message
        // naming the raw value.
        assertEquals("-1 gRPC x", error(true, MockResponse().setBody(Buffer().write(
            GrpcFrames.encode("grpc-status:x".toByteArray()).also { it[0] = -128 }))))
        // gRPC status 0 is not enough: the status field inside the decoded message is checked
        // next.
        assertEquals("3 bad", error(false, MockResponse().setBody(Buffer().write(GrpcFrames.encode(app.toByteArray())))
            .setTrailers(headersOf("grpc-status", "0"))))
        // An empty gRPC-web body with no status at all is reported as code 0 with an empty-reply
        // message.
        assertEquals("0 Réponse vide", error(true, MockResponse()))
    }
}
