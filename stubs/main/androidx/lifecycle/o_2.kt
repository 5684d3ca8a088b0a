// Stand-in for a minified androidx name that app/base/LifecycleActivity.kt imports; not the library class.
package androidx.lifecycle

enum class o_2 { CREATED }
