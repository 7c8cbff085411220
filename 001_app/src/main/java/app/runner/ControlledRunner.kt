package app.runner

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.yield

/**
 * Runs the same suspending block of code in a mutually exclusive way.
 * 在互斥环境中运行相同的代码块，只有一个进程运行，其他进程会等待该进程结束
 *
 * Only one caller is allowed to run a given [run] lambda, if another one tries to run it,
 * it's result will be the result of currently running [run].
 */
class ControlledRunner<T> {
    /**
     * Holds the job that is running now, or null when none is. All callers share this slot.
     */
    private val current = AtomicReference<Deferred<T>?>()

    suspend fun joinPreviousOrRun(run: suspend () -> T): T {
        val previous = current.get()
        if (previous == null) {
            return coroutineScope {
                // use a lazy job to create it then immediately assign it to current to ensure only 1 is running.
                val newJob = async(start = CoroutineStart.LAZY) {
                    run()
                }
                // Clears the slot only if it still holds this job, so a job claimed later by
                // another caller is never cleared.
                newJob.invokeOnCompletion {
                    current.compareAndSet(newJob, null)
                }
                // start the new task
                while (true) {
                    // Claims the slot atomically. The lazy job starts only through await, after
                    // this caller has won the slot.
                    if (current.compareAndSet(null, newJob)) {
                        return@coroutineScope newJob.await()
                    }
                    // if we find an existing job, cancel ours
                    val existing = current.get()
                    // Another caller claimed the slot first. Our job is cancelled before it
                    // starts, and this caller takes the other job's result.
                    existing?.let {
                        newJob.cancel()
                        return@coroutineScope it.await()
                    }
                    // continue trying, at this point, ours is not cancelled but it will probably be before
                    // compareAndSet.
                    yield()
                }
                @Suppress("UNREACHABLE_CODE") return@coroutineScope newJob.await()
            }
        }
        // A job is already running, so wait for its result instead of calling run again.
        return previous.await()
    }
}
