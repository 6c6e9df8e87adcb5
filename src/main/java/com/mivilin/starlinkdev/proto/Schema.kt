package com.mivilin.starlinkdev.proto

import android.content.Context
import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import com.google.protobuf.Descriptors.Descriptor
import com.google.protobuf.Descriptors.FileDescriptor
import com.google.protobuf.DynamicMessage

/**
 * Le schéma protobuf du Starlink, décrit par un FileDescriptorSet embarqué (assets/starlink.desc).
 * Le parsing/construction se fait donc réflectivement.
 */
class Schema private constructor(
    val files: Map<String, FileDescriptor>,
) {
    /**
     * getValue throws at construction if the set lacks device.proto, so a Schema always has
     * request and response descriptors.
     */
    private val device = files.getValue("spacex_api/device/device.proto")
    val request: Descriptor = device.findMessageTypeByName("Request")
    val response: Descriptor = device.findMessageTypeByName("Response")

    /** Vrai si cette version du schéma connaît la commande `field`. */
    fun supports(field: String): Boolean = request.findFieldByName(field) != null

    /** Construit une Request avec la commande `field` (sous-message par défaut, ou [inner]). */
    fun request(field: String, inner: DynamicMessage? = null): DynamicMessage {
        val f = request.findFieldByName(field)
            ?: throw UnsupportedOperationException("Commande inconnue de ce schéma : $field")
        // Leaving inner null sets the command to its empty default sub-message, which still marks
        // that command as chosen in the Request.
        return DynamicMessage.newBuilder(request)
            .setField(f, inner ?: DynamicMessage.getDefaultInstance(f.messageType))
            .build()
    }

    /** Construit une Request en remplissant les champs du sous-message. */
    fun requestWith(field: String, init: DynamicMessage.Builder.() -> Unit): DynamicMessage {
        val f = request.findFieldByName(field)
            ?: throw UnsupportedOperationException("Commande inconnue de ce schéma : $field")
        // Fills in a fresh sub-message, then reuses request() so the command is looked up and set
        // the same way.
        val inner = DynamicMessage.newBuilder(f.messageType).apply(init).build()
        return request(field, inner)
    }

    /**
     * Parse errors are not caught here and reach the caller.
     */
    fun parseResponse(bytes: ByteArray): DynamicMessage = DynamicMessage.parseFrom(response, bytes)

    /**
     * Construit une Response simulée (status OK) :
     * `field` = nom du sous-message de résultat, `init` = remplissage de ses champs.
     */
    fun okResponse(field: String? = null, init: (DynamicMessage.Builder.() -> Unit)? = null): DynamicMessage {
        val b = DynamicMessage.newBuilder(response)
        // Status code 0 marks a simulated reply as a success.
        b.sub("status") { put("code", 0) }
        if (field != null) {
            val f = response.findFieldByName(field)
                ?: throw UnsupportedOperationException("Réponse inconnue : $field")
            // A null init leaves the result sub-message empty but still present.
            val inner = DynamicMessage.newBuilder(f.messageType).apply { init?.invoke(this) }.build()
            b.setField(f, inner)
        }
        return b.build()
    }

    /** Tous les messages (spacex_api uniquement), imbrications incluses. */
    fun messageTypes(): List<Descriptor> =
        files.values.filter { it.name.startsWith("spacex_api/") }.flatMap { fd ->
            fd.messageTypes.flatMap { flatten(it) }
        }

    /**
     * Depth-first, with each parent listed before its nested types.
     */
    private fun flatten(d: Descriptor): List<Descriptor> =
        listOf(d) + d.nestedTypes.flatMap { flatten(it) }

    companion object {
        /** Construit le schéma depuis le FileDescriptorSet binaire. */
        fun fromBytes(bytes: ByteArray): Schema {
            val set = FileDescriptorSet.parseFrom(bytes)
            val built = mutableMapOf<String, FileDescriptor>()
            for (fdp in set.fileList) {
                // Files must appear after their dependencies in the set; getValue throws
                // NoSuchElementException when a dependency has not been built yet.
                val deps = fdp.dependencyList.map { built.getValue(it) }.toTypedArray()
                built[fdp.name] = FileDescriptor.buildFrom(fdp, deps)
            }
            return Schema(built)
        }

        fun fromAssets(ctx: Context): Schema =
            fromBytes(ctx.assets.open("starlink.desc").use { it.readBytes() })
    }
}
