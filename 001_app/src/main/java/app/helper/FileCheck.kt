package app.helper

import android.Manifest
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import app.context.AppContext
import app.lifecycle.LifecycleHub
import app.lifecycle.PermissionManager
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object FileCheck {

    /**
     * Asks for storage access. From Android 10 on, app files, the document picker and MediaStore
     * need no storage permission, so this is true there without asking.
     */
    suspend fun requestStoragePermission(activity: ComponentActivity): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || PermissionManager.coRequestAllPermissions(
            activity,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

    /** Runs [block] with the activity on top, if it is a FragmentActivity; null when there is none. */
    inline fun <R> withTopActivity(block: (FragmentActivity) -> R): R? {
        val top = LifecycleHub.activeActivity()
        return (if (top.isDefined()) top.get() as? FragmentActivity else null)?.let(block)
    }

    /**
     * Opens [item]: its content stream when it has a uri, else its path. Reading goes through
     * [FileRead.onStream] / [FileRead.onFile]; a failure to open is kept in [FileRead.error].
     */
    fun open(item: FileItem): FileRead<Any?> {
        // Items without a uri are read by path; nothing is opened here, so a bad path fails only
        // inside onFile's block.
        val uri = item.uri ?: return FileRead(item.path, null)
        // openInputStream may return null; the !! turns that into a failure kept in error. Nothing
        // here closes the stream.
        return runCatching { AppContext.application.contentResolver.openInputStream(uri)!! }
            .fold({ FileRead(it, null) }, { FileRead(null, it) })
    }

    /** A new object key: "<recordType>/<yyyyMMdd>/<random>.<extension>". */
    fun createFileName(extension: String?, recordType: String?): String {
        // Digits are formatted in Locale.ROOT, so the key stays ASCII; the date follows the
        // default time zone.
        val day = SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(Date())
        val suffix = if (extension.isNullOrEmpty()) "" else ".$extension"
        // Example: extension "jpg" and a null recordType give "Upload/yyyyMMdd/<32 hex
        // digits>.jpg".
        return "${recordType ?: "Upload"}/$day/${UUID.randomUUID().toString().replace("-", "")}$suffix"
    }
}

/** The opened [FileItem]: [raw] is an InputStream or a path; [value] is what was read from it. */
class FileRead<T>(val raw: Any?, var error: Throwable?) {
    var value: T? = null

    /**
     * Only error decides success; a read that returned null still counts as one.
     */
    val isSuccess: Boolean get() = error == null

    /** Reads the stream, if the item was opened as one; a failure is kept in [error]. */
    fun <R> onStream(block: (InputStream) -> R): FileRead<R> = FileRead<R>(raw, error).also { read ->
        if (isSuccess && raw is InputStream) read.take { block(raw) }
    }

    /** Reads the path, if the item was opened as one; a failure is kept in [error]. */
    fun onFile(block: (String) -> T): FileRead<T> = apply {
        // onFile keeps its value in this same object, while onStream returns a new one.
        if (isSuccess && raw is String) take { block(raw) }
    }

    /**
     * A null value, from a failed or skipped read, gives default.
     */
    fun getOrElse(default: T): T = value ?: default

    private inline fun take(block: () -> T) {
        // A failing block leaves value unchanged and keeps the throwable.
        runCatching(block).onSuccess { value = it }.onFailure { error = it }
    }
}

fun FileItem.readFileItem(): FileRead<Any?> = FileCheck.open(this)
