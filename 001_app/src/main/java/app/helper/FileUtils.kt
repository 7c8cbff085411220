/*
 * Copies, moves, creates and deletes files and directory trees on the local file system, and
 * reports each outcome as a Boolean. copy picks the directory or file routine. Both routines take
 * an isMove flag, so a move is a copy followed by deleting the source, and an optional
 * FileOperation decides whether an existing target is replaced. A directory copy stops at the
 * first child that fails and leaves what it already copied in place.
 */
package app.helper

import android.content.Intent
import android.net.Uri
import app.context.AppContext
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

/**
 *
 * 文件工具类
 *
 */
object FileUtils {

    private val LS: String = System.lineSeparator()

    /**
     * 拷贝文件/文件夹
     *
     * @param fromFile 源文件
     * @param toFile   目标文件
     * @param callback 拷贝回调
     * @return 是否成功
     */
    fun copy(fromFile: File?, toFile: File?, callback: FileOperation? =null): Boolean {
        // A null source gives false; a null target is checked in the routine it is passed to.
        return fromFile?.let {
            if (fromFile.isDirectory) {
                copyDirectory(fromFile, toFile, callback)
            } else {
                copyFile(fromFile, toFile, callback)
            }
        }?:false
    }

    /**
     * 拷贝文件夹
     *
     * @param fromFile 源目录文件
     * @param toFile   目标目录文件
     * @param callback 拷贝回调
     * @return 是否成功
     */
    fun copyDirectory(fromFile: File?, toFile: File?, callback: FileOperation?): Boolean {
        return copyDirectoryRecursive(fromFile, toFile, callback, false)
    }

    /**
     * 拷贝文件
     *
     * @param fromFile 源文件
     * @param toFile   目标文件
     * @param callback 拷贝回调
     * @return 是否成功
     */
    fun copyFile(fromFile: File?, toFile: File?, callback: FileOperation?): Boolean {
        return copyFileInternal(fromFile, toFile, callback, false)
    }

    /**
     * 拷贝文件夹
     *
     * @param fromFile 源目录文件
     * @param toFile   目标目录文件
     * @param callback 拷贝回调
     * @param isMove   是否移动
     * @return 是否成功
     */
    fun copyDirectoryRecursive(
        fromFile: File?,
        toFile: File?,
        callback: FileOperation?,
        isMove: Boolean
    ): Boolean {
        if (fromFile == null || toFile == null) return false
        val from = fromFile.path + File.separator
        val to = toFile.path + File.separator
        // Separators are appended so that "/a/bc" is not taken as inside "/a/b". Copying into the
        // source itself or any of its subdirectories is refused.
        if (to.startsWith(from)) return false
        if (!fromFile.exists() || !fromFile.isDirectory) return false
        // Creates the target directory with any missing parents; an existing plain file with that
        // name fails.
        if (!ensureDirectory(toFile)) return false
        val files = fromFile.listFiles()
        if (files != null && files.isNotEmpty()) {
            for (item in files) {
                val target = File("$to${item.name}")
                // Entries that are neither files nor directories are skipped.
                if (item.isFile) {
                    if (!copyFileInternal(item, target, callback, isMove))
                        return false
                } else if (item.isDirectory) {
                    if (!copyDirectoryRecursive(item, target, callback, isMove))
                        return false
                }
            }
        }
        // For a move, the children were already removed one by one, so this deletes the emptied
        // source tree; a copy returns true here.
        return !isMove || deleteDirectory(fromFile)
    }

    /**
     * 拷贝文件
     *
     * @param fromFile 源文件
     * @param toFile   目标文件
     * @param callback 拷贝回调
     * @param isMove   是否移动
     * @return 是否成功
     */
    fun copyFileInternal(
        fromFile: File?,
        toFile: File?,
        callback: FileOperation?,
        isMove: Boolean
    ): Boolean {
        if (fromFile == null || toFile == null) return false
        // Copying a file onto itself is refused.
        if (fromFile == toFile) return false
        if (!fromFile.exists() || !fromFile.isFile) return false
        if (toFile.exists()) {
            // A callback that declines the overwrite leaves the target untouched, and the call
            // still counts as a success.
            if (callback != null && !callback.accept(fromFile, toFile)) return true
            if (!toFile.delete()) return false
        }
        // A target with no parent, such as a bare relative name, fails here because
        // ensureDirectory rejects null.
        if (!ensureDirectory(toFile.parentFile)) return false
        try {
            val copy = FileCopier.writeFromStream(
                toFile.absolutePath,
                FileInputStream(fromFile)
            )
            // On a move, the result is whether the source could be deleted after the write.
            if (copy) {
                if (isMove) {
                    return deleteFile(fromFile)
                }
                return true
            }
        } catch (e: FileNotFoundException) {
            // Only a missing source is caught here; other exceptions propagate to the caller.
            e.printStackTrace()
        }
        return false
    }

    /**
     *
     *
     * 重新创建文件
     *
     *
     * @param file 文件
     * @return `true`: 创建成功<br></br>`false`: 创建失败
     */
    fun recreateFile(file: File?): Boolean {
        if (file == null) return false
        // An existing file that cannot be deleted fails before anything is created.
        if (file.exists() && !file.delete()) return false
        return if (!ensureDirectory(file.parentFile)) false else Utils.tryOrDefault(false) {
            file.createNewFile()
        }
    }

    /**
     *
     *
     * 确保目录存在，如不存在则创建
     *
     *
     * @param file 文件
     * @return `true`: 存在或创建成功<br></br>`false`: 不存在或创建失败
     */
    fun ensureDirectory(file: File?): Boolean {
        // An existing path counts only if it is a directory; otherwise mkdirs creates it along
        // with all missing parents.
        return file != null && if (file.exists()) file.isDirectory else file.mkdirs()
    }

    /**
     *
     *
     * 确保文件存在，如不存在则创建
     *
     *
     * @param file 文件
     * @return `true`: 存在或创建成功<br></br>`false`: 不存在或创建失败
     */
    fun createFileIfAbsent(file: File?): Boolean {
        if (file == null) return false
        // An existing path is accepted only if it is a regular file, and it is left unchanged.
        if (file.exists()) return file.isFile
        if (!ensureDirectory(file.parentFile)) return false
        return Utils.tryOrDefault(false) {
            file.createNewFile()
        }
    }

    /**
     *
     *
     * 删除目录
     *
     *
     * @param file 文件
     * @return `true`: 删除成功<br></br>`false`: 删除失败
     */
    fun deleteDirectory(file: File?): Boolean {
        if (file == null) return false
        // A missing directory counts as deleted.
        if (!file.exists()) return true
        if (!file.isDirectory) return false
        // Children are removed first because File.delete fails on a non-empty directory; the first
        // failure stops the walk.
        val files = file.listFiles()
        if (files != null && files.isNotEmpty()) {
            for (item in files) {
                if (item.isFile) {
                    if (!item.delete()) return false
                } else if (item.isDirectory) {
                    if (!deleteDirectory(item)) return false
                }
            }
        }
        return file.delete()
    }

    /**
     *
     *
     * 删除文件
     *
     *
     * @param file 文件
     * @return `true`: 删除成功<br></br>`false`: 删除失败
     */
    fun deleteFile(file: File?): Boolean {
        // A missing path counts as deleted; an existing directory gives false.
        return file != null && (!file.exists() || file.isFile && file.delete())
    }

    /**
     *
     *
     * 转换成文件
     *
     *
     * @param value 值
     * @return File
     */
    fun toFile(value: String): File? {
        // An empty string gives null.
        return if (value.isEmpty()) null else File(value)
    }

    /**
     * 扫描文件
     */
    fun scanMediaFile(file: File?) {
        if (file != null && file.exists()) {
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val uri = Uri.parse("file://" + file.absolutePath)
            intent.data = uri
            AppContext.application.sendBroadcast(intent)

        }
    }
}
