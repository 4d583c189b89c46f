/*
 * Tests which portal answers AppRepository.checkSubscription treats as active, and how it falls
 * back across endpoints, using an in-process HTTP server scripted per case. portal starts the
 * server on a free port, points api.base.url at it and builds a fresh repository, so each case
 * sees only its own script. A positive check must store the normalised email and a mentor id; a
 * negative one stores nothing. Between cases the server is stopped and preferences are cleared.
 */
package com.renvidor.myapplication

import com.renvidor.myapplication.data.AppRepository
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.net.InetSocketAddress

/** The rules AppRepository.checkSubscription rests on, against a portal that answers as scripted. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SubscriptionRulesTest {
    private var server: HttpServer? = null

    /** Answers each path with its scripted JSON (query "mentor_id=" included when scripted so); else HTTP 500. */
    private fun portal(vararg answers: Pair<String, String>): AppRepository {
        // Keys are paths without the leading slash, optionally followed by ? and the first query
        // parameter.
        val script = answers.toMap()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val path = ex.requestURI.path.trimStart('/')
                // Tries the path plus its first query parameter, then the bare path. For example,
                // the query "mentor_id=&email=x" on api/public/check-subscription gives the key
                // "api/public/check-subscription?mentor_id=". With no query, the first key ends in
                // "?null" and matches no script.
                val body = script["$path?${ex.requestURI.rawQuery?.substringBefore('&')}"] ?: script[path]
                val bytes = (body ?: "{}").toByteArray()
                // Unscripted paths answer 500 with the body "{}".
                ex.sendResponseHeaders(if (body == null) 500 else 200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        // Port 0 lets the system choose a free port; the repository built next is expected to call
        // this address.
        System.setProperty("api.base.url", "http://127.0.0.1:${server!!.address.port}/")
        return AppRepository(app)
    }

    @After
    fun tearDown() {
        server?.stop(0)
        freshStart()
    }

    private fun saved() = prefs().getString("user_email", null) to prefs().getString("mentor_id", null)

    @Test
    fun whichAnswersCountAsActive() {
        val inactive = """{"success": true, "status": "pending", "active": false, "activated": false}"""
        var repo = portal(
            "check_status.php" to """{"success": "success", "status": "pending", "isActivated": false}""",
            "check_subscription.php" to inactive, "api/public/check-subscription" to inactive,
            "admin/api/check_subscription.php" to """{"success": 0, "status": "active"}""",
            "admin/api/subscription_status.php" to inactive
        )
        // Only one endpoint answers status active, and with success 0, yet the check passes. The
        // email is trimmed and lower-cased, while the mentor is only trimmed.
        assertTrue(runBlocking { repo.checkSubscription(" Mentor7 ", " Ann@Example.COM ") })
        assertEquals("ann@example.com" to "Mentor7", saved())

        server!!.stop(0)
        prefs().edit().clear().commit()
        repo = portal(
            "check_status.php" to """{"success": 1, "ea_status": "ACTIVE"}""",
        )
        // ea_status ACTIVE counts, and a blank mentor is stored as admin.
        assertTrue(runBlocking { repo.checkSubscription("", "bob@example.com") })
        assertEquals("bob@example.com" to "admin", saved())

        server!!.stop(0)
        prefs().edit().clear().commit()
        repo = portal(
            "check_status.php" to """{"success": true, "status": "pending"}""",
            "check_subscription.php" to """{"success": true}""",
            "api/public/check-subscription" to """{"success": "1", "status": "expired"}""",
            "admin/api/check_subscription.php" to """{"success": false, "activated": false}""",
            "admin/api/subscription_status.php" to """{"message": "active"}""",
            "validate_license.php" to """{"success": false, "status": "refused", "message": "refused"}"""
        )
        // None of these answers counts: status pending or expired, a bare success, "active" only
        // as a message, and a refused licence.
        assertFalse(runBlocking { repo.checkSubscription("mentor1", "cat@example.com") })
        assertNull(saved().first)
    }

    @Test
    fun fallsBackWhenEndpointsFail() {
        var repo = portal("admin/api/subscription_status.php" to """{"activated": true, "mentor": "m9"}""")
        // Every other endpoint fails with 500, and the stored mentor comes from the answer, m9,
        // not from the one passed in.
        assertTrue(runBlocking { repo.checkSubscription("mentor1", "dan@example.com") })
        assertEquals("dan@example.com" to "m9", saved())

        server!!.stop(0)
        prefs().edit().clear().commit()
        repo = portal("api/public/check-subscription?mentor_id=" to """{"active": true}""")
        // Only a request whose first query parameter is an empty mentor_id gets an answer, and the
        // stored mentor is then empty.
        assertTrue(runBlocking { repo.checkSubscription("mentor1", "eve@example.com") })
        assertEquals("eve@example.com" to "", saved())

        server!!.stop(0)
        prefs().edit().clear().commit()
        repo = portal()
        // With every endpoint failing, the check is false and nothing is stored.
        assertFalse(runBlocking { repo.checkSubscription("mentor1", "fay@example.com") })
        assertNull(saved().first)
    }
}
