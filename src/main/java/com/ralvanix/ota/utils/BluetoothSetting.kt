/*
 * Fixed BLE identifiers and sizes: two GATT services, each with a write characteristic and a
 * notification characteristic, written as full 128-bit UUIDs, plus packet size constants.
 */
package com.ralvanix.ota.utils

internal const val RALVANIX_BLE_SERVICE = "0000ae40-0000-1000-8000-00805F9B34FB"
internal const val RALVANIX_BLE_WRITE = "0000ae41-0000-1000-8000-00805F9B34FB"
internal const val RALVANIX_BLE_NOTIFICATION = "0000ae42-0000-1000-8000-00805F9B34FB"//接收通知,和发送通知

internal const val OTA_BLE_SERVICE = "0000ae00-0000-1000-8000-00805F9B34FB"
internal const val OTA_BLE_WRITE = "0000ae01-0000-1000-8000-00805F9B34FB"
internal const val OTA_BLE_NOTIFICATION = "0000ae02-0000-1000-8000-00805F9B34FB"//接收通知,和发送通知

/**
 * 20 bytes is the default ATT payload per write.
 */
internal const val BLE_MTU = 20

internal const val PACKET_HEAD_LENGTH = 15

internal const val WRITE_REP_HEAD_LENGTH = 8
