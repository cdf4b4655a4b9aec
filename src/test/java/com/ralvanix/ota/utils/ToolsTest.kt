/*
 * Checks Tools.unpackFWSCFile on files written by writeFwsc: a whole file yields its label,
 * payload and numeric version, and a file shorter than the header yields three nulls.
 */
package com.ralvanix.ota.utils

import com.ralvanix.ota.writeFwsc
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ToolsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Captures the callback's arguments; the !! fails the test if the callback never runs.
     */
    private fun unpack(file: File): Triple<String?, ByteArray?, Int?> {
        var result: Triple<String?, ByteArray?, Int?>? = null
        Tools.unpackFWSCFile(file.path) { name, bytes, version -> result = Triple(name, bytes, version) }
        return result!!
    }

    @Test
    fun smallestWholeFileGivesLabelPayloadAndVersion() {
        // 940 payload bytes make a 960-byte file, the shortest with a full header.
        val payload = ByteArray(940) { (it * 31).toByte() }
        val (name, bytes, version) = unpack(writeFwsc(tmp.newFile("fw.fwsc"), "SMK25V2", payload, "105"))
        assertEquals("SMK25V2", name)
        assertArrayEquals(payload, bytes)
        // The version text 105 comes back as the number 105.
        assertEquals(105, version)
    }

    @Test
    fun fileShorterThanHeaderGivesNulls() {
        val file = tmp.newFile("fw.fwsc").apply { writeBytes(ByteArray(959) { 95 }) }
        assertEquals(Triple(null, null, null), unpack(file))
    }
}
