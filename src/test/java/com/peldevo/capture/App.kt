package com.peldevo.capture

import app.webbridge.JsBridge
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity in Robolectric, as the host starts it. */
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** The bridge that MainActivity registered for the page. */
val MainActivity.bridge: JsBridge get() = shadowOf(webView).getJavascriptInterface("Android") as JsBridge

/**
 * Throws JSONException when a reply is not a JSON object.
 */
fun json(reply: String) = JSONObject(reply)
