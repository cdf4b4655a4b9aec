/*
 * Builds little-endian request packets in a fixed order: two head bytes, a command byte, a 3-byte
 * length, an optional body, and a one-byte checksum. The make functions append these pieces to a
 * byte list through the add helpers. addChecksum must run last because it sums everything from
 * index REQ_HEAD_START to the current end of the list.
 */
package com.ralvanix.ota.utils

/**
 * 两个Byte数据代表的数值头部，代表这是一个协议通信包。
 */
internal const val HEAD_ONE: Byte = 0
internal const val HEAD_TWO: Byte = 89
/**
 * 获取当前的固件版本和设备名称包
 */
internal const val CMD_QUERY_NAME_VER: Byte = 17
/**
 * 写指令包
 */
internal const val CMD_WRITE: Byte = 0x22.toByte()
/**
 * 读指令包
 */
internal const val CMD_READ: Byte = 0x23.toByte()
/**
 * 从上位机接收数据的指令头
 */
internal const val REQ_HEAD_START = 6
/**
 * 6 + type 1 + address 4 + data length 3 = 14, the index where write data begins.
 */
internal const val REQ_HEAD_DATA_START = 14

/**
 * No body, so the checksum range is empty: sum 0, inverted gives 0xFF, for a 7-byte packet.
 */
fun makeNameAndVerPacket(): ByteArray {

    //定义一个动态列表，表示数据包,先添加包头部信息, (小端模式:低字节在前，高字节在后)
    val dataList = mutableListOf<Byte>()
    addHead(dataList)
    //添加当前命令：0x11,获取设备名字和固件版本号
    dataList.add(CMD_QUERY_NAME_VER)
    //添加当前命令包大小
    addLen(dataList, 0)
    //添加校验
    addChecksum(dataList)
    return dataList.toByteArray()
}
fun makeWritePacketByType(type:Byte,address:Long, dataArr: ByteArray): ByteArray{
    //定义一个动态列表，表示数据包,先添加包头部信息, (小端模式:低字节在前，高字节在后)
    val dataList = mutableListOf<Byte>()
    addHead(dataList)
    //添加当前命令：0x22,写指令
    dataList.add(CMD_WRITE)
    //添加当前命令包大小
    addLen(dataList, 8+dataArr.size)
    //添加写数据包类型
    dataList.add(type)
    //添加地址
    addAddress(dataList,address)
    //添加Data Len
    addLen(dataList, dataArr.size)
    //添加Data
    dataArr.forEach {
        dataList.add(it)
    }
    //添加校验
    addChecksum(dataList)

    return dataList.toByteArray()
}

fun makeReadPacketByType(type:Byte,address:Long,length:Int):ByteArray{
    val dataList = mutableListOf<Byte>()
    addHead(dataList)
    //添加当前命令：0x23,读指令
    dataList.add(CMD_READ)
    //添加当前命令包大小
    addLen(dataList, 8)
    //添加读请求类型
    dataList.add(type)
    //添加地址
    addAddress(dataList,address)
    //添加length
    addLen(dataList, length)
    //添加校验
    addChecksum(dataList)
    return dataList.toByteArray()
}
/**
 * 添加包头部信息
 */
fun addHead(dataList:MutableList<Byte>){
    dataList.add(HEAD_ONE)
    dataList.add(HEAD_TWO)
}
/**
 * 3个bytes长度的数据
 */
fun addLen(dataList:MutableList<Byte>,len:Int){
    // Only the low 24 bits survive; for example, 0x012345 is sent as 0x45, 0x23, 0x01.
    dataList.add((len and 0xFF).toByte())          // byte 1
    dataList.add(((len shr 8) and 0xFF).toByte())  // byte 2
    dataList.add(((len shr 16) and 0xFF).toByte()) // byte 3
}
fun addAddress(dataList:MutableList<Byte>,address:Long){
    // For example, 0x08001000 becomes 0x00, 0x10, 0x00, 0x08.
    dataList.add((address and 0xFF).toByte())          // byte 1
    dataList.add(((address shr 8) and 0xFF).toByte())  // byte 2
    dataList.add(((address shr 16) and 0xFF).toByte()) // byte 3
    dataList.add(((address shr 24) and 0xFF).toByte()) // byte 4
}


/**
 * 校验：从命令字节开始累加，取反后的低8位
 */
fun addChecksum(dataList:MutableList<Byte>){
    var checkSum =0
    // Index 6 is just past head, command and length, so the sum covers only the body. Signed bytes
    // leave the low 8 bits of the sum unchanged, so a body summing to 0x30 yields 0xCF.
    for(i in dataList.subList(REQ_HEAD_START,dataList.size)){
        checkSum +=i
    }
    dataList.add(checkSum.inv().toByte())
}
