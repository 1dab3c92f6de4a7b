/*
 * Adapts a Kotlin function to Callable so the executor can run it.
 */
package app.async

import java.util.concurrent.Callable

internal class FunctionCallable<T>(private val task: () -> T) : Callable<T> {
    override fun call(): T = task()
}
