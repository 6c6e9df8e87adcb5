// Host start (not app code): runs the app as Android would, under Robolectric, connected to the
// stand-in dish and router, and writes one PNG a screen to target/screens/.
// Run it with: mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
package host

import android.content.Context
import com.mivilin.starlinkdev.App
import com.mivilin.starlinkdev.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Launch {
    private val out = File("target/screens").apply { mkdirs() }
    private var n = 0

    private fun SceneDriver.shot(name: String) {
        settle()
        savePng(File(out, "%02d-%s.png".format(++n, name)))
        println("screen ${n}: $name — ${texts().take(12)}")
    }

    @Test
    fun start() {
        // Settings' preferences: the dish on this machine, the router under its other name.
        RuntimeEnvironment.getApplication().getSharedPreferences("starlinkdev", Context.MODE_PRIVATE).edit()
            .putString("dishHost", "127.0.0.1").putString("routerHost", "localhost").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ctl = (activity.application as App).ctl
        DishServer(ctl.schema).use {
            SceneDriver(content = activity.composeContent!!).use { ui ->
                ui.settle().shot("connexion")
                ui.click("Se connecter").waitText("En ligne", 20_000)
                ui.waitFor(20_000) { ctl.history.value != null && ctl.router.value != null }.shot("tableau-de-bord")
                ui.click("Ciel").waitTextContaining("Cellules observées").shot("ciel")
                ui.click("Réseau").waitText("Téléphone de Lucie").shot("reseau")
                ui.click("Contrôle").shot("controle")
                ui.click("Plus").shot("plus")
                for ((entry, name) in listOf(
                    "Compte Starlink" to "compte", "Labo de recherche" to "labo",
                    "Recherche avancée" to "avancee", "Shield DNS" to "shield", "Enregistreur de session" to "enregistreur",
                    "API locale (développeurs)" to "api-locale", "Sources open source" to "sources",
                    "Journal" to "journal", "Réglages" to "reglages", "À propos et sécurité" to "a-propos",
                )) {
                    ui.click(entry).shot(name)
                    ui.click("Retour")
                    println("after back: " + ui.texts().take(3))
                }
            }
            ctl.disconnect()
        }
        println("screens written to ${out.absolutePath}")
    }
}
