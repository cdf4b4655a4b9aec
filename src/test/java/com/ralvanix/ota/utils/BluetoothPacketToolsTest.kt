/*
 * Checks packet bytes: 00 59, command, a 3-byte little-endian field count, the fields, then a
 * checksum that inverts the low byte of the fields' sum.
 */
package com.ralvanix.ota.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class BluetoothPacketToolsTest {
    private fun hex(bytes: ByteArray) = bytes.joinToString(" ") { "%02X".format(it) }

    @Test
    fun packetsHaveHeadCommandLittleEndianFieldsAndChecksumFromIndex6() {
        assertEquals("00 59 11 00 00 00 FF", hex(makeNameAndVerPacket()))
        // Data bytes above 0x7F check that the signed sum keeps the right low byte.
        assertEquals(
            "00 59 22 0B 00 00 05 00 10 00 08 03 00 00 01 FF 80 5F",
            hex(makeWritePacketByType(5, 0x08001000, byteArrayOf(1, -1, -128)))
        )
        // Checksum here: 05+78+56+34+12+03+02+01 is 0x11F, low byte 1F, inverted E0.
        assertEquals(
            "00 59 23 08 00 00 05 78 56 34 12 03 02 01 E0",
            hex(makeReadPacketByType(5, 0x12345678, 0x010203))
        )
    }
}
