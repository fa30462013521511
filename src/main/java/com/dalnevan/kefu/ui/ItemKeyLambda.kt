/*
 * Turns an element-based key function into the index-based form that lazy lists call.
 */
package com.dalnevan.kefu.ui

/**
 * 按 index 取列表项的 key：返回 keyFor(items[index])。
 * @param items 列表元素
 * @param keyFor 取某条元素的 key
 */
internal class ItemKeyLambda(
    private val keyFor: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyFor(items[index])
}
