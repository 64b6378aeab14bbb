package com.velsarex.chatonline

import android.app.Activity
import android.os.Bundle

/** The launcher screen, and the screen that the message and call notifications open. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tests expect this layout's webViewChat to sit directly inside rootContainer.
        setContentView(R.layout.activity_main)
    }
}
