package app.helper

import android.os.Build
import android.os.Bundle
import android.os.Parcelable

/**
 * The Parcelable under [key] if it is a [clazz], through the typed getter where the platform has it
 * (API 33).
 */
fun <T : Parcelable> Bundle.getParcelableCompat(key: String, clazz: Class<T>): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelable(key, clazz)
    } else {
        // Before API 33 the value is read untyped and checked, so another class gives null, not an
        // exception.
        @Suppress("DEPRECATION")
        getParcelable<Parcelable>(key)?.takeIf { clazz.isInstance(it) }?.let { clazz.cast(it) }
    }
