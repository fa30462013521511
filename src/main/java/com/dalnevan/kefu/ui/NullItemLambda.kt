/*
 * As a singleton, one instance serves every list, and all items share the null type.
 */
package com.dalnevan.kefu.ui

/**
 * 列表项的默认 contentType：对任何元素都返回 null。
 */
internal object NullItemLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
