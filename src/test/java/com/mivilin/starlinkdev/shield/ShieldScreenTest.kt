/*
 * Robolectric tests of the Shield DNS screen and of the VPN service's start. The first test drives
 * the on/off switch through the consent result and the started service intents. It then goes
 * through the resolver choice, custom and imported block lists and the query log, checking
 * ShieldState and Blocklist after each step. The second test replaces VpnService.Builder with a
 * shadow so no tunnel can be set up, then checks how the service and the screen react.
 */
package com.mivilin.starlinkdev.shield

import android.app.Activity
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.mivilin.starlinkdev.MainActivity
import host.SceneDriver
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*

/** Plus → Shield DNS; the service's failed start. */
@RunWith(RobolectricTestRunner::class)
class ShieldScreenTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Opens the screen from Plus each time, so every test starts on it.
    private fun ui() = SceneDriver(content = activity.composeContent!!).settle().click("Plus").click("Shield DNS")

    @Test fun switchResolverListsAndStatistics() = ui().use { ui ->
        val app = shadowOf(activity.application)
        // Robolectric's prepare() asks for consent.
        ui.click("Désactivé")
        // Answering the consent request with RESULT_OK lets the app go on and start the service.
        shadowOf(activity).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, null) }
        assertEquals(ShieldVpnService::class.java.name, app.nextStartedService.component!!.className)
        // The service does not really run here, so the running flag is set by hand to flip the
        // switch to Actif.
        ShieldState.running.value = true
        ui.settle().click("Actif")
        ShieldState.running.value = false
        // Switching off starts the service again, this time with the stop action.
        assertEquals(ShieldVpnService.ACTION_STOP, app.nextStartedService.action)

        ui.click("Quad9 (9.9.9.9)")
        // Picking a resolver changes the shared provider immediately.
        assertEquals(DohProvider.QUAD9, ShieldState.provider)
        ui.type("Domaines personnalisés", "mine.example.org").click("Enregistrer")
        // A saved custom domain also blocks its subdomains.
        assertTrue(Blocklist.isBlocked("x.mine.example.org"))
        MockWebServer().use { web ->
            web.enqueue(MockResponse().setBody("0.0.0.0 ads.one.com\nads.two.com\n"))
            // The served list mixes a hosts line and a plain name; both count toward the 2 domains
            // imported.
            ui.type("URL de la liste", web.url("/h").toString()).click("Importer").waitText("✓ 2 domaines importés")
        }
        assertTrue(ui.exists("2 domaines") && Blocklist.isBlocked("ads.two.com"))
        ui.click("Supprimer").waitText("Liste importée supprimée")
        // Deleting the imported list unblocks its names at once.
        assertTrue(ui.exists("0 domaines") && !Blocklist.isBlocked("ads.two.com"))

        // A blocked 5 ms query, recorded directly, appears in the on-screen log.
        ShieldState.record("ads.one.com", true, 5, true)
        ui.waitText("⛔ ads.one.com  5 ms").click("Remettre à zéro")
        // Resetting empties the log shown on screen.
        assertTrue(ui.exists("Aucune requête pour l'instant."))
    }

    // Swaps in the builder shadow below, for this test only.
    @Test @Config(shadows = [ShadowBuilder::class])
    fun refusedTunShowsTheError() = ui().use { ui ->
        ShieldState.error.value = null
        // The error was cleared just before, so the message waited for must come from this start,
        // which has no tunnel.
        val svc = Robolectric.buildService(ShieldVpnService::class.java).create().startCommand(0, 1).get()
        ui.waitText("Autorisation VPN refusée")
        // The service stops itself and leaves the running flag false.
        assertTrue(shadowOf(svc).isStoppedBySelf && !ShieldState.running.value)
    }

    /** establish() as without consent; android-all's add* need libcore's InetAddress. */
    @Implements(VpnService.Builder::class)
    class ShadowBuilder {
        /**
         * The builder being shadowed; each add* returns it so calls still chain.
         */
        @RealObject lateinit var b: VpnService.Builder
        @Implementation fun addAddress(a: String, p: Int) = b
        @Implementation fun addDnsServer(a: String) = b
        @Implementation fun addRoute(a: String, p: Int) = b
        @Implementation fun establish(): ParcelFileDescriptor? = null
    }
}
