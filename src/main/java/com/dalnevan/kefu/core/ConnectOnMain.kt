/*
 * Starts the connection; the reconnect path calls it on the main thread.
 */
package com.dalnevan.kefu.core

internal fun connectOnMain() {
    Kefu.connect()
}
