package app.helper

import androidx.activity.ComponentActivity
import app.lifecycle.LifecycleHub
import java.io.File

object CoroutineHelper {

    /**
     * Runs block with the resumed activity on top, when it is a ComponentActivity, and returns its
     * result; null when there is none. Inline, so a suspend caller may suspend inside block.
     */
    inline fun <R> withActivity(block: (ComponentActivity) -> R): R? {
        val activity = LifecycleHub.topActivity()
        // Any other activity type on top counts as none, and block is skipped.
        return (if (activity.isDefined()) activity.get() as? ComponentActivity else null)?.let(block)
    }

    /** [withActivity] with the activity as the block's receiver. */
    inline fun <R> runBlock(block: ComponentActivity.() -> R): R? = withActivity(block)

    /** Storage access for reading picked files, asked from [activity] when Android needs it. */
    suspend fun checkFilePermission(activity: ComponentActivity): Boolean = FileCheck.requestStoragePermission(activity)

    /** With [createFile], makes [file] exist: as a directory when [isDir], else as a file. */
    fun ensureFile(file: File, createFile: Boolean, isDir: Boolean) {
        // An existing path is left as it is, even a file where isDir asks for a directory.
        if (!createFile || file.exists()) return
        // Parent directories come first, since createNewFile fails without them.
        if (isDir) file.mkdirs() else { file.parentFile?.mkdirs(); file.createNewFile() }
    }
}
