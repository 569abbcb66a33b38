/*
 * Lazily builds one instance with double-checked locking on a volatile field; later get calls
 * ignore their argument and return that instance.
 */
package download

open class SingletonHolder<out T : Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator

    @Volatile
    private var value: T? = null
    fun get(arg: A): T {
        return value ?: synchronized(this) {
            value ?: creator!!(arg).also {
                value = it
                creator = null
            }
        }
    }
}
