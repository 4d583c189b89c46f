// Stand-in for the portal API behind ApiService: subscription checks (inactive unless a test marks an email
// paid in-process), a licence server that always refuses, per-key signals with read marks, the forex news
// calendar (stubs/forex_news.json) and a plain stand-in for the AI chart analyser.
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.renvidor.myapplication.api.NewsItem
import com.renvidor.myapplication.api.ReadSignalRequest
import com.renvidor.myapplication.api.TradeSignal
import com.sun.net.httpserver.HttpExchange
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import kotlin.math.abs

object PortalStub {
    private val gson = GsonBuilder().serializeNulls().create()
    private val paid = ConcurrentHashMap<String, MutableSet<String>>()          // email -> mentor ids
    private val signals = ConcurrentHashMap<String, CopyOnWriteArrayList<TradeSignal>>()
    private val read = ConcurrentHashMap.newKeySet<Pair<String, Int>>()

    private val server by lazy {
        newServer(mapOf(
            "GET check_status.php" to { ex -> checkStatus(ex.query()["email"]) },
            "POST check_subscription.php" to { ex ->
                val o = JsonParser.parseString(ex.bodyText()).asJsonObject
                subscription(o.str("email"), o.str("mentor_id"))
            },
            "GET api/public/check-subscription" to ::subscriptionGet,
            "GET admin/api/check_subscription.php" to ::subscriptionGet,
            "GET admin/api/subscription_status.php" to ::subscriptionGet,
            "POST validate_license.php" to { ex ->
                ex.bodyText()
                json(mapOf("success" to false, "status" to "refused", "message" to "License key refused"))
            },
            "GET get_signals.php" to { ex -> getSignals(ex.query()) },
            "POST mark_signals_read.php" to { ex -> markRead(gson.fromJson(ex.bodyText(), ReadSignalRequest::class.java)) },
            "POST api/public/analyze-chart" to { ex -> analyze(JsonParser.parseString(ex.bodyText()).asJsonObject) },
            "GET forex_news.php" to { _ ->
                val items = gson.fromJson(dataFile("forex_news.json").readText(), Array<NewsItem>::class.java)
                json(mapOf("success" to true, "news" to items.toList()))
            }
        ))
    }
    val port: Int get() = server.address.port

    fun markPaid(email: String, mentorId: String) {
        paid.computeIfAbsent(norm(email)) { ConcurrentHashMap.newKeySet() }.add(mentorId.trim())
    }

    fun putSignal(key: String, signal: TradeSignal) {
        signals.computeIfAbsent(key) { CopyOnWriteArrayList() }.add(signal)
    }

    fun isRead(key: String, id: Int): Boolean = (key to id) in read

    fun reset() { paid.clear(); signals.clear(); read.clear() }

    private fun norm(email: String?) = (email ?: "").trim().lowercase()
    private fun json(value: Any) = Reply(200, gson.toJson(value))
    private fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    /** The mentor an email is paid under, for a blank or matching mentor id; null when not paid. */
    private fun paidMentor(email: String?, mentorId: String?): String? {
        val mentors = paid[norm(email)] ?: return null
        val m = (mentorId ?: "").trim()
        return if (m.isEmpty()) mentors.firstOrNull() else mentors.firstOrNull { it == m }
    }

    private fun checkStatus(email: String?): Reply {
        val active = paid.containsKey(norm(email)) && norm(email).isNotEmpty()
        val s = if (active) "active" else "inactive"
        return json(mapOf("success" to true, "status" to s, "message" to "Account $s",
            "ea_status" to s, "isActivated" to active))
    }

    private fun subscriptionGet(ex: HttpExchange): Reply = ex.query().let { subscription(it["email"], it["mentor_id"]) }

    private fun subscription(email: String?, mentorId: String?): Reply {
        val mentor = paidMentor(email, mentorId)
        return if (mentor != null)
            json(mapOf("success" to true, "status" to "active", "active" to true, "activated" to true,
                "mentor" to mentor, "message" to "Subscription active"))
        else
            json(mapOf("success" to true, "status" to "inactive", "active" to false, "activated" to false,
                "mentor" to null, "message" to "No active subscription"))
    }

    private fun getSignals(q: Map<String, String>): Reply {
        val key = q["key"] ?: ""
        val limit = q["limit"]?.toIntOrNull()?.coerceAtLeast(0) ?: Int.MAX_VALUE
        val unread = signals[key].orEmpty().filter { (key to it.id) !in read }.take(limit)
        return json(mapOf("success" to true, "count" to unread.size, "signals" to unread))
    }

    private fun markRead(req: ReadSignalRequest): Reply {
        req.ids.forEach { read.add(req.key to it) }
        return json(mapOf("success" to true, "status" to "ok", "message" to "Marked ${req.ids.size} signal(s) read"))
    }

    private fun analyze(req: JsonObject): Reply {
        val symbol = req.str("symbol") ?: ""
        val raw = (req.str("imageBase64") ?: "").trim().let { if (it.startsWith("data:")) it.substringAfter(",") else it }
        val bytes = try {
            Base64.getDecoder().decode(raw.filterNot { it.isWhitespace() })
        } catch (e: IllegalArgumentException) { ByteArray(0) }
        if (bytes.isEmpty()) return json(mapOf("success" to false, "symbol" to symbol, "error" to "Empty chart image"))
        val half = bytes.size / 2
        fun mean(from: Int, to: Int) = if (to <= from) 0.0 else (from until to).sumOf { bytes[it].toInt() and 0xFF } / (to - from).toDouble()
        val first = mean(0, half)
        val second = mean(half, bytes.size)
        val direction = if (second >= first) "BUY" else "SELL"
        val crc = CRC32().apply { update(bytes) }.value
        val confidence = (1 + (abs(second - first) * 49 / 255).toInt() + (crc % 50).toInt()).coerceIn(1, 99)
        val analysis = "Stand-in analysis of $symbol (${req.str("timeframe")}) for session ${req.str("session")}, " +
            "mode ${req.str("mode")}: ${bytes.size} image bytes, first-half mean %.1f vs second-half mean %.1f -> $direction."
                .format(first, second)
        return json(mapOf("success" to true, "symbol" to symbol, "direction" to direction, "confidence" to confidence,
            "entry" to null, "sl" to null, "tp" to null, "analysis" to analysis, "error" to null))
    }
}
