package app.helper

import app.common.support.MimeUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Suppress("unused")
object FileUploadHelper {

    suspend fun uploadObs(
        fileItem: FileItem,
        fileName: String,
        returnAttachmentUrlList: MutableList<String>,
        recordsBuilder: JSONArray,
        selMultipleNum: Int,
        attachmentProgressLambda: ((Int, Int) -> Unit)?,
        uploadAttachmentErrorLambda: ((errorMessage: String?, throwable: Throwable) -> Unit)?
    ): Job {
        // coroutineScope only returns once the launched child finishes, so the returned Job is
        // already complete and the caller has waited for the whole upload.
        val job = coroutineScope {
            launch {
                try {
                    val attachmentUrl = prepareAndUpload(fileItem)
                    if (attachmentUrl.isNullOrBlank()) {
                        throw Exception("${fileName} 上传 OBS 后获取到的链接为空")
                    }
                    val attachmentJsonObject = JSONObject()
                    attachmentJsonObject.put("attachmentSize", fileItem.size)
                    attachmentJsonObject.put("attachmentName", fileItem.name)
                    attachmentJsonObject.put("recordType", fileItem.recordType)
                    attachmentJsonObject.put("attachmentUrl", attachmentUrl)
                    attachmentJsonObject.put("attachmentType", fileItem.type)
                    // videoCover 作为附件的属性, videoCover 也为一个上传获取到的视频封面链接
                    val videoCoverList = if (MimeUtils.isVideoMimeType(fileItem.type)) {
                        getVideoPictureAndUploadObs(
                            fileItem,
                            mapOf(
                                0.0 to FileCheck.createFileName("jpg", fileItem.recordType)
                            ), UploadBytesLambda()
                        )
                    } else null
                    // A video with no cover link, or a non-video file, gets no videoCover key at
                    // all rather than an empty one.
                    val videoCover = videoCoverList?.takeIf { it.isNotEmpty() }?.get(0)
                    if (!videoCover.isNullOrEmpty()) {
                        attachmentJsonObject.put("videoCover", videoCover)
                    }
                    returnAttachmentUrlList.add(attachmentUrl)
                    recordsBuilder.put(attachmentJsonObject)
                    // Progress is skipped when selMultipleNum is 1; otherwise it reports the
                    // shared list size, e.g. the third finished of five gives (3, 5).
                    if (selMultipleNum != 1) {
                        attachmentProgressLambda?.invoke(returnAttachmentUrlList.size, selMultipleNum)
                    }
                } catch (throwable: Throwable) {
                    // Any failure, including a blank link, reaches the callback with fileName; a
                    // failure before the add leaves both shared lists unchanged.
                    uploadAttachmentErrorLambda?.invoke(fileName, throwable)
                }
            }
        }
        return job
    }
}
