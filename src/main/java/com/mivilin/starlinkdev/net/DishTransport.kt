package com.mivilin.starlinkdev.net

import com.google.protobuf.DynamicMessage

/**
 * Transport d'un appel gRPC unaire vers la Dish.
 */
interface DishTransport {
    /** Emplacement atteint, pour le diagnostic. */
    val label: String

    /**
     * Envoie la requête [request]. Retourne le message `Response` gRPC décodé. Lève [StarlinkException] en
     * cas d'erreur de statut gRPC, de statut applicatif ou de canal injoignable.
     */
    @Throws(StarlinkException::class)
    suspend fun call(request: DynamicMessage): DynamicMessage
}
