package com.mivilin.starlinkdev.ui

// Maps an item index of the command list to that item's content type.
internal class CapabilitiesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : ((Int) -> Any?) {
    /**
     * The index must be valid for items, else the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
