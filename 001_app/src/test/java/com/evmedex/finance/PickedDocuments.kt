/*
 * Serves documents from the companion's shared map, keyed by the last path segment of a content
 * URI. add stores a name with a MIME type and optional bytes and returns that URI. query, getType
 * and openFile each look the segment up in the map. The map is static, so entries stay for the
 * life of the JVM.
 */
package com.evmedex.finance

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

/** The documents app behind the system picker: serves the files a test or the start adds (no bytes: unreadable). */
class PickedDocuments : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DISPLAY_NAME)).apply {
            // A name that is not in the map gives an empty cursor. A document added with null
            // bytes reports size 0 here, but openFile throws for it.
            docs[uri.lastPathSegment]?.let { (type, bytes) -> addRow(arrayOf(type, bytes?.size ?: 0, uri.lastPathSegment)) }
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val bytes = docs[uri.lastPathSegment]?.second ?: throw FileNotFoundException(uri.toString())
        // The bytes are copied into a new temp file in the cache dir on every call, because a file
        // descriptor needs a real file.
        val file = File.createTempFile("doc", null, context!!.cacheDir).apply { writeBytes(bytes) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri) = docs[uri.lastPathSegment]?.first
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    companion object {
        val docs = mutableMapOf<String, Pair<String, ByteArray?>>()

        fun add(name: String, type: String, bytes: ByteArray?): Uri =
            Uri.parse("content://test.documents/$name").also { docs[name] = type to bytes }
    }
}
