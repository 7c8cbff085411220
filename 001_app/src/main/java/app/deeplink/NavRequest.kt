/*
 * Wraps one navigation target, its Intent and an extras Bundle, and either starts it as an
 * activity or service or instantiates it through ComponentFactory. Both start and resolve first
 * ask RouteInterceptors, which itself calls buildIntent, so the extras are already merged into the
 * shared Intent before the interceptor sees it. Flags and animations are plain mutable fields,
 * read when the request is started.
 */
package app.deeplink

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import app.context.AppContext
import app.format.Option.NoneOption
import app.format.Option
import app.log.Logger
import app.result.ActivityResult
import com.fenlenor.android.startActivityResult

class NavRequest(
    val targetClass: Class<*>,
    val intent: Intent,
    val extras: Bundle
) {
    /**
     * -1 means leave the Intent's own flags untouched; any other value replaces them wholesale in
     * buildIntent, and only when an activity resolves.
     */
    var flags: Int = -1
    var enterAnim: Int = defaultEnterAnim
    var exitAnim: Int = defaultExitAnim
    val canOpenActivity: (Context, Intent) -> Boolean = { context, intent ->
        !context.packageManager.queryIntentActivities(intent, 0).isNullOrEmpty()
    }
    val canOpenService: (Context, Intent) -> Boolean = { context, intent ->
        !context.packageManager.queryIntentServices(intent, 0).isNullOrEmpty()
    }

    val bundle: Bundle
        get() = extras

    companion object {
        /**
         * Process-wide defaults copied into each request at construction, so changing them later
         * leaves existing requests as they are.
         */
        var defaultEnterAnim = -1
        var defaultExitAnim = -1
    }

    suspend fun startForResult(
        activity: ComponentActivity
    ): ActivityResult<Intent> =
        activity.startActivityResult(buildIntent())

    fun <R : Any?> resolve(): Option<R> =
        if (!RouteInterceptors.intercept(this)) (try {
            Option.of(ComponentFactory.createInstance(targetClass, bundle))
        } catch (e: Exception) {
            Logger.log(e)
            // Catching InterruptedException clears the thread's interrupt status, so it is set
            // again here.
            if (e is InterruptedException) {
                Thread.currentThread().interrupt()
            }
            NoneOption
        } as? Option<R>) ?: NoneOption else NoneOption

    fun <R : Fragment> withFragment(): Option<R> =
        resolve<R>().apply {
            if (isDefined()) {
                (get() as Fragment).arguments = bundle
            }
        }

    /**
     * Mutates and returns the same Intent on every call, so repeated calls merge the extras into
     * it again.
     */
    fun buildIntent(): Intent = intent.apply {
        putExtras(bundle)
        if (canOpenActivity(AppContext.context, this)) {
            if (this@NavRequest.flags != -1) {
                this.flags = this@NavRequest.flags
            }
        }
    }

    fun apply(block: () -> Unit): NavRequest {
        block()
        return this
    }

    fun start(context: Context): Boolean {
        return !RouteInterceptors.intercept(this) && run {
            val buildIntent = buildIntent()
            when {
                canOpenActivity(context, buildIntent) -> {
                    val isActivity = context is Activity
                    // Starting an activity from a context that is not an Activity needs a new
                    // task.
                    if (!isActivity) {
                        buildIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(buildIntent)
                    // The transition is overridden only when both animations are set, and only for
                    // an Activity context.
                    if (exitAnim != -1 && enterAnim != -1) {
                        (context as? Activity)?.overridePendingTransition(
                            enterAnim, exitAnim
                        )
                    }
                    true
                }

                canOpenService(context, buildIntent) -> {
                    context.startService(buildIntent)
                    true
                }

                else -> {
                    false
                }
            }
        }
    }

    fun put(key: String, value: String): NavRequest = apply {
        bundle.putString(key, value)
    }

    fun put(key: String, value: Boolean): NavRequest = apply {
        bundle.putBoolean(key, value)
    }
}
