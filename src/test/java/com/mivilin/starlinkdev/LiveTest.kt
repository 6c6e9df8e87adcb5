/*
 * Robolectric tests that start MainActivity, drive its Compose content through SceneDriver, and
 * point the app controller at local servers. DishServer serves the dish and router, and a
 * MockWebServer speaking gRPC over HTTP/2 is used for event analysis. The tests cover connecting
 * and probing, the exact polling order, the journal's order and export, the widget, and the events
 * logged when successive statuses differ. Every test gets a fresh activity whose controller has
 * the dish and router on two spellings of loopback, and each test ends with disconnect.
 */
package com.mivilin.starlinkdev

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import com.mivilin.starlinkdev.net.GrpcFrames
import com.mivilin.starlinkdev.proto.bool
import com.mivilin.starlinkdev.proto.msg
import com.mivilin.starlinkdev.proto.put
import com.mivilin.starlinkdev.proto.sub
import com.mivilin.starlinkdev.ui.StatusWidget
import host.DishServer
import host.SceneDriver
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Connecting to the stand-in dish and router, the dashboard, journal and widget that follow it, and the journal's rules. */
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Using different host spellings for dish and router keeps their probe labels apart, with port
     * 9200 against port 9000.
     */
    private val ctl = (activity.application as App).ctl.apply { dishHost = "127.0.0.1"; routerHost = "localhost" }
    private fun ui() = SceneDriver(content = activity.composeContent!!).settle()

    @After
    fun stop() = ctl.disconnect()

    @Test
    fun connectsProbesCommandsThenFailsWithNothingListening() = ui().use { ui ->
        DishServer(ctl.schema).use { srv ->
            ui.click("Se connecter").waitText("En ligne")
            // The first flag is false for this connection, whereas MainActivityTest expects the
            // simulator connection with true.
            assertEquals(Conn.Online(false, "gRPC 127.0.0.1:9200", "gRPC localhost:9000"), ctl.conn.value)
            runBlocking { ctl.stow(false) }
            // Reads the server's own status back to prove that stow(false) reached the dish and
            // set stow_requested.
            assertEquals(true, runBlocking { srv.dish.call(ctl.schema.request("get_status")) }.msg("dish_get_status")?.bool("stow_requested"))
            ui.waitText("Antenne rangée")
            ctl.disconnect()
            ui.settle()
            // After disconnect, the offline screen lists all four probes, gRPC and gRPC-web on
            // each host, and each one passed.
            for (p in listOf("gRPC 127.0.0.1:9200", "gRPC-web 127.0.0.1:9201", "gRPC localhost:9000", "gRPC-web localhost:9001")) assertTrue(p, ui.exists(p))
            assertEquals(4, ui.textsContaining("✓").size)
        }
        // The server is closed by now, so reconnecting fails and every probe reports a failed
        // connection.
        ui.click("Se connecter").waitTextContaining("Antenne introuvable sur 127.0.0.1")
        assertEquals(4, ui.textsContaining("✗ Failed to connect").size)
    }

    @Test
    fun dashboardFollowsPolling() = DishServer(ctl.schema).use { srv ->
        ctl.refreshSec = 1
        ui().use { ui ->
            ui.click("Se connecter").waitFor(15_000) { srv.commands(9200).size >= 9 }
            val (s, h) = "get_status" to "get_history"
            // Pins the exact sequence on port 9200: two status reads, a history read, five status
            // reads, then history again. Any change to poll scheduling breaks this.
            assertEquals(listOf(s, s, h, s, s, s, s, s, h), srv.commands(9200).take(9))
            assertTrue(ctl.live.value.size >= 6)
            assertTrue(ui.texts().toString(), ui.texts().containsAll(listOf("En ligne", "Descendant", "Montant", "Latence", "Pertes",
                "Débit en direct", "Latence en direct", "rev3_proto2", "Historique", "Coupures enregistrées", "· obstructed", "Routeur Wi-Fi", "203.0.113.27")))
        }
    }

    @Test
    fun journalListsNewestFirstAndExportsIt() = ui().use { ui ->
        ctl.log(0, "un"); ctl.log(2, "deux")
        ui.click("Plus").click("Journal").click("Exporter")
        // Journal rows put two spaces before the text, so taking what follows them drops the
        // prefix; the expected order puts the newest entry first.
        val lines = ui.textsContaining("  ")
        assertEquals(listOf("deux", "un"), lines.map { it.substringAfter("  ") })
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The export sends exactly the displayed lines, newline-joined, inside a chooser.
        assertEquals(lines.joinToString("\n"), chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun widgetShowsEachPolledStatusAndOpensTheApp() = ui().use { ui ->
        val sh = shadowOf(AppWidgetManager.getInstance(activity))
        val id = sh.createWidget(StatusWidget::class.java, R.layout.widget_status)
        fun shown() = listOf(R.id.w_state, R.id.w_down, R.id.w_up, R.id.w_ping, R.id.w_updated)
            .joinToString(" ") { sh.getViewFor(id).findViewById<TextView>(it)!!.text }
        // Before any poll, the widget shows dashes and a prompt to open the app.
        assertEquals("Non connecté ↓ — Mb/s ↑ — Mb/s — ms Ouvrez l'appli pour actualiser", shown())
        ui.click("Simulateur").waitFor { shown().startsWith("En ligne") }
        assertTrue(shown(), Regex("En ligne ↓ [\\d.]+ Mb/s ↑ [\\d.]+ Mb/s \\d+ ms Mis à jour \\d\\d:\\d\\d:\\d\\d").matches(shown()))
        sh.getViewFor(id).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity.application).nextStartedActivity.component?.className)
    }

    @Test
    fun analyseLogsWhatChangedBetweenTwoPolls() = MockWebServer().use { srv ->
        fun status(sw: String, outage: Boolean, obstructed: Boolean, vararg alerts: String) = ctl.schema.okResponse("dish_get_status") {
            sub("device_info") { put("software_version", sw) }
            sub("obstruction_stats") { put("currently_obstructed", obstructed) }
            sub("alerts") { alerts.forEach { put(it, true) } }
            put("stow_requested", outage)
            if (outage) sub("outage") { put("cause", "OBSTRUCTED") }
        }
        val next = AtomicReference(status("", false, false, "is_heating"))
        // Plain-text gRPC needs HTTP/2 without TLS, hence prior knowledge.
        srv.protocols = listOf(Protocol.H2_PRIOR_KNOWLEDGE)
        srv.dispatcher = object : Dispatcher() {
            // Every request, whatever its path, gets the current status wrapped in a gRPC frame,
            // so swapping next changes what the following poll sees.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(Buffer().write(GrpcFrames.encode(next.get().toByteArray())))
        }
        srv.start(InetAddress.getByName("127.0.0.1"), 9200)
        ctl.routerHost = "127.0.0.1"; ctl.refreshSec = 1
        ctl.connect()
        ui().use { ui ->
            fun until(text: String) = ui.waitFor { ctl.events.value.any { it.text == text } }
            ui.waitFor { ctl.status.value != null } // first poll: nothing to compare with
            next.set(status("v1", true, true, "is_heating", "slow_ethernet_speeds"))
            until("Antenne rangée")
            next.set(status("v2", false, true, "is_heating", "slow_ethernet_speeds"))
            until("Logiciel mis à jour : v2")
        }
        // These are the seven newest events, reversed to oldest first. The second poll adds an
        // outage, an obstruction and a new alert; the third ends the outage and changes the
        // version. is_heating stays set throughout and is absent from the list, and the alert name
        // is shown with spaces in place of underscores.
        assertEquals(listOf("2 Coupure : OBSTRUCTED", "1 Alerte : slow ethernet speeds", "1 Obstruction détectée", "1 Antenne rangée",
            "0 Connexion rétablie", "1 Antenne redéployée", "1 Logiciel mis à jour : v2"),
            ctl.events.value.take(7).reversed().map { "${it.level} ${it.text}" })
    }
}
