/*
 * Suspends a coroutine until an enqueued OkHttp call completes. A response resumes it, a failure
 * resumes it with the IOException, and cancelling the coroutine cancels the call.
 */
package app.http

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Enqueues the call rather than running it, so the call runs on OkHttp's dispatcher threads and
 * the suspended coroutine blocks no thread.
 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            continuation.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            // A response that arrives after the coroutine was cancelled is closed.
            continuation.resume(response) { response.close() }
        }
    })
    // Registered after enqueue so cancelling the coroutine also cancels the in-flight call.
    continuation.invokeOnCancellation(CancelHandler(this))
}

/**
 * Cancels the call only if it is not already cancelled.
 */
private class CancelHandler(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (!call.isCanceled()) {
            call.cancel()
        }
    }
}
