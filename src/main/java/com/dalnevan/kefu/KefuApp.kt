/*
 * Initializes Kefu once with the application object when the process starts.
 */
package com.dalnevan.kefu

import android.app.Application
import com.dalnevan.kefu.core.Kefu

class KefuApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Kefu.init(this)
    }
}
