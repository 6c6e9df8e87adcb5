package com.mivilin.starlinkdev.ui

// Maps an item index of the command list to that item's key.
internal class CapabilitiesItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : ((Int) -> Any?) {
    /**
     * Throws if the index is outside items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
