// Stand-in for the MTAPI (mt5.mtapi.io) behind MtApiService: ConnectEx checks the demo accounts of
// stubs/mt_accounts.json and issues tokens, AccountSummary answers for a token, OrderSend records orders.
package stubs

import com.google.gson.Gson
import com.renvidor.myapplication.api.AccountSummaryResponse
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

object MtApiStub {
    data class Account(val login: String, val password: String, val server: String, val name: String, val leverage: Int)
    data class Order(val ticket: Long, val login: String, val symbol: String, val operation: String,
                     val volume: Double, val sl: Double?, val tp: Double?, val comment: String)

    private const val FIRST_TICKET = 100001L
    private val gson = Gson()
    private val tokens = ConcurrentHashMap<String, Account>()
    private val recorded = CopyOnWriteArrayList<Order>()
    private val nextTicket = AtomicLong(FIRST_TICKET)

    /** Read-only snapshot of the orders recorded so far. */
    val orders: List<Order> get() = recorded.toList()

    private val server by lazy {
        newServer(mapOf(
            "GET ConnectEx" to { ex ->
                val q = ex.query()
                val accounts = gson.fromJson(dataFile("mt_accounts.json").readText(), Array<Account>::class.java)
                val acc = accounts.firstOrNull {
                    it.login == q["user"]?.trim() && it.password == q["password"] &&
                        it.server.equals(q["server"]?.trim(), ignoreCase = true)
                }
                if (acc == null) text("error: invalid account or password")
                else UUID.randomUUID().toString().also { tokens[it] = acc }.let(::text)
            },
            "GET AccountSummary" to { ex ->
                val acc = tokens[ex.query()["id"] ?: ""]
                if (acc == null) Reply(404, """{"error":"unknown token"}""")
                else Reply(200, gson.toJson(AccountSummaryResponse(acc.login, acc.name, acc.server, acc.leverage)))
            },
            "GET OrderSend" to { ex ->
                val q = ex.query()
                val acc = tokens[q["id"] ?: ""]
                val volume = q["volume"]?.trim()?.toDoubleOrNull()
                when {
                    acc == null -> text("error: unknown token")
                    volume == null || volume.isNaN() || volume <= 0.0 -> text("error: invalid volume")
                    else -> {
                        val ticket = nextTicket.getAndIncrement()
                        recorded.add(Order(ticket, acc.login, q["symbol"] ?: "", q["operation"] ?: "", volume,
                            q["stoploss"]?.toDoubleOrNull(), q["takeprofit"]?.toDoubleOrNull(), q["comment"] ?: ""))
                        text(ticket.toString())
                    }
                }
            }
        ))
    }
    val port: Int get() = server.address.port

    fun reset() { recorded.clear(); tokens.clear(); nextTicket.set(FIRST_TICKET) }

    private fun text(body: String) = Reply(200, body, "text/plain")
}
