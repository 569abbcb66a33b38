// Stand-in for the Fetch library's Func callback: receives a result on the main thread.
package engine

fun interface Func<T> {
    fun call(result: T)
}
