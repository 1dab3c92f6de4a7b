/*
 * Shares one thread pool, twice the processor count in size, that runs every doAsync task and
 * returns its Future.
 */
package app.async

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

object BackgroundExecutor {
    private val executor: ExecutorService = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2)
    fun <T> submit(task: () -> T): Future<T> = executor.submit(FunctionCallable(task))
}
