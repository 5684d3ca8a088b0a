// Stand-in for a minified androidx name that app/base/LifecycleActivity.kt imports; not the library class.
package androidx.lifecycle

object l0_2 {
    val b = Unit
}
