package app.web.client.chrome

import android.Manifest
import androidx.activity.ComponentActivity
import app.helper.CoroutineHelper
import app.helper.Utils
import app.lifecycle.PermissionManager
import app.result.ResultCallback
import com.tencent.smtt.export.external.interfaces.PermissionRequest

class PermissionWebChromeClient : WebChromeClientBase() {
    /**
     * True only when audio capture is requested without video capture.
     */
    private fun isAudioOnly(resources: Array<String>) = resources.toList().let{
        !it.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) && it.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
    }

    private fun hasVideoResource(resources: Array<String>) = resources.toList().contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)

    private fun askPermissions(
        activity: ComponentActivity,
        request: PermissionRequest,
        vararg permissions: String
    ){
        PermissionManager.requestPermissions(
            activity,
            arrayOf(*permissions),
            GrantPermissionCallback(request)
        )
    }

    /**
     * Requests holding neither an audio-only nor a video capture resource get no permission prompt
     * from this method and are denied.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        val resources = request.resources
        val activity = CoroutineHelper.withActivity { activity ->
            if(isAudioOnly(resources)){
                askPermissions(activity, request, Manifest.permission.RECORD_AUDIO)
            }else if(hasVideoResource(resources)){
                // Video requests also ask for RECORD_AUDIO, so audio and camera are granted or
                // refused together.
                askPermissions(activity, request, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            }else{
                request.deny()
            }
            activity
        }
        // A null result means no activity was available to ask from, so a failure message is
        // shown and the request denied.
        if(activity == null){
            Utils.postMsg("获取权限失败")
            request.deny()
        }
    }

    class GrantPermissionCallback(private val request: PermissionRequest) : ResultCallback<Boolean> {
        override fun invoke(result: Boolean) {
            if(result){
                // On success every requested resource is granted, not only those matching the
                // Android permissions asked.
                request.grant(request.resources)
            }else{
                request.deny()
            }
        }
    }
}
