package com.mivilin.starlinkdev.proto

import com.google.protobuf.Descriptors
import com.google.protobuf.DynamicMessage

/**
 * Accès par NOM de champ (sans classe Java générée) aux champs d'un DynamicMessage.
 * Un nom inconnu du schéma donne simplement null / une liste vide.
 */

fun DynamicMessage.fd(name: String): Descriptors.FieldDescriptor? =
    descriptorForType.findFieldByName(name)

fun DynamicMessage.raw(name: String): Any? {
    val f = fd(name) ?: return null
    return when {
        f.isRepeated -> getField(f)
        // An unset sub-message reads as null instead of the default instance, so msg() and path()
        // can tell absent apart from empty.
        f.javaType == Descriptors.FieldDescriptor.JavaType.MESSAGE && !hasField(f) -> null
        else -> getField(f)
    }
}

fun DynamicMessage.msg(name: String): DynamicMessage? = raw(name) as? DynamicMessage
fun DynamicMessage.num(name: String): Double? = (raw(name) as? Number)?.toDouble()
fun DynamicMessage.long(name: String): Long? = (raw(name) as? Number)?.toLong()
fun DynamicMessage.int(name: String): Int? = (raw(name) as? Number)?.toInt()
fun DynamicMessage.bool(name: String): Boolean? = raw(name) as? Boolean
/**
 * An empty string counts as absent, since proto3 cannot tell it apart from an unset field.
 */
fun DynamicMessage.str(name: String): String? =
    (raw(name) as? String)?.takeIf { it.isNotEmpty() }
fun DynamicMessage.enumName(name: String): String? =
    (raw(name) as? Descriptors.EnumValueDescriptor)?.name

/**
 * A wrong name or a non-repeated field gives an empty list, never null.
 */
fun DynamicMessage.list(name: String): List<Any?> = raw(name) as? List<Any?> ?: emptyList()
fun DynamicMessage.nums(name: String): List<Double> = list(name).mapNotNull { (it as? Number)?.toDouble() }
fun DynamicMessage.msgs(name: String): List<DynamicMessage> = list(name).mapNotNull { it as? DynamicMessage }

/** Vrai si le champ existe ; un répété doit être non vide, un sous-message doit être posé. */
fun DynamicMessage.has(name: String): Boolean {
    val f = fd(name) ?: return false
    // An unset proto3 scalar still counts as present here; only repeated fields and sub-messages
    // are checked for content.
    return if (f.isRepeated) getRepeatedFieldCount(f) > 0 else f.javaType != Descriptors.FieldDescriptor.JavaType.MESSAGE || hasField(f)
}

/** Navigue des champs message successifs (null si l'un est absent). */
fun DynamicMessage.path(vararg names: String): DynamicMessage? {
    var cur: DynamicMessage? = this
    // Once a step is null, the rest are skipped.
    for (n in names) cur = cur?.msg(n)
    return cur
}

/** Nom du premier champ posé appartenant à un oneof. */
fun DynamicMessage.payloadName(): String? =
    allFields.keys.firstOrNull { it.containingOneof != null }?.name

/** Contenu du premier champ posé appartenant à un oneof, s'il s'agit d'un message. */
fun DynamicMessage.payload(): DynamicMessage? =
    allFields.entries.firstOrNull { it.key.containingOneof != null }?.value as? DynamicMessage

/* ---- construction (envoi) ---- */

/** Pose un champ par son NOM (coerce les types scalaires). Ignore le champ si value est null. */
fun DynamicMessage.Builder.put(name: String, value: Any?): DynamicMessage.Builder {
    // Null skips the field, so optional values can be passed without an if; an unknown name still
    // throws, but only when value is non-null.
    if (value == null) return this
    val f = descriptorForType.findFieldByName(name)
        ?: throw IllegalArgumentException("Champ inconnu : $name")
    setField(f, coerce(f, value))
    return this
}

/** Construit et pose un sous-message par son NOM (init = un nouveau builder du type du champ). */
fun DynamicMessage.Builder.sub(name: String, init: DynamicMessage.Builder.() -> Unit): DynamicMessage.Builder {
    val f = descriptorForType.findFieldByName(name)
        ?: throw IllegalArgumentException("Champ inconnu : $name")
    // The builder is created from the field's own type, so init() can only name fields of that
    // sub-message.
    val b = DynamicMessage.newBuilder(f.messageType)
    b.init()
    setField(f, b.build())
    return this
}

/** Ajoute un sous-message à un champ répété (init = builder du type de l'élément). */
fun DynamicMessage.Builder.add(name: String, init: DynamicMessage.Builder.() -> Unit): DynamicMessage.Builder {
    val f = descriptorForType.findFieldByName(name)
        ?: throw IllegalArgumentException("Champ inconnu : $name")
    val b = DynamicMessage.newBuilder(f.messageType)
    b.init()
    addRepeatedField(f, b.build())
    return this
}

/** Ajoute une valeur scalaire/enum à un champ répété. */
fun DynamicMessage.Builder.addValue(name: String, value: Any): DynamicMessage.Builder {
    val f = descriptorForType.findFieldByName(name)
        ?: throw IllegalArgumentException("Champ inconnu : $name")
    addRepeatedField(f, coerce(f, value))
    return this
}

/**
 * Scalars are converted to the field's exact Java type, so an Int can fill a LONG field and a
 * Double can fill a FLOAT field; a non-Number here throws ClassCastException.
 */
private fun coerce(f: Descriptors.FieldDescriptor, v: Any): Any = when (f.javaType) {
    Descriptors.FieldDescriptor.JavaType.INT -> (v as Number).toInt()
    Descriptors.FieldDescriptor.JavaType.LONG -> (v as Number).toLong()
    Descriptors.FieldDescriptor.JavaType.FLOAT -> (v as Number).toFloat()
    Descriptors.FieldDescriptor.JavaType.DOUBLE -> (v as Number).toDouble()
    Descriptors.FieldDescriptor.JavaType.BOOLEAN -> v as Boolean
    Descriptors.FieldDescriptor.JavaType.STRING -> v.toString()
    // An enum accepts either the value's name or its number; an unknown name or number fails with
    // NullPointerException rather than being ignored.
    Descriptors.FieldDescriptor.JavaType.ENUM -> {
        val ed = f.enumType
        when (v) {
            is String -> ed.findValueByName(v)
            else -> ed.findValueByNumber((v as Number).toInt())
        }!!
    }
    else -> v
}
