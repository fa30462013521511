package com.dalnevan.kefu.ui

/**
 * Maps a list index to the key of that item.
 */
private class ItemKeyLookup(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
