package app.helper

/** 上传 byte 辅助方法 */
val uploadBytesLambda: suspend (objectName: String, mimeType: String, bytes: ByteArray) -> String = { objectKey, mimeType, bytes ->
    FileUploadHelper.uploadBytes(objectKey, mimeType, bytes)
}
