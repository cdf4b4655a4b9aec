package com.ralvanix.ota

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.File
import org.robolectric.Robolectric

/**
 * A .fwsc file as utils/Tools reads it: 20 blocks of 47 payload bytes and one header character
 * ("label_version}"), the character raised by i + 1 in block i below the name's length.
 */
fun writeFwsc(file: File, label: String, payload: ByteArray, version: String = "105"): File {
    val header = "${label}_$version}"
    val nameLength = file.name.substringBeforeLast('.').length
    val out = ByteArrayOutputStream()
    for (i in 0 until 20) {
        out.write(payload, i * 47, 47)
        val c = header.getOrElse(i) { '}' }.code
        out.write(if (i < nameLength) c + i + 1 else c)
    }
    out.write(payload, 20 * 47, payload.size - 20 * 47)
    file.writeBytes(out.toByteArray())
    return file
}

/**
 * Shares the files of one folder as content://shared/<name>, with the name as display name.
 */
class SharedFiles : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        val dir: File = File("target/shared").apply { mkdirs() }

        /** Registers the provider and returns the uri of a new file with these bytes. */
        fun share(name: String, bytes: ByteArray): Uri {
            Robolectric.setupContentProvider(SharedFiles::class.java, "shared")
            File(dir, name).writeBytes(bytes)
            return Uri.parse("content://shared/$name")
        }
    }
}
