package app.base

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import androidx.core.view.KeyEventDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ReportFragment

/**
 * Custom Activity base class that holds a lifecycle registry and routes key events
 * through [KeyEventDispatcher].
 */
@Suppress("DEPRECATION")
abstract class LifecycleActivity : Activity(), LifecycleOwner, KeyEventDispatcher.Component {
    /**
     * Not initialised in this class; getLifecycle reads it from the first lifecycle event on, so it
     * must be assigned before super.onCreate or a lateinit error is thrown.
     */
    lateinit var lifecycleRegistry: LifecycleRegistry

    override fun getLifecycle(): Lifecycle = lifecycleRegistry
    
    final override fun superDispatchKeyEvent(event: KeyEvent): Boolean =
        super.dispatchKeyEvent(event)
    
    /**
     * Handlers run before the view hierarchy get first chance; a true result consumes the event
     * and the normal dispatch path is skipped. A null decor view skips straight to normal
     * dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val decorView = window.decorView
        return decorView?.let { KeyEventDispatcher.dispatchBeforeHierarchy(it, event) } == true ||
               KeyEventDispatcher.dispatchKeyEvent(this, decorView, this, event)
    }
    
    /**
     * Same pre-hierarchy check as dispatchKeyEvent, but falls back to the platform shortcut
     * handling instead of the custom dispatcher.
     */
    final override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean {
        val decorView = window.decorView
        return decorView?.let { KeyEventDispatcher.dispatchBeforeHierarchy(it, event) } == true ||
               super.dispatchKeyShortcutEvent(event)
    }
    
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ReportFragment.injectIfNeededIn(this)
    }
    
    /**
     * The registry is marked before super so lifecycle observers see the change before the
     * platform saves view state.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        lifecycleRegistry.markState(Lifecycle.State.CREATED)
        super.onSaveInstanceState(outState)
    }
}
