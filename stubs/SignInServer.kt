/*
 * Stand-in for the sign-in and trial server (a sign-in service is not rebuilt here): a small HTTP
 * server on loopback with the four endpoints Api calls. It prints each one-time code on its
 * console, verify checks it and gives a token, config and me give the trial state. It never
 * answers free mode nor paid.
 */
package ir.fennoria.smsledger

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONObject

class SignInServer(private val trialStart: Long = System.currentTimeMillis(), port: Int = 0) {
    val codes = mutableMapOf<String, String>()
    private val sentAt = mutableMapOf<String, Long>()
    private val tokens = mutableMapOf<String, String>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun state() = JSONObject().put("trialStart", trialStart).put("paywallStart", trialStart)
        .put("trialDays", 30).put("paidUntil", 0).put("serverTime", System.currentTimeMillis())

    private fun handle(ex: HttpExchange) {
        val text = ex.requestBody.bufferedReader().readText()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val phone = body.optString("phone")
        val (code, reply) = when (ex.requestURI.path) {
            "/v1/otp/request" -> {
                val left = ((sentAt[phone] ?: 0L) + 60_000 - System.currentTimeMillis()) / 1000
                if (left > 0) 429 to JSONObject().put("error", "تا $left ثانیه دیگر دوباره بخواهید").put("retryAfter", left)
                else {
                    val c = (100000..999999).random().toString()
                    codes[phone] = c; sentAt[phone] = System.currentTimeMillis()
                    println("one-time code for $phone: $c")
                    200 to JSONObject().put("retryAfter", 60)
                }
            }
            "/v1/otp/verify" ->
                if (codes[phone] == null || codes[phone] != body.optString("code")) 400 to JSONObject().put("error", "کد نادرست است")
                else {
                    codes.remove(phone)
                    val t = UUID.randomUUID().toString(); tokens[t] = phone
                    200 to state().put("token", t)
                }
            "/v1/config" -> 200 to state()
            "/v1/me" ->
                if (tokens.containsKey(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))) 200 to state()
                else 401 to JSONObject().put("error", "unauthorized")
            else -> 404 to JSONObject().put("error", "not found")
        }
        val bytes = reply.toString().toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
