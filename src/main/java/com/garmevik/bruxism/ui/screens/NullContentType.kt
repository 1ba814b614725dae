/*
 * Gives every item a null content type, whatever its value.
 */
package com.garmevik.bruxism.ui.screens

internal object NullContentType : (Any?) -> Any? {
        override fun invoke(item: Any?): Any? = null
    }
