/*
 * Sends content to WeChat chats or Moments through the WeChat open SDK and reports each outcome to
 * the caller as a Boolean. Each public share method supplies a media object factory to share,
 * which on an IO coroutine builds the message, loads a thumbnail or falls back to a default one,
 * stores a callback under a transaction key, and sends the request. onResponse later looks up that
 * key, removes the callback and runs it, so each stored callback fires at most once. The SDK
 * handle is created lazily on first use, and handleIntent hands incoming intents to it.
 */
package app.helper

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import app.context.AppContext
import app.drawable.BitmapEncoder
import app.log.Logger
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.gzdmrzdb.app.R
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.evmedex.finance.view.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Collections
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

@SuppressLint("UnspecifiedRegisterReceiverFlag")
object WeChatSender {
    /**
     * Built on first access, and that same access calls registerApp and installs the refresh
     * receiver, so the receiver is registered only once per process.
     */
    private val wxApi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(
            AppContext.application,
            "YOUR_WECHAT_APP_ID",
            true
        ).apply {
            registerApp("YOUR_WECHAT_APP_ID")
            // Register the app again whenever WeChat broadcasts a refresh
            AppContext.application.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    registerApp("YOUR_WECHAT_APP_ID")
                }
            }, IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP))
        }
    }
    // Written from IO workers and read from WeChat's response: synchronized
    private val callbacks = Collections.synchronizedMap(mutableMapOf<String, ((BaseResp) -> Unit)>())

    /**
     * Fallback thumbnail decoded from the logo resource at half width and height (inSampleSize 2),
     * computed once and reused by every share without a usable thumbnail.
     */
    private val defaultThumb: ByteArray by lazy {
        val res = AppContext.application.resources
        val options = BitmapFactory.Options().apply {
            inSampleSize = 2
        }
        val bmp =
            BitmapFactory.decodeResource(res, R.drawable.logo_rectangle, options)
        var bytes: ByteArray? = null
        var quality = 80
        // Lower the JPEG quality until the thumbnail is at most 30 KB
        while (quality > 0) {
            bytes = BitmapEncoder.compress(bmp, Bitmap.CompressFormat.JPEG, quality)
            if (bytes.size <= 30 * 1024) {
                break
            }
            // Tries 80, 70, down to 10; if even quality 10 exceeds 30 KB, the loop exits with
            // quality 0 and bytes holding the quality-10 result, so bytes is set after at least
            // one pass.
            quality -= 10
        }
        // The decoded bitmap is only needed for encoding, so it is recycled once the bytes exist.
        bmp.recycle()
        Logger.debug(bytes!!.size, quality)
        bytes
    }

    private suspend fun getThumbData(url: String): ByteArray {
        // Suspends until Glide delivers the bitmap; a failed load falls back to the default
        // thumbnail.
        val bmp = suspendCoroutine<Bitmap?> {
            // Glide scales and center-crops to 300 by 300 before delivery, which keeps the encoded
            // size small.
            Glide.with(AppContext.application).asBitmap()
                .override(300, 300).centerCrop()
                .load(url)
                .into(object : CustomTarget<Bitmap>() {
                    // Takes no action on clear; the continuation is resumed only by the failure or
                    // ready callbacks.
                    override fun onLoadCleared(placeholder: Drawable?) {}
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        it.resume(null)
                    }
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        it.resume(resource)
                    }
                })
        } ?: return defaultThumb
        // Same descent as defaultThumb: a 300 by 300 image that exceeds 30 KB at quality 80 is
        // re-encoded at 70, and so on down to 10.
        var bytes: ByteArray? = null
        var quality = 80
        // Lower the JPEG quality until the thumbnail is at most 30 KB
        while (quality > 0) {
            bytes = BitmapEncoder.compress(bmp, Bitmap.CompressFormat.JPEG, quality)
            if (bytes.size <= 30 * 1024) {
                break
            }
            quality -= 10
        }
        return bytes!!
    }

    /**
     * Mind the parameter order: thumbUrl precedes moment here and in shareText, but follows it in
     * shareImage and shareVideo.
     */
    fun shareWebpage(
        title: String,
        description: String,
        webpageUrl: String,
        thumbUrl: String?,
        moment: Boolean,
        callback: (Boolean) -> Unit
    ) {
        share(title, description, moment, thumbUrl, callback) {
            WXWebpageObject().apply {
                this.webpageUrl = webpageUrl
            }
        }
    }

    fun shareImage(
        title: String,
        description: String,
        imagePath: String,
        moment: Boolean,
        thumbUrl: String?,
        callback: (Boolean) -> Unit
    ) {
        share(title, description, moment, thumbUrl, callback) {
            // A content Uri readable by WeChat (see ShareHelper.toShareUri)
            WXImageObject().apply { this.imagePath = imagePath }
        }
    }

    fun shareVideo(
        title: String,
        description: String,
        videoUrl: String,
        moment: Boolean,
        thumbUrl: String?,
        callback: (Boolean) -> Unit
    ) {
        share(title, description, moment, thumbUrl, callback) {
            WXVideoObject().apply {
                this.videoUrl = videoUrl
            }
        }
    }

    fun shareText(
        title: String,
        description: String,
        text: String,
        thumbUrl: String?,
        moment: Boolean,
        callback: (Boolean) -> Unit
    ) {
        share(title = title, description = description, moment = moment, thumbUrl = thumbUrl, callback = callback) {
            WXTextObject().apply {
                this.text = text
            }
        }
    }

    fun shareMiniProgram(
        title: String,
        description: String,
        webpageUrl: String,
        userName: String,
        path: String,
        thumbUrl: String?,
        miniprogramType: Int,
        callback: (Boolean) -> Unit
    ) {
        // Always sent with moment false, so a mini program goes to the chat session scene whatever
        // the caller wants.
        share(title, description, false, thumbUrl, callback) {
            WXMiniProgramObject().apply {
                this.webpageUrl = webpageUrl
                this.miniprogramType = miniprogramType
                this.userName = userName
                this.path = path
            }
        }
    }

    /**
     * Auth responses are keyed by their state and all others by transaction; an unknown or already
     * consumed key is ignored because remove returns null.
     */
    fun onResponse(resp: BaseResp) {
        val key = if (resp is SendAuth.Resp) {
            resp.state
        } else {
            resp.transaction
        }
        callbacks.remove(key)?.let {
            it(resp)
        }
    }

    private fun share(
        title: String,
        description: String,
        moment: Boolean,
        thumbUrl: String?,
        callback: (Boolean) -> Unit,
        createMediaObject: () -> WXMediaMessage.IMediaObject
    ) {
        // Runs on IO because the thumbnail may need a network load and repeated JPEG encoding.
        App.appScope.launch(Dispatchers.IO) {
            // The current time in milliseconds serves as the key that ties the eventual response
            // back to this callback.
            val transaction = System.currentTimeMillis().toString()
            // Stored before sendReq so a response arriving quickly still finds its callback; only
            // ERR_OK maps to true, so a cancel or denial reports false.
            callbacks[transaction] = {
                callback(it.errCode == BaseResp.ErrCode.ERR_OK)
            }
            val msg = WXMediaMessage()
            msg.title = title
            msg.description = description
            msg.mediaObject = createMediaObject()
            // A thumbUrl that is null or fails check() skips the load and uses the cached default.
            msg.thumbData = if (thumbUrl != null && thumbUrl.check()) {
                getThumbData(thumbUrl)
            } else {
                defaultThumb
            }
            val req = SendMessageToWX.Req()
            req.message = msg
            // moment true posts to Moments (the timeline scene); false sends to a chat session.
            req.scene =
                if (moment) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
            req.transaction = transaction
            // Refused (WeChat missing or the request invalid): no response will come
            if (!wxApi.sendReq(req)) {
                // Removed before reporting, so a later stray response for this transaction cannot
                // run the callback a second time.
                callbacks.remove(transaction)
                callback(false)
            }
        }
    }

    /**
     * Hands an incoming intent to the SDK, which decodes it and calls listener; this also creates
     * wxApi if it did not exist yet.
     */
    fun handleIntent(intent: Intent, listener: IWXAPIEventHandler) {
        wxApi.handleIntent(intent, listener)
    }
}
