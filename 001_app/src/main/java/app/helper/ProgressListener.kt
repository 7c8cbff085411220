package app.helper

/**
 * 进度
 */
fun interface ProgressListener {

    /**
     * 回调
     * @param progress 当前进度
     */
    fun onProgress(progress: Double)
}
