// Host stand-in (not app code): a Starlink dish and Wi-Fi router on 127.0.0.1 for the app's real
// network code. Requests are decoded with the app's Schema and answered by the app's own simulator
// (DemoTransport), so the answers are computed, never canned.
package host

import com.google.protobuf.DynamicMessage
import com.mivilin.starlinkdev.net.DemoTransport
import com.mivilin.starlinkdev.net.GrpcFrames
import com.mivilin.starlinkdev.net.StarlinkException
import com.mivilin.starlinkdev.proto.Schema
import com.mivilin.starlinkdev.proto.payloadName
import kotlinx.coroutines.runBlocking
import okhttp3.Headers
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.InetAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Listens on 127.0.0.1 (also reachable as "localhost"):
 *  - dish:   [DISH_GRPC] 9200 native gRPC (HTTP/2 prior knowledge, status in HTTP/2 trailers),
 *            [DISH_WEB] 9201 gRPC-web (HTTP/1.1, status in a 0x80 trailer frame);
 *  - router: [ROUTER_GRPC] 9000 and [ROUTER_WEB] 9001, the same two dialects.
 * `POST /SpaceX.API.Device.Device/Handle` takes a framed `Request` and answers a framed `Response`
 * produced by [dish] or [router]: one simulator per device, shared by its two ports (a stow sent on
 * 9200 is seen on 9201). A [StarlinkException] from the simulator becomes grpc-status = its code
 * (2 = UNKNOWN when 0) with grpc-message = its message and no message frame.
 *
 * @param ports which of the four listeners to start (a device left out is unreachable).
 */
class DishServer(
    val schema: Schema,
    ports: Set<Int> = ALL_PORTS,
) : AutoCloseable {

    /** The simulators behind the dish ports and the router ports. */
    val dish = DemoTransport(schema, DemoTransport.Role.DISH)
    val router = DemoTransport(schema, DemoTransport.Role.ROUTER)

    private val servers = LinkedHashMap<Int, MockWebServer>()
    private val counts = ConcurrentHashMap<Int, AtomicInteger>()
    private val commands = ConcurrentHashMap<Int, MutableList<String>>()

    init {
        require(ports.all { it in ALL_PORTS }) { "ports must be among $ALL_PORTS: $ports" }
        try {
            for (port in ALL_PORTS.filter { it in ports }) {
                counts[port] = AtomicInteger()
                commands[port] = Collections.synchronizedList(ArrayList())
                val web = port == DISH_WEB || port == ROUTER_WEB
                val device = if (port == DISH_GRPC || port == DISH_WEB) dish else router
                val server = MockWebServer()
                if (!web) server.protocols = listOf(Protocol.H2_PRIOR_KNOWLEDGE)
                server.dispatcher = DeviceDispatcher(port, device, web)
                server.start(InetAddress.getByName(HOST), port)
                servers[port] = server
            }
        } catch (e: Throwable) {
            close()
            throw e
        }
    }

    /** The ports actually listening. */
    val ports: Set<Int> get() = servers.keys.toSet()

    /** Requests received on [port] (any path; 0 for a port not started). */
    fun count(port: Int): Int = counts[port]?.get() ?: 0

    /** The commands (Request payload names, e.g. "get_status", "dish_stow") received on [port], in order. */
    fun commands(port: Int): List<String> = commands[port]?.let { synchronized(it) { it.toList() } } ?: emptyList()

    /** `http://127.0.0.1:<port>/SpaceX.API.Device.Device/Handle` */
    fun url(port: Int): String = "http://$HOST:$port$PATH"

    override fun close() {
        for (s in servers.values) runCatching { s.shutdown() }
        servers.clear()
    }

    private inner class DeviceDispatcher(
        private val port: Int,
        private val device: DemoTransport,
        private val web: Boolean,
    ) : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            counts.getValue(port).incrementAndGet()
            if (request.path?.substringBefore('?') != PATH) return MockResponse().setResponseCode(404)
            if (request.method != "POST") return MockResponse().setResponseCode(405)
            val answer: ByteArray = try {
                val frames = GrpcFrames.decode(request.body.readByteArray())
                val bytes = frames.messages.firstOrNull() ?: throw StarlinkException("Requête sans message", 3)
                val req = DynamicMessage.parseFrom(schema.request, bytes)
                commands.getValue(port).add(req.payloadName() ?: "")
                val resp = runBlocking { device.call(req) }
                resp.toByteArray()
            } catch (e: StarlinkException) {
                return error(if (e.code == 0) 2 else e.code, e.message ?: "")
            } catch (e: Exception) {
                return error(13, "${e.javaClass.simpleName}: ${e.message}") // INTERNAL
            }
            val frame = GrpcFrames.encode(answer)
            return if (web) {
                base().setBody(Buffer().write(frame).write(trailerFrame(0, null)))
            } else {
                base().setBody(Buffer().write(frame)).setTrailers(Headers.Builder().add("grpc-status", "0").build())
            }
        }

        private fun base(): MockResponse = MockResponse()
            .setHeader("content-type", if (web) "application/grpc-web+proto" else "application/grpc")

        private fun error(code: Int, message: String): MockResponse {
            if (web) return base().setBody(Buffer().write(trailerFrame(code, message)))
            val status = Headers.Builder()
                .add("grpc-status", code.toString())
                .addUnsafeNonAscii("grpc-message", message.replace('\r', ' ').replace('\n', ' '))
                .build()
            return base().setBody(Buffer()).setTrailers(status)
        }

        /** gRPC-web trailer frame: flag 0x80, 4-byte big-endian length, "key:value\r\n" lines (UTF-8). */
        private fun trailerFrame(code: Int, message: String?): ByteArray {
            val text = buildString {
                append("grpc-status:").append(code).append("\r\n")
                if (message != null) append("grpc-message:").append(message.replace("\r", " ").replace("\n", " ")).append("\r\n")
            }
            val frame = GrpcFrames.encode(text.toByteArray(Charsets.UTF_8))
            frame[0] = 0x80.toByte()
            return frame
        }
    }

    companion object {
        const val HOST = "127.0.0.1"
        const val PATH = "/SpaceX.API.Device.Device/Handle"
        const val DISH_GRPC = 9200
        const val DISH_WEB = 9201
        const val ROUTER_GRPC = 9000
        const val ROUTER_WEB = 9001
        val ALL_PORTS: Set<Int> = linkedSetOf(DISH_GRPC, DISH_WEB, ROUTER_GRPC, ROUTER_WEB)
        val DISH_PORTS: Set<Int> = linkedSetOf(DISH_GRPC, DISH_WEB)
        val ROUTER_PORTS: Set<Int> = linkedSetOf(ROUTER_GRPC, ROUTER_WEB)

        // MockWebServer logs every request at INFO and the app polls every few seconds: keep it to
        // warnings. Held here because java.util.logging keeps loggers (and their level) only weakly.
        private val quiet: Logger = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }
    }
}
