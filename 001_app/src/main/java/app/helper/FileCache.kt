/*
 * Resolves cache files and folders for the app. getBaseDir picks the internal or external cache,
 * and fileInDir and fileInPath build a File and pass it, with its flags, to
 * CoroutineHelper.ensureFile. The download helpers put a downloads folder and an optional
 * subfolder on top of this. Every cache path needs AppContext to hold the Application.
 */
package app.helper

import android.os.Environment
import app.context.AppContext
import java.io.File

/**
 * 文件缓存管理工具
 * 提供统一的缓存目录获取、外部存储访问以及应用专属目录管理
 */
object FileCache {
    val instance: FileCache get() = this

    /**
     * 获取应用缓存根目录
     * @param preferInternal 优先使用内部存储
     */
    fun getBaseDir(preferInternal: Boolean): File {
        val app = AppContext.getApplication()
        return if (preferInternal) {
            app.cacheDir
        } else {
            // 外部缓存目录不可用时退回内部缓存目录
            app.externalCacheDir ?: app.cacheDir
        }
    }

    fun fileInDir(name: String, dir: File, createFile: Boolean = true, isDir: Boolean = false): File {
        val file = File(dir, name)
        CoroutineHelper.ensureFile(file = file, createFile = createFile, isDir = isDir)
        return file
    }

    fun fileInPath(name: String, path: String, createFile: Boolean = true, isDir: Boolean = false): File {
        val file = File(path, name)
        CoroutineHelper.ensureFile(file = file, createFile = createFile, isDir = isDir)
        return file
    }

    /**
     * 获取应用专属缓存目录下的指定文件
     * @param name 文件名
     * @param preferInternal 优先使用内部存储
     */
    fun fileInAppCache(name: String, createFile: Boolean = true, preferInternal: Boolean = false, isDir: Boolean = false): File {
        // preferInternal defaults to false, so callers get the external cache unless it is
        // unavailable.
        val base = getBaseDir(preferInternal)
        // name is a file unless isDir says it is a directory.
        return fileInDir(name, base, createFile = createFile, isDir = isDir)
    }

    /**
     * 根据 [path] 是否为空，决定使用 [path] 还是 [default]，再调用 [action] 得到最终 File
     */
    fun resolveDir(path: String, default: File, action: (String) -> File?): File =
        path.takeIf { it.isNotEmpty() }?.let { action.invoke(it) } ?: default

    fun getDownloadDir(): File {
        val defaultDir = Environment.DIRECTORY_DOWNLOADS
        // A folder named by Environment.DIRECTORY_DOWNLOADS inside the chosen cache, passed with
        // isDir true.
        return fileInAppCache(defaultDir, true, false, isDir = true)
    }

    fun getDownloadFile(name: String, dirPath: String = "", createFile: Boolean = false): File {
        // An empty dirPath places the file straight in the download folder; otherwise dirPath
        // becomes a subfolder of it, so ("a.apk", "apk") gives <cache>/Download/apk/a.apk. The
        // file itself is passed with createFile, which defaults to false.
        return fileInDir(
            name, resolveDir(dirPath, getDownloadDir()) {
                fileInDir(it, getDownloadDir(), true, true)
            },
            createFile,
            false
        )
    }

    /**
     * 获取公共目录
     */
    fun getPublicDir(name: String): File {
        // 直接读取公共目录
        return Environment.getExternalStoragePublicDirectory(name)
    }
}
