/*
 * Contract whose provide method yields an untyped, possibly null value without taking arguments.
 */
package app.function

import app.core.ResultFunction

interface ValueProvider<A, B, C, R> : ResultFunction<R> {
    fun provide(): Any?
}
