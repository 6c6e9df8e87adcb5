package com.mivilin.starlinkdev.ui

// Default per-item value of the command list: always null.
internal object CapabilitiesNoKey : ((Any?) -> Any?) {
    /**
     * Returning null for every item leaves the key choice to the list itself.
     */
    override fun invoke(it: Any?): Any? = null
}
