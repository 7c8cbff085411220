package app.draw

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PreferenceProperty<T : Any>(private val context : Context, private val key : String, private val defaultValue : T?) :
    ReadWriteProperty<Any?, T?> {
	private val preferences : SharedPreferences by lazy {
		context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
	}
	/**
	 * Stays false until the first read or write, so stored values are loaded only once and the
	 * first write always reaches storage.
	 */
	private var loaded = false

	private var cachedValue: T? = defaultValue

	override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
		// Writes only on change; setting the loaded value again skips the disk write.
		if (!loaded || cachedValue != value) {
			cachedValue = value
			loaded = true
			preferences.edit().apply {
				when (value) {
					is Int -> putInt(key, value)
					is String -> putString(key, value)
					is Float -> putFloat(key, value)
					is Long -> putLong(key, value)
					is Boolean -> putBoolean(key, value)
					else -> throw IllegalArgumentException("This type can not be saved into SharedPreferences")
				}
			}.apply()
		}
	}

	@Suppress("UNCHECKED_CAST")
	override fun getValue(thisRef: Any?, property: KProperty<*>): T? {
		if (!loaded) {
			loaded = true
			// The type of defaultValue picks the getter; a null default throws here.
			cachedValue = when (defaultValue) {
				is Int -> preferences.getInt(key, defaultValue)
				is String -> preferences.getString(key, defaultValue)
				is Float -> preferences.getFloat(key, defaultValue)
				is Long -> preferences.getLong(key, defaultValue)
				is Boolean -> preferences.getBoolean(key, defaultValue)
				else -> throw IllegalArgumentException("This type can not be find from SharedPreferences")
			} as T?
		}
		return cachedValue
	}
}
