package app.context

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context

object AppContext {
    @JvmStatic
    @get:SuppressLint("PrivateApi", "DiscouragedPrivateApi")
    val application: Application
        get() {
            // Used when init was not called first. The result is cached after the first successful
            // lookup.
            if (app == null) {
                app = Reflector.forName("android.app.ActivityThread").callMethod("currentApplication").getObject() as? Application
                if (app == null) {
                    // This cast is not nullable, so it throws if both lookups fail.
                    app = Reflector.forName("android.app.AppGlobals").callMethod("getInitialApplication").getObject() as Application
                }
            }
            return app!!
        }
    private var app: Application? = null

    fun init(context: Context) {
        app = context.applicationContext as Application
    }

    /** Same as [init]: App.onCreate hands its context here first. */
    fun attach(context: Context) = init(context)

    fun get(): Application = application

    @JvmName("application")
    fun getApplication(): Application = application

    val context: Context get() = application

    val appContext: Context get() = application

    @JvmName("context")
    fun getContext(): Context = application
}
