/*
 * Same index-to-element adapter as ItemKeyLambda, but both the elements and the results may be
 * null.
 */
package com.dalnevan.kefu.ui

/**
 * 按 index 取列表项的 contentType：返回 typeFor(items[index])。
 */
internal class ItemContentTypeLambda(
    private val typeFor: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = typeFor(items[index])
}
