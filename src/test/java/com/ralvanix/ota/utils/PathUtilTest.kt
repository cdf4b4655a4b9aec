/*
 * Checks PathUtil under Robolectric: file extensions, copying a shared content Uri into filesDir
 * under its display name, and refusing display names that do not name a file inside filesDir.
 * Content Uris, with their streams and cursors, are registered on the shadow content resolver.
 */
package com.ralvanix.ota.utils

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.test.core.app.ApplicationProvider
import com.ralvanix.ota.SharedFiles
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor

@RunWith(RobolectricTestRunner::class)
class PathUtilTest {
    /**
     * Application context, whose filesDir and content resolver the last two tests use.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun fileExtensionIsTextAfterLastDotOrEmpty() {
        assertEquals("gz", PathUtil.getFileExtension("a.tar.gz"))
        // Empty text, no dot, a trailing dot and null all give an empty extension.
        listOf("", "a", "a.", null).forEach { assertEquals("", PathUtil.getFileExtension(it)) }
    }

    @Test
    fun sharedFileIsCopiedIntoFilesDir() {
        // Bytes vary by index, so a dropped or repeated chunk shows in the array comparison.
        val bytes = ByteArray(20000) { it.toByte() }
        val uri = SharedFiles.share("fw.fwsc", bytes)
        // Reports 0 bytes available, as content streams may; a read into an empty buffer would
        // spin forever, so it throws.
        shadowOf(app.contentResolver).registerInputStream(uri, object : ByteArrayInputStream(bytes) {
            override fun available() = 0
            override fun read(b: ByteArray) = if (b.isEmpty()) error("empty buffer") else super.read(b)
        })
        val path = PathUtil.getPath(app, uri)
        // The copy is named by the display name, fw.fwsc.
        assertEquals(File(app.filesDir, "fw.fwsc").path, path)
        assertArrayEquals(bytes, File(path!!).readBytes())
    }

    @Test
    fun displayNameNotNamingAFileInFilesDirGivesNull() {
        val filesDir = app.filesDir
        // %2E%2E decodes to "..", the provider's display name.
        val up = SharedFiles.share("%2E%2E", byteArrayOf(1))
        assertEquals("..", up.lastPathSegment)
        // ".." would name the parent of filesDir, so no path is given.
        assertNull(PathUtil.getPath(app, up))
        // An empty name resolves to filesDir itself, which must not be replaced by the copy.
        val noName = Uri.parse("content://no-name/fw")
        shadowOf(app.contentResolver).setCursor(noName, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME))
            setResults(arrayOf(arrayOf("")))
        })
        shadowOf(app.contentResolver).registerInputStream(noName, byteArrayOf(1).inputStream())
        assertNull(PathUtil.getPath(app, noName))
        // filesDir must still be a directory after the refused copy.
        assertTrue(filesDir.isDirectory)
    }
}
