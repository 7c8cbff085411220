/*
 * Activity predicate that accepts every activity it is given.
 */
package app.lifecycle

import android.app.Activity

internal object AlwaysTrueActivityPredicate : (Activity) -> Boolean {
    override fun invoke(activity: Activity) = true
}
