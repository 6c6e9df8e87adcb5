package com.mivilin.starlinkdev.proto

/** Nœud d'arbre : libellé, valeur éventuelle et enfants. */
data class Node(
    val label: String,
    val value: String? = null,
    val children: List<Node> = emptyList(),
)
