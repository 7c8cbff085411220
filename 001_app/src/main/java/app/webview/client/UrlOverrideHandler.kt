/*
 * Defines the hook that UrlHandlerWebViewClient asks for each navigation. It also provides
 * SpecialSchemeHandler, which hands phone, message and mail links to an external app through
 * ACTION_VIEW instead of letting the WebView load them.
 */
package app.webview.client

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.tencent.smtt.sdk.WebView

interface UrlOverrideHandler {
    fun handleUrl(view: WebView, uri: Uri, requestHeaders: Map<String, String>): Boolean

    object SpecialSchemeHandler: UrlOverrideHandler{

        override fun handleUrl(view: WebView, uri: Uri, requestHeaders: Map<String, String>): Boolean{
            // The match is exact and case-sensitive against the array, and a null scheme never
            // matches.
            if(specialSchemes.contains(uri.scheme)){
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // A new task is required because the view's context is not guaranteed to be an
                // Activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // with no app for the scheme on the device, the link does nothing
                try { view.context.startActivity(intent) } catch (e: ActivityNotFoundException) {}
                // True is returned even when no app was found, so the WebView still never tries to
                // load the link.
                return true
            }
            return false
        }

        val specialSchemes = arrayOf("tel", "sms", "smsto", "mms", "mmsto", "mailto")
    }
}
