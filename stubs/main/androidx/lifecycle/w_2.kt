// Stand-in for a minified androidx name that app/base/LifecycleActivity.kt imports; not the library class.
package androidx.lifecycle

/** Keeps the state it was marked with: d names the call, g marks it CREATED. */
class w_2 {
    var state: o_2? = null

    fun d(method: String) {}

    fun g() {
        state = o_2.CREATED
    }
}
