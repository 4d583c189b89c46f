/*
 * Walks the way into the app: the welcome screen, the login form, the subscription popup for
 * unpaid accounts, and the three ways past it once payment shows up. PortalStub.markPaid decides
 * which email and mentor pair counts as paid, so each test flips it at the moment the app should
 * see the change. The permission test checks that a denied notification request is not repeated
 * when the activity resumes.
 */
package com.renvidor.myapplication

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.PortalStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignInTest {
    @get:Rule
    val rule = appComposeRule(Dispatchers.Main)

    @Before
    fun setUp() = freshStart()

    /**
     * Opens the login form from the welcome screen, fills MENTOR ID and EMAIL, and submits.
     */
    private fun signIn(mentor: String, email: String) {
        rule.click("START NOW")
        rule.onNodeWithText("MENTOR ID").performTextInput(mentor)
        rule.onNodeWithText("EMAIL").performTextInput(email)
        rule.click("SIGN IN")
    }

    @Test
    fun welcomeLeadsToLogin() {
        launchApp()
        rule.awaitText("START NOW")
        rule.click("START NOW")
        rule.awaitText("MENTOR ID")
        assertTrue(rule.shows("SIGN IN"))
    }

    @Test
    fun deniedNotificationPermissionIsNotAskedAgainOnResume() {
        val controller = launchApp()
        rule.awaitText("START NOW")
        val asked = shadowOf(controller.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // Feeds the denial back with the request code of the recorded request.
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        controller.pause().resume()
        rule.waitForIdle()
        // The same object as before means no new permission request was made on resume.
        assertSame(asked, shadowOf(controller.get()).lastRequestedPermission)
    }

    @Test
    fun savedUserStartsOnDashboard() {
        signedIn()
        launchApp()
        rule.awaitText("DASHBOARD")
        assertTrue(!rule.shows("START NOW"))
    }

    @Test
    fun paidLoginOpensDashboardAndIsRemembered() {
        PortalStub.markPaid("ann@example.com", "mentor1")
        val first = launchApp()
        rule.awaitText("START NOW")
        // Signs in with a mixed-case email while the paid record is lower case; the stored email
        // must be lower case too.
        signIn("mentor1", "Ann@Example.com")
        rule.awaitText("DASHBOARD")
        first.pause().stop().destroy()
        assertEquals("ann@example.com", prefs().getString("user_email", null))
        // A second launch with the saved login goes straight to the dashboard.
        launchApp()
        rule.awaitText("DASHBOARD")
    }

    @Test
    fun unpaidLoginShowsPopupAndRetryServiceSignsIn() {
        launchApp()
        rule.awaitText("START NOW")
        signIn("mentor1", "bob@example.com")
        rule.awaitText("SUBSCRIPTION REQUIRED")
        // The popup shows the email as plain text, not only inside the form's input.
        rule.onNode(hasText("bob@example.com") and !hasSetTextAction()).assertExists()
        assertTrue(!rule.shows("DASHBOARD"))

        rule.click("SUBSCRIBE")
        // SUBSCRIBE checks again and, with the account still unpaid, keeps the popup and shows
        // this toast.
        rule.settle { ShadowToast.getTextOfLatestToast() == "Still inactive. Please wait a moment for payment processing." }
        assertTrue(rule.shows("SUBSCRIPTION REQUIRED"))

        rule.click("RETRY")
        // RETRY must have started SubscriptionVerificationService, carrying the email as an extra.
        val started = shadowOf(app).nextStartedService
        assertEquals(SubscriptionVerificationService::class.java.name, started.component!!.className)
        assertEquals("bob@example.com", started.getStringExtra("email"))
        PortalStub.markPaid("bob@example.com", "mentor1")
        // Robolectric only records started services, so the service is built from the captured
        // intent and started by hand after payment is marked.
        Robolectric.buildService(SubscriptionVerificationService::class.java, started).create().startCommand(0, 1)
        rule.awaitText("DASHBOARD")
        val notes = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
        assertTrue(notes.any { it.extras.getString("android.title")!!.contains("Access Activated") })
    }

    @Test
    fun paymentReturnLinkSignsInOncePaid() {
        val controller = launchApp()
        rule.awaitText("START NOW")
        signIn("mentor1", "cat@example.com")
        rule.awaitText("SUBSCRIPTION REQUIRED")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("tradenest://payfast/success"))

        controller.newIntent(link)
        // The success link alone does not sign in while the account is unpaid.
        rule.idleFor(1500)
        assertTrue(rule.shows("SUBSCRIPTION REQUIRED"))

        PortalStub.markPaid("cat@example.com", "mentor1")
        // The account is paid now, but a cancel link must still not sign in.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tradenest://payfast/cancel")))
        rule.idleFor(1500)
        assertTrue(rule.shows("SUBSCRIPTION REQUIRED"))

        // The same success link signs in once payment is recorded.
        controller.newIntent(link)
        rule.awaitText("DASHBOARD")
    }
}
