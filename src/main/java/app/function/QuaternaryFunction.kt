/*
 * Callable contract taking four typed arguments and returning an R result.
 */
package app.function

import app.core.ResultFunction

interface QuaternaryFunction<T, U, V, W, R> : ResultFunction<R> {
    operator fun invoke(first: T, second: U, third: V, fourth: W): R
}
