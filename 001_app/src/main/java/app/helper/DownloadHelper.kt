package app.helper

import app.log.Logger.i
import d.l.a.e_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DownloadHelper {

	/**
	 * Each call returns a new BatchTask, so no task state is shared.
	 */
	object DownloadOptionsDefault : Function0<BatchTask> {
		override fun invoke(): BatchTask {
			return BatchTask()
		}
	}


	suspend fun downloadFile(refer: e_2, fileUrl: String, filePath: String, p: suspend (p: Long, baseLong: Long) -> Unit): ResultInfo? {
		return withPermission(refer) {
			startDownload(fileUrl, false, filePath, p)
		}
	}

	/**
	 * @return 返回值不一定 [ResultInfo] 是否允许不使用内置提示
	 */
	private suspend fun <T> withPermission(
		refer: e_2,
		isShowToast: Boolean = true,
		p: suspend () -> T
	): T? = withContext(Dispatchers.Main) {
		// The permission request runs on Main. A null result means permission was refused, not
		// that the download failed.
		if (!FileCheck.requestStoragePermission(refer)) {
			i("存储卡读写权限获取失败")
			if (isShowToast) {
				Utils.showMsg("存储卡读写权限获取失败")
			}
			return@withContext null
		}
		// The body runs on IO, off the main thread.
		return@withContext withContext(Dispatchers.IO) {
			p()
		}
	}
}
