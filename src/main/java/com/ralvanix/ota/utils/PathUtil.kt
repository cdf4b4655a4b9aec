package com.ralvanix.ota.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream

/**
 * <p>Summary: 获取文件路径 PathUtil
 *
 */
object PathUtil {
    // Copies the content behind the uri into the app's files dir and returns the copy's path
    private fun getFilePathForN(context: Context, uri: Uri): String? {
        try {
            val returnCursor = context.contentResolver.query(uri, null, null, null, null)
            /*
            * Get the column index of the display name,
            *     * move to the first row in the Cursor and read the name.
            * */
            val name = returnCursor!!.use {
                val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                returnCursor.moveToFirst()
                // Keeping only the last path segment lets a reported name like "dir/a.bin" land
                // directly in filesDir.
                File(returnCursor.getString(nameIndex)).name
            }
            val file = File(context.filesDir, name)
            // A name that still resolves outside filesDir, such as "..", gets null and nothing is
            // written.
            if (file.canonicalFile.parentFile != context.filesDir.canonicalFile) {
                return null
            }
            if (file.exists()){
                file.delete()
            }
            context.contentResolver.openInputStream(uri)!!.use { inputStream ->
                FileOutputStream(file).use { outputStream ->
                    var read: Int
                    val bytesAvailable: Int = inputStream.available()

                    // available() may be 0; a zero-length buffer would never reach the end of
                    // the stream
                    val buffers = ByteArray(bytesAvailable.coerceAtLeast(DEFAULT_BUFFER_SIZE))
                    while (inputStream.read(buffers).also { read = it } != -1) {
                        outputStream.write(buffers, 0, read)
                    }
                }
            }
            return file.path
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun getPath(context: Context, uri: Uri): String? {
        return getFilePathForN(context, uri)
    }

    /**
     * "a.tar.gz" gives "gz"; null, empty, "a" or "a." give "".
     */
    fun getFileExtension(fileName: String?): String {
        if (fileName.isNullOrEmpty()) {
            return ""
        }
        val dotIndex = fileName.lastIndexOf('.')
        if (dotIndex < 0 || dotIndex == fileName.length - 1) {
            return ""
        }
        return fileName.substring(dotIndex + 1)
    }
}
