/*
 * Serves canned responses, keyed by "METHOD /path", on the port written in BuildConfig.BASE_URL
 * and records every request it receives. A test registers routes with respond or signedIn,
 * exercises the app, then inspects requests or received. Any route not registered gets a 404 with
 * a JSON error. As a JUnit rule, it starts the server before each test and closes it after.
 */
package live.agentjack.noqueueeats.vendor

import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.headersOf
import org.junit.rules.ExternalResource

/** The vendor server where BuildConfig.BASE_URL points in tests: "METHOD /path" → response. */
class VendorServerRule : ExternalResource() {
    private val server = MockWebServer()
    private val responses = ConcurrentHashMap<String, MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // The key uses the encoded path without the query, so "GET /a?x=1" matches the
                // route "GET /a". Percent-encoded characters must be written encoded in the route.
                return responses["${request.method} ${request.url.encodedPath}"]
                    ?: MockResponse(code = 404, body = """{"error":"Not found"}""")
            }
        }
        server.start(URI(BuildConfig.BASE_URL).port)
    }

    /**
     * This is public so a test can close the server partway through to make later requests fail at
     * the connection.
     */
    public override fun after() = server.close()

    /**
     * The headers are alternating names and values for headersOf. Registering a route again
     * replaces its earlier response.
     */
    fun respond(route: String, code: Int, body: String, vararg headers: String) {
        responses[route] = MockResponse(code, headersOf(*headers), body)
    }

    fun signedIn() = respond("GET /api/mobile/vendor/profile", 200, """{"vendor":{"name":"Dosa Stand"}}""")

    fun received(route: String): List<RecordedRequest> =
        requests.filter { "${it.method} ${it.url.encodedPath}" == route }
}
