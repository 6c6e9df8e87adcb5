package com.mivilin.starlinkdev.research

/** Lecture avancée : [field] = nom du champ interrogé, [label] = libellé affiché,
 *  [help] = à quoi ça sert (dit en clair dans l'interface). */
data class AdvRead(val field: String, val label: String, val help: String)
