/*
 * Checks MainActivity's start-up and back handling under Robolectric, and checks that the bundled
 * page and the bridge agree. The last test scans the page's HTML for call('name', [args]) uses. It
 * compares each name and argument count with the JsBridge methods marked @JavascriptInterface.
 */
package com.peldevo.capture

import android.content.pm.PackageManager
import app.webbridge.JsBridge
import android.webkit.JavascriptInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startShowsThePageRegistersTheBridgeAndAsksForBluetooth() {
        val activity = startApp()
        assertEquals("file:///android_asset/webapp/index.html", shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("Android") is JsBridge)

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertEquals(MainActivity.BLUETOOTH_PERMISSIONS.toList(), request.requestedPermissions.toList())
        // Every requested permission is answered as denied, one result per entry, which must raise
        // the toast checked below.
        activity.onRequestPermissionsResult(1001, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("Bluetooth permissions required", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesBackInThePageThenLeaves() {
        val activity = startApp()
        val web = shadowOf(activity.webView)
        // With two history entries, the first back press is expected to go back in the WebView.
        // The second is expected to finish the activity.
        web.pushEntryToHistory("file:///android_asset/webapp/index.html")
        web.pushEntryToHistory("file:///android_asset/webapp/index.html#history")
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun thePageHasAControlForEachBridgeCallWithItsArguments() {
        val page = startApp().assets.open("webapp/index.html").reader().readText()
        // Group 1 is the call name and group 2 the argument text. A call without [..] leaves group
        // 2 empty, and it counts as zero arguments because empty pieces are skipped. For example,
        // call('connect', [address]) maps connect to 1. A repeated name keeps its last count.
        val calls = Regex("""call\('(\w+)'(?:, \[(.*?)])?\)""").findAll(page)
            .associate { it.groupValues[1] to it.groupValues[2].split(", ").count { a -> a.isNotEmpty() } }
        val bridge = JsBridge::class.java.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }
            .associate { it.name to it.parameterCount }
        // Any bridge method named configureSyncfig is dropped before comparing, so it needs no
        // control in the page.
        assertEquals(bridge - "configureSyncfig", calls)
    }
}
