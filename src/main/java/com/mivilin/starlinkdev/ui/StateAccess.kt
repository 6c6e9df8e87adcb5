package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.mivilin.starlinkdev.proto.Node

// Accès aux états partagés par les classes de rappel de l'interface : une lecture ou une écriture.

internal fun <T> MutableState<T>.read(): T = value
internal fun <T> MutableState<T>.write(v: T) { value = v }
internal fun writeAsking(s: MutableState<Boolean>, v: Boolean) = s.write(v)
internal fun writeBusy(s: MutableState<Boolean>, v: Boolean) = s.write(v)
internal fun writeMsg(s: MutableState<String?>, v: String?) = s.write(v)
internal fun writeSaved(s: MutableState<Boolean>, v: Boolean) = s.write(v)
internal fun writeDish(s: MutableState<String?>, v: String?) = s.write(v)
internal fun writeRouter(s: MutableState<String?>, v: String?) = s.write(v)
internal fun writeSec(s: MutableFloatState, v: Float) { s.floatValue = v }
internal fun writeNotify(s: MutableState<Boolean>, v: Boolean) = s.write(v)
internal fun readActive(s: MutableState<String?>): String? = s.read()
internal fun writeActive(s: MutableState<String?>, v: String?) = s.write(v)
internal fun readNames(s: MutableState<List<String>>): List<String> = s.read()
internal fun writeNames(s: MutableState<List<String>>, v: List<String>) = s.write(v)
internal fun writeResult(s: MutableState<List<Node>?>, v: List<Node>?) = s.write(v)
internal fun writeConfirmDelete(s: MutableState<Boolean>, v: Boolean) = s.write(v)

internal object SettingsMonitor {
    fun setMonitorFlag(s: MutableState<Boolean>, v: Boolean) = s.write(v)
}
