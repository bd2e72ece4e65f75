package com.syvovio.mmp.srtdroid.models

import com.syvovio.mmp.srtdroid.enums.Boundary

/**
 * 用于控制SRT数据包行为。对应结构体 SRT_MSGCTRL
 *
 * @property flags 数据包标志。
 * @property ttl 定义消息在发生丢包情况下的“生命周期”（以毫秒为单位的存活时间）。
 * @property inOrder 定义消息是否应保持接收的顺序（如果在存活时间内无法交付，则可以丢失）。
 * @property boundary 包含发送或接收的消息数据包的边界标志。
 * @property srcTime 指定源/目标时间戳（以微秒为单位）。
 * @property pktSeq 包含动态数据包序列号。
 * @property no 包含消息编号。
 */
data class MsgCtrl(
    val flags: Int = 0,
    val ttl: Int = -1,
    val inOrder: Boolean = false,
    val boundary: Boundary = Boundary.SUBSEQUENT,
    val srcTime: Long = 0,
    val pktSeq: Int = -1,
    val no: Int = -1
)
