package app.helper

import android.net.Uri
import android.provider.MediaStore
import app.context.AppContext
import java.io.File

object MediaUriResolver {

    /** The file behind a MediaStore [uri] (its DATA column), or null when it has none. */
    fun uriToFile(uri: Uri): File? =
        AppContext.application.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            val column = it.getColumnIndex(MediaStore.MediaColumns.DATA)
            // No row, no DATA column or a null value all give null; use closes the cursor.
            if (it.moveToFirst() && column != -1) it.getString(column)?.let(::File) else null
        }
}
