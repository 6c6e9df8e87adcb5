/*
 * Holds one decoded value per wire type; Fixed32 and Fixed64 keep raw bits, reinterpreted only for
 * display.
 */
package com.mivilin.starlinkdev.proto

sealed interface WireValue {
    data class VarInt(val value: Long) : WireValue
    data class Fixed32(val bits: Int) : WireValue   // 32 bits (flottant/entier)
    data class Fixed64(val bits: Long) : WireValue  // 64 bits
    data class Bytes(val value: ByteArray) : WireValue  // chaîne / sous-message / paquet
}
