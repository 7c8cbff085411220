/*
 * Gets one device position from the AMap location client, asking for location permission first
 * when it is missing. getAMapLocation checks coarse and fine permission, asks for them on an
 * activity that ensureActivity finds or waits for, and then calls runAMapLocation. Every
 * runAMapLocation call goes through the one ControlledRunner and the one lazily built client. A
 * self-removing listener turns the client's single callback into a Success or Failure result for
 * the suspended caller.
 */
package app.location

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import app.context.AppContext
import app.lifecycle.LifecycleHub
import app.lifecycle.PermissionManager
import app.result.Cancelable
import app.runner.ControlledRunner
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object LocationHelper {
    /**
     * Success keeps longitude before latitude, in the order runAMapLocation passes them.
     */
    sealed interface LocationResult {
        data class Success(val longitude: Double, val latitude: Double) : LocationResult
        object Failure : LocationResult
    }

    /**
     * Built once, on first use of client, with the application context. runAMapLocation later
     * replaces this option with its own on every run.
     */
    private val clientLazy = lazy {
        val client = AMapLocationClient(AppContext.application)
        val option = AMapLocationClientOption()
        option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Sport)
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
        option.setOnceLocation(true)
        option.setOnceLocationLatest(true)
        option.setNeedAddress(false)
        client.setLocationOption(option)
        client
    }

    private val client: AMapLocationClient get() = clientLazy.value

    private val locationRunner = ControlledRunner<LocationResult>()

    /**
     * Returns Failure only when the user refuses the permission request; otherwise the result
     * comes from runAMapLocation.
     */
    suspend fun getAMapLocation(context: Context): LocationResult {
        val neededPermissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val hasLocationPermission = PermissionManager.hasAllPermissions(*neededPermissions)
        if (hasLocationPermission) {
            return runAMapLocation(context)
        } else {
            val activity = ensureActivity(context)
            val result = PermissionManager.coRequestAllPermissions(activity, *neededPermissions)
            if (!result) {
                return LocationResult.Failure
            }
            return runAMapLocation(context)
        }
    }

    /**
     * Uses the given context if it is a ComponentActivity, then an active ComponentActivity, and
     * otherwise suspends until one resumes.
     */
    private suspend fun ensureActivity(context: Context): ComponentActivity {
        if (context is ComponentActivity) {
            return context
        }
        val activeActivities = LifecycleHub.instance.activeActivity().filter { it is ComponentActivity }
        if (activeActivities.isDefined()) {
            return activeActivities.get() as ComponentActivity
        }
        // No usable activity yet: wait for the next one to resume
        return suspendCancellableCoroutine { continuation ->
            lateinit var disposable: Cancelable
            // lateinit lets the callback cancel its own registration, so the continuation resumes
            // only once, on the first ComponentActivity that reaches ON_RESUME.
            disposable = LifecycleHub.instance.addActivityListener { activity, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    if (activity is ComponentActivity) {
                        disposable.cancel()
                        return@addActivityListener continuation.resume(value = activity)
                    }
                }
            }
            // If the caller is cancelled while waiting, this removes the activity listener.
            continuation.invokeOnCancellation { disposable.cancel() }
        }
    }

    fun hasLocationPermission() : Boolean {
        var neededPermissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // Background location is needed only when both the device and the app's target SDK are Q
        // or later. getAMapLocation never asks for it, so this can still be false after
        // getAMapLocation succeeds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppContext.application.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.Q) {
            neededPermissions += Manifest.permission.ACCESS_BACKGROUND_LOCATION
        }
        return PermissionManager.hasAllPermissions(*neededPermissions)
    }

    suspend fun runAMapLocation(context: Context): LocationResult {
        return locationRunner.joinPreviousOrRun {
            suspendCancellableCoroutine { continuation ->
                AMapLocationClient.updatePrivacyShow(context, true, true)
                // Privacy consent is marked as shown and agreed on every run, before the client
                // starts locating.
                AMapLocationClient.updatePrivacyAgree(context, true)
                lateinit var listener: AMapLocationListener
                // The listener removes itself on the first callback. A null location or a nonzero
                // errorCode becomes Failure.
                listener = AMapLocationListener { location ->
                    client.unRegisterLocationListener(listener)
                    if (location == null || location.errorCode != 0) {
                        return@AMapLocationListener continuation.resume(LocationResult.Failure)
                    }
                    continuation.resume(LocationResult.Success(location.longitude, location.latitude))
                }
                client.setLocationListener(listener)
                // Stops any earlier request before the new option is applied.
                client.stopLocation()
                val option = AMapLocationClientOption()
                // 5000 ms HTTP timeout. Only timeout, address and once-location are set here,
                // replacing the option from clientLazy.
                option.setHttpTimeOut(5000)
                option.setNeedAddress(false)
                option.setOnceLocation(true)
                client.setLocationOption(option)
                client.startLocation()
                // Cancellation only removes the listener. It does not call stopLocation.
                continuation.invokeOnCancellation {
                    client.unRegisterLocationListener(listener)
                }
            }
        }
    }
}
