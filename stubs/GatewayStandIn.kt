// Stand-in for the payment-gateway backend, a server that can't be had here: a small HTTP server on
// 127.0.0.1 that serves the paths the SDK builds and computes each answer from the request and its
// own state. Starting it points the SDK's base URL at it. Used by the tests and the example.
package stubs

import app.network.ApiHost
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.Collections
import java.util.concurrent.Executors

class GatewayStandIn : AutoCloseable {

    /** The merchant's sdkStartupConfig, sent by the config API. */
    var startupConfig = JSONObject()
    var configFails = false

    var available = true
    var availabilityCode = "SUCCESS"
    var availabilityDelayMs = 0L

    /** Saved instruments and the data for the SDK, sent once a user has given consent. */
    var savedInstruments = JSONArray()
    var dataForSdk = JSONObject()

    var ingestionFails = false
    val ingestedBatches: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val orders = Collections.synchronizedMap(HashMap<String, Pair<String, Long>>())
    private val consentedMappingIds = Collections.synchronizedSet(HashSet<String>())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        System.setProperty(ApiHost.BASE_URL_PROPERTY, baseUrl)
    }

    /** Creates an order and the token a merchant pays it with. */
    fun createOrder(orderId: String, amount: Long): String =
        "TOKEN-$orderId-${orders.size}".also { orders[it] = orderId to amount }

    fun grantConsent(mappingId: String) {
        consentedMappingIds += mappingId
    }

    override fun close() {
        server.stop(0)
        System.clearProperty(ApiHost.BASE_URL_PROPERTY)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.bufferedReader().readText()
        calls += "${exchange.requestMethod} $path"
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().substringAfter(' ')
        when {
            path.matches(Regex("/apis/pg-meta/apis/sdk/v3/merchants/[^/]+/config")) ->
                if (configFails) reply(exchange, 500, JSONObject().put("code", "INTERNAL_SERVER_ERROR"))
                else reply(exchange, 200, JSONObject().put("code", "SUCCESS").put("data", JSONObject().put("sdkStartupConfig", startupConfig)))

            path == "/v3/availabilitycheck" -> {
                Thread.sleep(availabilityDelayMs)
                reply(exchange, 200, JSONObject().put("available", available).put("responseCode", availabilityCode))
            }

            path.endsWith("/v2/sdk/pay") -> pay(exchange, orders[token], JSONObject(body).getJSONObject("paymentMode"), path.contains("/checkout/"))

            path.endsWith("/instruments/v1/sdk/saved") ->
                if (orders[token] == null) reply(exchange, 401, JSONObject().put("code", "INVALID_TOKEN"))
                else instruments(exchange, JSONObject(body).optString("mappingId"))

            path == "/apis/pg-ingestion/client/v1/events/batch" ->
                if (ingestionFails) reply(exchange, 503, JSONObject().put("code", "UNAVAILABLE"))
                else {
                    ingestedBatches += JSONObject(body)
                    reply(exchange, 200, JSONObject().put("success", true))
                }

            else -> reply(exchange, 404, JSONObject().put("code", "NOT_FOUND"))
        }
    }

    private fun pay(exchange: HttpExchange, order: Pair<String, Long>?, paymentMode: JSONObject, checkout: Boolean) {
        if (order == null) return reply(exchange, 401, JSONObject().put("code", "INVALID_TOKEN"))
        val (orderId, amount) = order
        val type = paymentMode.getString("type")
        val answer = JSONObject().put("paymentModeType", type)
        val upiUrl = "upi://pay?pa=merchant@valdano&am=${amount / 100}.${"%02d".format(amount % 100)}&tr=$orderId"
        when {
            checkout && type == "PAY_PAGE" -> answer.put("redirectUrl", "$baseUrl/checkout/pay?orderId=$orderId")
            checkout -> return reply(exchange, 400, JSONObject().put("code", "BAD_REQUEST"))
            type == "UPI_INTENT" || type == "PPE_INTENT" -> answer.put("intentUrl", upiUrl)
            type == "UPI_COLLECT" -> answer.put("collectTo", paymentMode.getJSONObject("details").toString())
            type == "NET_BANKING" ->
                answer.put("redirectUrl", "$baseUrl/netbanking/${paymentMode.getString("bankId")}?orderId=$orderId")
            else -> return reply(exchange, 400, JSONObject().put("code", "UNSUPPORTED_PAYMENT_MODE"))
        }
        reply(exchange, 200, answer)
    }

    private fun instruments(exchange: HttpExchange, mappingId: String) {
        val answer = if (mappingId in consentedMappingIds) {
            JSONObject().put("type", "SAVED_INSTRUMENTS").put("instrumentList", savedInstruments).put("dataForSdk", dataForSdk)
        } else {
            JSONObject().put("type", "CONSENT_NOT_GRANTED")
                .put("intentUrl", "ppe://linkinstruments?mappingId=" + URLEncoder.encode(mappingId, "UTF-8"))
        }
        reply(exchange, 200, answer)
    }

    private fun reply(exchange: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
