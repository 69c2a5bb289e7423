package com.ty.safepolice.util

/**
 * Audio rows to their host: a play-button tap (row, state when tapped: 0 stopped, 1 playing, 2 paused)
 * and a finished seek (progress, row, max).
 */
interface GuardRecordPopCallBack {
    fun onPlayProgress(position: Int, status: Int)

    fun onSeekProgress(progress: Int, position: Int, max: Int)
}
