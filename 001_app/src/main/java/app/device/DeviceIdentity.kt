package app.device

import app.context.AppContext
import app.draw.PreferenceDelegates
import java.util.UUID

/**
 * An id for this install: made at random on first use and kept in the shared "prefs" file, so it
 * stays the same until the app's data is cleared.
 */
object DeviceIdentity {
    private var storedId by PreferenceDelegates.createPreference(AppContext.application, "device_id", "")

    /**
     * Synchronized so two first calls cannot each make and store a different id.
     */
    @Synchronized
    fun deviceId(): String =
        storedId?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString().also { storedId = it }
}
