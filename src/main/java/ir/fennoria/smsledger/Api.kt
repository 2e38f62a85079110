/*
 * Sends JSON over HTTP to the server and maps each reply onto an ApiResult. call returns a status
 * code, a parsed body and a network tag. Each endpoint method then picks the value or an error
 * string: "network", an error text sent by the server, "unauthorized" or "server". state() turns a
 * reply body into ServerState, filling in defaults for missing fields.
 */
package ir.fennoria.smsledger

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

const val SERVER_URL = "https://id.sms-server.example/smsl"

/** Mirrors the SMS Ledger server. */
object Api {
    private fun call(method: String, path: String, body: JSONObject?, token: String? = null):
        Triple<Int, JSONObject?, String?> {
        return try {
            val c = (URL(System.getProperty("smsl.server", SERVER_URL) + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 10000
                readTimeout = 10000
                setRequestProperty("Content-Type", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                // Setting doOutput before writing the body is what allows the POST payload to be
                // sent.
                if (body != null) { doOutput = true; outputStream.use { it.write(body.toString().toByteArray()) } }
            }
            val code = c.responseCode
            // Non-2xx replies are read from the error stream so the server's error JSON is still
            // parsed; a body that is not JSON becomes null.
            val text = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }
            Triple(code, text?.let { runCatching { JSONObject(it) }.getOrNull() }, null)
        } catch (e: Exception) {
            // Any exception, including a 10 s timeout, gives code 0 and the "network" tag.
            Triple(0, null, "network")
        }
    }

    private fun state(o: JSONObject) = ServerState(
        token = o.optString("token").ifEmpty { null },
        trialStart = o.optLong("trialStart"),
        paidUntil = o.optLong("paidUntil"),
        paywallStart = o.optLong("paywallStart"),
        trialDays = o.optLong("trialDays", 30),
        serverTime = o.optLong("serverTime"))

    fun requestCode(phone: String): ApiResult<Boolean> {
        val (code, b, net) = call("POST", "/v1/otp/request", JSONObject().put("phone", phone))
        if (net != null || code == 0) return ApiResult(null, "network")
        // When the server omits retryAfter, it defaults to 60 on success and 0 on failure; a reply
        // of {"error":""} is reported as "server".
        return if (code == 200) ApiResult(true, null, b?.optInt("retryAfter", 60) ?: 60)
        else ApiResult(null, b?.optString("error").orEmpty().ifEmpty { "server" }, b?.optInt("retryAfter", 0) ?: 0)
    }

    fun verify(phone: String, codeText: String): ApiResult<ServerState> {
        val (code, b, net) = call("POST", "/v1/otp/verify", JSONObject().put("phone", phone).put("code", codeText))
        if (net != null || code == 0) return ApiResult(null, "network")
        return if (code == 200 && b != null) ApiResult(state(b))
        else ApiResult(null, b?.optString("error").orEmpty().ifEmpty { "server" })
    }

    fun config(): ApiResult<ServerState> {
        val (code, b, net) = call("GET", "/v1/config", null)
        if (net != null || code == 0) return ApiResult(null, "network")
        return if (code == 200 && b != null) ApiResult(state(b)) else ApiResult(null, "server")
    }

    fun me(token: String): ApiResult<ServerState> {
        val (code, b, net) = call("GET", "/v1/me", null, token)
        if (net != null || code == 0) return ApiResult(null, "network")
        return if (code == 200 && b != null) ApiResult(state(b))
        else ApiResult(null, if (code == 401) "unauthorized" else "server")
    }
}
