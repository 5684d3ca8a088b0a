/*
 * Robolectric checks of two base pieces: a LifecycleActivity subclass that records key events in
 * the order they arrive, and the toKeyValuePair extension on map entries. The activity test drives
 * the controller through setup and a saved state, and watches the lifecycle registry follow.
 */
package app.base

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import app.webbridge.toKeyValuePair
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

class KeyActivity : LifecycleActivity() {
    val keys = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        lifecycleRegistry = LifecycleRegistry(this)
        super.onCreate(savedInstanceState)
        setContentView(View(this).apply {
            isFocusable = true
            // Returning false leaves the event unhandled, so it goes on to the activity's
            // onKeyDown. That is the order the test expects.
            setOnKeyListener { _, code, _ -> keys.add("view $code"); false }
            requestFocus()
        })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        keys.add("activity $keyCode")
        return true
    }
}

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @Test
    fun keyEventsReachTheViewThenTheActivityAndTheRegistryFollowsTheLifecycle() {
        val controller = Robolectric.buildActivity(KeyActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        // 29 is KEYCODE_A. The view's listener records it first, then the activity.
        assertEquals(listOf("view 29", "activity 29"), activity.keys)
        controller.saveInstanceState(Bundle())
        // After state is saved, the registry reports CREATED even though the activity was never
        // stopped.
        assertEquals(Lifecycle.State.CREATED, activity.lifecycle.currentState)
    }

    @Test
    fun mapEntryFormatsAsKeyValue() {
        assertEquals("axle=2", mapOf("axle" to "2").entries.single().toKeyValuePair())
    }
}
