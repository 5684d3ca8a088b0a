package keyevent

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import androidx.core.view.KeyEventDispatcher
import androidx.core.view.n_2

/**
 * Key event routing for [app.base.LifecycleActivity], handed on to androidx's KeyEventDispatcher.
 */
object KeyEventDispatch {
    fun dispatchBeforeHierarchy(root: View, event: KeyEvent): Boolean =
        KeyEventDispatcher.dispatchBeforeHierarchy(root, event)

    fun dispatchKeyEvent(component: n_2, root: View?, activity: Activity, event: KeyEvent): Boolean =
        KeyEventDispatcher.dispatchKeyEvent({ component.a(it) }, root, activity, event)
}
