package app.base

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.b_2
import androidx.core.view.n_2
import androidx.lifecycle.l0_2
import androidx.lifecycle.o_2
import androidx.lifecycle.u_2
import androidx.lifecycle.w_2
import keyevent.KeyEventDispatch

/**
 * Custom Activity base class that holds a lifecycle registry and routes key events
 * through [KeyEventDispatch].
 */
@Suppress("DEPRECATION")
abstract class LifecycleActivity : Activity(), u_2, n_2 {
    /**
     * Not initialised in this class; onSaveInstanceState reads it, so it must be assigned before
     * state is first saved or a lateinit error is thrown.
     */
    lateinit var lifecycleRegistry: w_2
    
    final override fun a(event: KeyEvent): Boolean =
        super.dispatchKeyEvent(event)
    
    /**
     * Handlers run before the view hierarchy get first chance; a true result consumes the event
     * and the normal dispatch path is skipped. A null decor view skips straight to normal
     * dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val decorView = window.decorView
        return decorView?.let { KeyEventDispatch.dispatchBeforeHierarchy(it, event) } == true ||
               KeyEventDispatch.dispatchKeyEvent(this, decorView, this, event)
    }
    
    /**
     * Same pre-hierarchy check as dispatchKeyEvent, but falls back to the platform shortcut
     * handling instead of the custom dispatcher.
     */
    final override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean {
        val decorView = window.decorView
        return decorView?.let { KeyEventDispatch.dispatchBeforeHierarchy(it, event) } == true ||
               super.dispatchKeyShortcutEvent(event)
    }
    
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        l0_2.b
        b_2.j(this)
    }
    
    /**
     * The registry calls run before super so lifecycle observers see the change before the
     * platform saves view state.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        val state = o_2.CREATED
        lifecycleRegistry.d("markState")
        lifecycleRegistry.g()
        super.onSaveInstanceState(outState)
    }
}
