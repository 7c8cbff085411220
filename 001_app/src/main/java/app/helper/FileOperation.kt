package app.helper

import java.io.File

/**
 * 文件操作
 */
fun interface FileOperation {

    /**
     * 操作
     * @param oldFile   老文件
     * @param newFile   新文件
     * @return 是否允许操作
     */
    fun accept(oldFile: File, newFile: File): Boolean
}
