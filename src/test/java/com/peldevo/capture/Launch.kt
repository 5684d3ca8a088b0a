package com.peldevo.capture

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in Robolectric, its host here, and prints what it shows: `mvn test -Dtest=Launch`.
 * Not a test: the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val web = shadowOf(startApp().webView)
        println("page: ${web.lastLoadedUrl}")
        println("bridge: Android -> ${web.getJavascriptInterface("Android")::class.qualifiedName}")
    }
}
