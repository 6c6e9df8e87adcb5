package com.mivilin.starlinkdev.account

import android.content.Context
import com.mivilin.starlinkdev.proto.Node
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Comptes Starlink enregistrés par nom : adresse de l'API du compte et jeton de session collé par
 * l'utilisateur. Aucun mot de passe n'est jamais demandé ni conservé.
 */
class AccountStore(ctx: Context) {
    // Une entrée par compte : clé = nom, valeur = {"url": …, "token": …}.
    private val prefs = ctx.getSharedPreferences("accounts", Context.MODE_PRIVATE)
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Noms des comptes, triés. */
    fun names(): List<String> = prefs.all.keys.sorted()

    /** Enregistre (ou remplace) un compte. */
    fun save(name: String, baseUrl: String, token: String) {
        val a = JSONObject().put("url", baseUrl).put("token", token)
        prefs.edit().putString(name, a.toString()).apply()
    }

    /** Efface un compte et son jeton. */
    fun delete(name: String) {
        prefs.edit().remove(name).apply()
    }

    /** GET de [path] sous l'adresse du compte, avec son jeton ; rend le corps de la réponse. */
    suspend fun fetch(name: String, path: String): String = withContext(Dispatchers.IO) {
        val a = prefs.getString(name, null)?.let { JSONObject(it) } ?: error("Compte inconnu : $name")
        val req = Request.Builder()
            .url(a.getString("url").trimEnd('/') + "/" + path.trimStart('/'))
            .header("Authorization", "Bearer " + a.getString("token"))
            .header("Accept", "application/json")
            .build()
        client.newCall(req).execute().use { r ->
            val body = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw IOException("HTTP ${r.code} : ${body.ifBlank { r.message }}")
            body
        }
    }
}

/** Arbre d'une réponse JSON : objets et tableaux ("[i]") en enfants, scalaires en valeurs. */
fun jsonToNodes(json: String): List<Node> {
    if (json.isBlank()) return listOf(Node("(vide)"))
    return when (val v = JSONTokener(json).nextValue()) {
        is JSONObject, is JSONArray -> jsonChildren(v)
        else -> listOf(Node("valeur", v.toString()))
    }
}

private fun jsonChildren(v: Any): List<Node> = when (v) {
    is JSONObject -> v.keys().asSequence().map { jsonNode(it, v.get(it)) }.toList()
    is JSONArray -> (0 until v.length()).map { jsonNode("[$it]", v.get(it)) }
    else -> emptyList()
}

private fun jsonNode(label: String, v: Any): Node = when (v) {
    // Un objet ou tableau vide reste visible avec la valeur « (vide) ».
    is JSONObject, is JSONArray -> jsonChildren(v).let { Node(label, if (it.isEmpty()) "(vide)" else null, it) }
    else -> Node(label, v.toString()) // JSONObject.NULL s'affiche « null »
}
