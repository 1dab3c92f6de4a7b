package app.async

import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Future

/**
 * Used when the caller passes no handler. Passing null instead swallows task failures silently.
 */
private val defaultOnError: (Throwable) -> Unit = { throwable -> throwable.printStackTrace() }

// Runs task on the background executor, holding the receiver only weakly
public fun <T> T.doAsync(
    onError: ((Throwable) -> Unit)? =  defaultOnError, task: WeakRefHolder<T>.() -> Unit): Future<Unit> {
    // Only a weak reference crosses to the background thread. A receiver that is collected
    // meanwhile does not keep the task from running.
    val holder = WeakRefHolder(WeakReference(this))
    return BackgroundExecutor.submit<Unit> {
        try {
            holder.task()
        } catch (throwable: Throwable) {
            onError?.invoke(throwable)
        }
    }
}

// Runs f on the main thread if the referenced object is still alive
public fun <T> WeakRefHolder<T>.uiThread(f: (T) -> Unit): Boolean {
    // Returns false and drops f when the target has already been collected.
    val target = weakRef.get() ?: return false
    return if (Looper.getMainLooper() == Looper.myLooper()) {
        f(target)
        true
    } else {
        // Returns true even though f runs later. The target is held strongly until the posted
        // block runs.
        MainThreadHandler.mainHandler.post { f(target) }
        true
    }
}
