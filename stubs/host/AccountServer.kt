// Stand-in, plain: the Starlink account web API (a sign-in service that cannot be had here), on 127.0.0.1.
package host

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress

/**
 * Answers every request from the request itself: a missing or unknown Bearer token gets 401, a
 * path outside /api/ gets 404, anything else 200 with a JSON echo of the path and the account.
 * No business data is held here.
 */
class AccountServer(private val tokens: Set<String>) : AutoCloseable {
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** Base address of the stand-in, e.g. http://127.0.0.1:41234 */
    val baseUrl: String = server.url("/").toString().trimEnd('/')

    private fun answer(request: RecordedRequest): MockResponse {
        val token = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)
        if (token == null || token !in tokens) return json(401, JSONObject().put("error", "jeton refusé"))
        val path = request.requestUrl?.encodedPath ?: "/"
        if (!path.startsWith("/api/")) return json(404, JSONObject().put("error", "chemin inconnu : $path"))
        val items = JSONArray().put(JSONObject().put("id", 1).put("path", path))
        return json(
            200,
            JSONObject()
                .put("path", path)
                .put("method", request.method)
                .put("account", token.take(4) + "…")
                .put("items", items),
        )
    }

    private fun json(code: Int, body: JSONObject): MockResponse =
        MockResponse()
            .setResponseCode(code)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(body.toString())

    override fun close() = server.shutdown()
}
