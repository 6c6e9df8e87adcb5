package com.mivilin.starlinkdev.net

/** Erreur d'appel à l'antenne ou au routeur : [code] = statut gRPC, HTTP ou applicatif (0 si aucun). */
class StarlinkException(message: String, val code: Int = 0) : Exception(message)
