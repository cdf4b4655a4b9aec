/*
 * Splits a firmware file into a label, a version number and a payload, and passes all three to the
 * callback, or three nulls when the file is short or not read in full. The first 960 bytes form 20
 * blocks of 48 bytes. Each block gives 47 payload bytes and one header byte, decoded with an
 * offset tied to the file name's length. Bytes past those blocks are appended to the payload
 * unchanged.
 */
package com.ralvanix.ota.utils

import java.io.File
import java.io.FileInputStream

object Tools {

    fun unpackFWSCFile(
        path: String,
        resultCallback: (label: String?, binArray: ByteArray?, version: Int?) -> Unit
    ) {
        val file = File(path)
        val fileName = file.name
        val nameWithoutExtension = removeFileExtension(fileName)
        val fileLength = file.length().toInt()
        val byteArray = ByteArray(fileLength)
        val res = FileInputStream(path).use { it.read(byteArray) }

        // The header needs 20 blocks of 48 bytes; a shorter file gets nulls as well.
        if (res != fileLength || fileLength < 20 * 48) {
            resultCallback(null, null, null)
            return
        }

        var byteList = mutableListOf<Byte>()

        // Every 48th byte of the first 20 blocks carries one header character:
        // the label, '_' (95), the version digits, then '}' (125)
        var isVersionStarted = false
        var isVersionEnd = false
        var label: String? = ""
        var versionNumber: Int? = 0
        var digitWeight = 100
        var blockStart = 0
        // 20 blocks of 48 bytes.
        for (i in 0..19) {
            byteList.addAll(byteArray.copyOfRange(blockStart, blockStart + 47).toList())
            val f = byteArray[blockStart + 47].toInt()
            // Only blocks whose index is below the name's length are shifted: for the name "fw",
            // block 1 stores 100 to mean 98 ('b'), since 100 - 1 - 1 = 98.
            val c = if (i < nameWithoutExtension.length) {
                (f - i - 1).toByte().toInt()
            } else {
                f
            }
            if (isVersionStarted) {
                if (!isVersionEnd) {
                    if (c == 125) {
                        isVersionEnd = true
                    } else if (digitWeight != 0) {
                        val temp: Int = c - '0'.code
                        // With digitWeight at 100, 10 and 1, "123}" gives 123, and any digits past
                        // three are dropped.
                        versionNumber = versionNumber?.plus(temp * digitWeight)
                        digitWeight /= 10
                    }
                }
            } else if (c == 95) {
                isVersionStarted = true
            } else {
                // Until '_' appears, each decoded character joins the label, so a header without
                // '_' gives a 20-character label and version 0.
                label = (label.toString() + c.toChar())
            }
            blockStart += 48
        }

        byteList.addAll(byteArray.copyOfRange(blockStart, fileLength).toList())

        // The payload should be 20 bytes shorter than the file, one header byte per block.
        if (byteList.size == fileLength - 20) {
            resultCallback(label.toString(), byteList.toByteArray(), versionNumber)
        } else {
            resultCallback(null, null, null)
        }
    }

    /**
     * For "fw.v2.bin" only the last extension is removed, giving "fw.v2", whose length sets how
     * many blocks are shifted.
     */
    private fun removeFileExtension(fileName: String): String {
        val dotIndex = fileName.lastIndexOf('.')
        if (dotIndex == -1) {
            // 未找到点号，附加名就是完整的文件名
            return fileName
        }
        // 使用点号的位置截取字符串
        return fileName.substring(0, dotIndex)
    }

}
