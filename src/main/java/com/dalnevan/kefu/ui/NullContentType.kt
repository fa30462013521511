/*
 * Content-type lambda that ignores its item and always returns null.
 */
package com.dalnevan.kefu.ui

private val NullContentType: (Any?) -> Any? = { null }
