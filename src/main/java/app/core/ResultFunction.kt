package app.core

/**
 * Base of the app.function interfaces: a function whose result is of type R.
 */
interface ResultFunction<R>
