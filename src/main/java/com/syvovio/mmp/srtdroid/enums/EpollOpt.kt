package com.syvovio.mmp.srtdroid.enums

/** SRT's epoll events. */
enum class EpollOpt {
    IN,
    OUT,
    ERR
}
