/*
 * Hides the fragment's progress, then reports success exactly when the array is non-null, passing
 * its JSON text.
 */
package app.web.jsbridge

import com.evmedex.finance.view.web.WebFragment
import org.json.JSONArray
import java.lang.ref.WeakReference

fun uploadResultCoroutine(
    fragment: WeakReference<WebFragment>,
    callback: (Boolean, String?) -> Unit,
    array: JSONArray?,
) {
    fragment.get()?.dismissProgress()
    callback(array?.toString() != null, array.toString())
}
