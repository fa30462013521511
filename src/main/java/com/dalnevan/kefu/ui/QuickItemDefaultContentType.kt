/*
 * A content-type function that gives null for every item, whatever is passed.
 */
package com.dalnevan.kefu.ui

internal object QuickItemDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
