package app.helper

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ShareWxCoroutine(
    private val entity: ShareEntity,
    private val isTimeline: Boolean,
    private val callback: (Boolean) -> Unit,
) {


    /**
     * Suspends until the Main block finishes; the file-to-URI conversion also runs on Main, and
     * callback goes to WeChatSender unchanged.
     */
    suspend operator fun invoke(file: File) {
        // The WeChat share call has to run on the main thread
        withContext(Dispatchers.Main) {
            WeChatSender.shareImage(
                entity.title,
                entity.desc,
                with(ShareHelper) { file.toShareUri() },
                isTimeline,
                entity.thumbData, callback
            )
        }
    }

}
