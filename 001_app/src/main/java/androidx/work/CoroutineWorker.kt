package androidx.work

import android.content.Context
import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A [ListenableWorker] implementation that provides easy integration with Kotlin
 * coroutines.
 */
abstract class CoroutineWorker(
    appContext: Context,
    params: WorkerParameters,
) : ListenableWorker(appContext, params) {
    val job = Job()
    val future: SettableFuture<Result> = SettableFuture.create<Result>()

    /**
     * The [CoroutineDispatcher] which is used by this [CoroutineWorker]; [Dispatchers.Default]
     * unless overridden.
     */
    open val coroutineScope: CoroutineDispatcher = Dispatchers.Default

    init {
        // A cancelled future, for example after onStopped, cancels job and with it the coroutine
        // running doWork.
        future.addListener(
            { if (future.isCancelled) job.cancel() },
            taskExecutor.backgroundExecutor
        )
    }

    /**
     * Overrides [ListenableWorker.startWork] to execute the [doWork] suspending method
     * on [coroutineScope] and to bridge its result to a [ListenableFuture].
     */
    final override fun startWork(): ListenableFuture<Result> {
        // job is the parent context, so cancelling it stops doWork. Any throw from doWork
        // completes future exceptionally instead of escaping.
        CoroutineScope(coroutineScope + job).launch {
            runCatching {
                future.set(doWork())
            }.onFailure {
                future.setException(it)
            }
        }
        return future
    }

    final override fun onStopped() {
        super.onStopped()
        // false means the running thread is not interrupted. Stopping relies on the listener above
        // cancelling job.
        future.cancel(false)
    }

    /**
     * @see ListenableWorker.startWork
     */
    abstract suspend fun doWork(): Result
}
