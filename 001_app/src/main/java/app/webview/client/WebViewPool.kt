package app.webview.client

import android.content.MutableContextWrapper
import android.view.ViewGroup
import app.context.AppContext
import com.tencent.smtt.sdk.WebView
import java.util.LinkedList

object WebViewPool {
    private val pool = LinkedList<WebView>()
    var maxSize = 1

    fun recycle(view: WebView){
        // Loading is stopped and history cleared so a reused view does not keep the previous
        // page's back stack.
        view.stopLoading()
        view.clearHistory()
        (view.parent as? ViewGroup)?.removeView(view)
        // Only views built on a MutableContextWrapper can be rebound to the application context and reused;
        // others are destroyed
        (view.context as? MutableContextWrapper)?.let { wrapper ->
            synchronized(pool) {
                // Once the pool holds maxSize views (1 by default), further views are not kept but
                // destroyed. A view already pooled is never added twice.
                if(pool.size < maxSize){
                    if(!pool.contains(view)){
                        // Rebinding to the application context lets the previous Activity be
                        // released while the view waits in the pool.
                        wrapper.baseContext = AppContext.application
                        pool.addLast(view)
                    }
                } else if (!pool.contains(view)) view.destroy()
            }
        } ?: view.destroy()
    }
}
