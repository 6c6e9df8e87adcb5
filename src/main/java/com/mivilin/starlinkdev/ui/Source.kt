/*
 * Plain value holder pairing a name and language with a URL and description.
 */
package com.mivilin.starlinkdev.ui

internal data class Source(val name: String, val lang: String, val url: String, val what: String)
