/*
 * Builds a property delegate backed by stored preferences, for a key with a default value.
 */
package app.draw

import android.content.Context

object PreferenceDelegates {
	fun <T : Any> createPreference(context : Context, key : String, defaultValue : T) : PreferenceProperty<T> {
		return PreferenceProperty(context, key, defaultValue)
	}
}
