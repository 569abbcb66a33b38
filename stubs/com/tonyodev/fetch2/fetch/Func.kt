// Stand-in for the Fetch library's Func callback: receives a result on the main thread.
package com.tonyodev.fetch2.fetch

fun interface Func<T> {
    fun call(result: T)
}
