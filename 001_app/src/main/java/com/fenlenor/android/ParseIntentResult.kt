/*
 * Turns an activity result into a result holding its Intent. It succeeds only for RESULT_OK with
 * non-null data and fails for any other code or for missing data.
 */
package com.fenlenor.android

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult

internal val ParseIntentResult = fun ActivityResult.(): app.result.Result<Intent> {
    return when (resultCode) {
        Activity.RESULT_OK -> when (val data = data) {
            null -> app.result.Result.factory.failure()
            else -> app.result.Result.factory.success(data)
        }
        else -> app.result.Result.factory.failure()
    }
}
