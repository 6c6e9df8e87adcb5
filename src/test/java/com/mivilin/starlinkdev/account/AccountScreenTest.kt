/*
 * Robolectric tests of the account screen against a local AccountServer that accepts only
 * "tok-ok". The add helper fills in name, API address and token, then clicks Ajouter. One test
 * runs the billing preset for the chosen account and then deletes that account; the other checks
 * that a refused token shows its HTTP error.
 */
package com.mivilin.starlinkdev.account

import com.mivilin.starlinkdev.MainActivity
import host.AccountServer
import host.SceneDriver
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Plus → Compte Starlink against the stand-in account API. */
@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val srv = AccountServer(setOf("tok-ok"))
    @After fun stop() = srv.close()
    private fun ui() = SceneDriver(content = activity.composeContent!!).settle().click("Plus").click("Compte Starlink")
    private fun SceneDriver.add(n: String, t: String) =
        type("Nom du compte", n).type("Adresse de l'API", srv.baseUrl).type("Jeton de session", t).click("Ajouter")

    @Test fun addChooseFetchPresetAndDelete() = ui().use { ui ->
        ui.add("Maison", "tok-ok").add("Vieux", "tok-old").click("Maison").click("Facturation").click("Lancer")
            .waitText("✓ Réponse reçue (Maison)")
        // The JSON reply is shown as a tree whose indented rows echo the requested path and
        // method.
        assertTrue(ui.texts().containsAll(listOf("api/v1/billing", "path", "  /api/v1/billing", "  GET")))
        ui.click("Supprimer le compte").click("Annuler")
        assertTrue(ui.exists("Maison"))
        ui.click("Supprimer le compte").click("Supprimer")
        // Confirming the deletion removes the account and clears the result on screen.
        assertTrue(ui.exists("Vieux") && !ui.exists("Maison") && !ui.exists("path"))
    }

    @Test fun refusedTokenShowsTheReason() = ui().use { ui ->
        ui.add("Vieux", "tok-old").click("Lancer").waitText("✗ HTTP 401 : {\"error\":\"jeton refusé\"}")
        assertFalse(ui.exists("path"))
    }
}
