package com.syvovio.mmp.srtdroid.models

import com.syvovio.mmp.srtdroid.enums.EpollOpt

/**
 * 对应结构体 SRT_EPOLL_EVENT
 */
class EpollEvent(
    val socket: Socket,
    val events: List<EpollOpt>
)
