package com.mivilin.starlinkdev

/** Événement du journal : [level] 0 = info, 1 = avertissement, 2 = erreur ; [time] en ms epoch. */
data class Event(val time: Long, val level: Int, val text: String)
