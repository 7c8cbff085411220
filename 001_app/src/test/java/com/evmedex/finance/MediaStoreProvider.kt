package com.evmedex.finance

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/**
 * Robolectric serves no media provider: this one stands in for MediaStore's, for the pictures the
 * camera saves there. Rows are kept in memory, their files in the app's cache directory; it answers
 * insert, openFile and query (SIZE is the file's length). Register it with
 * `Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)`.
 */
class MediaStoreProvider : ContentProvider() {
    private val rows = LinkedHashMap<Long, ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Ids start at 1 and go one past the highest kept; rows are never removed, so an id is
        // never reused.
        val id = (rows.keys.maxOrNull() ?: 0L) + 1
        rows[id] = ContentValues(values ?: ContentValues())
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        // a collection Uri (no id): no rows of the asked columns
        val id = uri.lastPathSegment?.toLongOrNull() ?: return MatrixCursor(projection ?: arrayOf())
        // An id that insert never returned gives no cursor at all.
        val row = rows[id] ?: return null
        // Without a projection the row's own columns come back, plus SIZE, which is read from the
        // file and not stored.
        val columns = projection ?: row.keySet().toTypedArray() + MediaStore.MediaColumns.SIZE
        return MatrixCursor(columns).apply {
            // SIZE is the file's length now, so bytes written through openFile after insert count;
            // it is 0 before anything is written.
            addRow(columns.map { if (it == MediaStore.MediaColumns.SIZE) file(uri).length() else row.get(it) })
        }
    }

    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    /**
     * One file per id under cache/media; the folder is made on every call so a write mode can
     * create the file.
     */
    private fun file(uri: Uri) = File(context!!.cacheDir, "media/${ContentUris.parseId(uri)}").apply { parentFile!!.mkdirs() }
}
