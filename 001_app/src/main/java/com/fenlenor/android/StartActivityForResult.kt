/*
 * Launches activity-result contracts through an ActivityResultRegistry with no registration made
 * in advance. The output goes either to a callback that comes with a Cancelable, or back to a
 * suspending caller. Each launch registers under a fresh key, launches, and unregisters on the
 * first result or on cancellation. The Intent variants use the StartActivityForResult contract and
 * map the ActivityResult through ParseIntentResult.
 */
package com.fenlenor.android

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.result.Cancelable
import app.result.Result
import app.result.ResultCallback
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume

/**
 * Shared by all launches, and getAndIncrement keeps keys distinct across threads: the first two
 * keys end in _0 and _1.
 */
@JvmField
val keyCounter = AtomicInteger()

fun nextRequestKey(): String {
    return "__startActivityResult_key_${keyCounter.getAndIncrement()}"
}

/**
 * Uses the host activity's registry when it is a registry owner. Otherwise it goes through
 * requireActivity, which throws if the fragment is not attached.
 */
fun getActivityResultRegistry(target: Fragment): ActivityResultRegistry {
    return if (target.activity is ActivityResultRegistryOwner) {
        (target.activity as ActivityResultRegistryOwner).activityResultRegistry
    } else {
        target.requireActivity().activityResultRegistry
    }
}

fun getRequestKey(): String {
    return nextRequestKey()
}

/**
 * Cancels the registration before calling back, so no later result reaches it. A null output
 * becomes a failure and any other value a success.
 */
fun <O> dispatchResult(cancelable: Cancelable, callback: ResultCallback<Result<O>>, output: O?) {
    cancelable.cancel()
    when (output) {
        null -> callback(Result.factory.failure())
        else -> callback(Result.factory.success(output))
    }
}

fun <I, O> registerLauncher(
    registry: ActivityResultRegistry,
    owner: LifecycleOwner?,
    contract: ActivityResultContract<I, O>,
    input: I,
    callback: ResultCallback<Result<O>>,
): Cancelable {
    // lateinit lets the Cancelable, the observer and the launcher refer to one another before they
    // are assigned. All are set before any event can arrive.
    lateinit var launcher: ActivityResultLauncher<I>
    lateinit var lifecycleObserver: LifecycleEventObserver

    // Also stops observing the owner, so a result or a cancel leaves no observer behind.
    val cancelable = Cancelable.cancelableOf {
        launcher.unregister()
        owner?.lifecycle?.removeObserver(lifecycleObserver)
    }

    // Drops the registration once the owner is destroyed.
    lifecycleObserver = object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                cancelable.cancel()
                owner?.lifecycle?.removeObserver(this)
            }
        }
    }

    val resultCallback = ActivityResultCallback<O> { output ->
        dispatchResult(cancelable, callback, output)
    }

    // This register overload takes no lifecycle, so only the Cancelable or a delivered result
    // removes the registration.
    launcher = registry.register(getRequestKey(), contract, resultCallback)

    launcher.launch(input)

    owner?.lifecycle?.addObserver(lifecycleObserver)

    return cancelable
}

fun ComponentActivity.startActivityForResult(
    intent: Intent,
    callback: ResultCallback<Result<Intent>>,
): Cancelable {
    // The activity is its own owner, so destroying it unregisters the pending launch.
    return startActivityForResult(activityResultRegistry, this, intent, callback)
}

fun <I, O> ActivityResultRegistry.registerLauncherWithoutOwner(
    contract: ActivityResultContract<I, O>,
    input: I,
    callback: ResultCallback<Result<O>>,
): Cancelable {
    // With no owner there is no ON_DESTROY cleanup, so the caller must cancel if the result may
    // never come.
    return registerLauncher(this, null, contract, input, callback)
}

fun Fragment.startActivityForResult(
    intent: Intent,
    callback: ResultCallback<Result<Intent>>,
): Cancelable {
    return startActivityForResult(getActivityResultRegistry(this), this, intent, callback)
}

fun <I, O> startActivityForResult(
    reg: ActivityResultRegistry,
    owner: LifecycleOwner?,
    contract: ActivityResultContract<I, O>,
    input: I,
    callback: ResultCallback<Result<O>>,
): Cancelable {
    return registerLauncher(reg, owner, contract, input, callback)
}

/**
 * Unregisters before resuming, and maps a null output to failure. Cancelling the coroutine
 * unregisters the launcher instead, so no result is delivered afterwards.
 */
suspend fun <I, O> startActivityForResult(
    reg: ActivityResultRegistry,
    contract: ActivityResultContract<I, O>,
    input: I,
): Result<O> = suspendCancellableCoroutine { continuation ->
    lateinit var launcher: ActivityResultLauncher<I>

    val callback = object : ActivityResultCallback<O> {
        override fun onActivityResult(output: O) {
            launcher.unregister()
            when (output) {
                null -> continuation.resume(Result.factory.failure())
                else -> continuation.resume(Result.factory.success(output))
            }
        }
    }

    launcher = reg.register(getRequestKey(), contract, callback)

    launcher.launch(input)

    continuation.invokeOnCancellation {
        launcher.unregister()
    }
}

/**
 * flatMap lets a successful ActivityResult still become a failure. For example, RESULT_CANCELED or
 * null data yields failure.
 */
fun Result<ActivityResult>.mapToIntentResult(): Result<Intent> {
    return flatMap(ParseIntentResult)
}

fun Result<ActivityResult>.mapActivityResult(): Result<Intent> {
    return mapToIntentResult()
}

suspend fun ComponentActivity.startActivityResult(intent: Intent): Result<Intent> {
    return activityResultRegistry.startActivityResult(intent)
}

suspend fun ActivityResultRegistry.startActivityResult(intent: Intent): Result<Intent> {
    return startActivityForResult(this, ActivityResultContracts.StartActivityForResult(), intent).mapToIntentResult()
}

fun startActivityForResult(
    reg: ActivityResultRegistry,
    owner: LifecycleOwner,
    intent: Intent,
    callback: ResultCallback<Result<Intent>>,
): Cancelable {
    // Each ActivityResult is mapped to its Intent before the caller's callback sees it.
    return startActivityForResult(
        reg,
        owner,
        ActivityResultContracts.StartActivityForResult(),
        intent
    ) { result ->
        callback(result.mapActivityResult())
    }
}
