// Stand-in for a minified androidx name that app/base/LifecycleActivity.kt imports; not the library class.
package androidx.core.view

import android.view.KeyEvent

interface n_2 {
    fun a(event: KeyEvent): Boolean
}
