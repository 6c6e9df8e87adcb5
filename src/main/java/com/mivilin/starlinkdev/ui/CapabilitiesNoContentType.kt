package com.mivilin.starlinkdev.ui

// Default per-item value of the command list: always null.
internal object CapabilitiesNoContentType : ((Any?) -> Any?) {
    /**
     * Returning null for every item gives all rows the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
