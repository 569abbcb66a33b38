/*
 * Callable contract mapping one input of type T to an R result.
 */
package app.function

import app.core.ResultFunction

interface UnaryFunction<T, R> : ResultFunction<R> {
    operator fun invoke(input: T): R
}
