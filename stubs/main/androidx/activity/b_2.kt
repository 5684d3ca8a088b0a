// Stand-in for a minified androidx name that app/base/LifecycleActivity.kt imports; not the library class.
package androidx.activity

import android.app.Activity

object b_2 {
    fun j(activity: Activity) {}
}
