package com.mivilin.starlinkdev.proto

/** Un champ brut du flux protobuf : numéro, type de fil, valeur, position et longueur. */
data class WireField(val number: Int, val wireType: Int, val value: WireValue, val offset: Int, val length: Int)
