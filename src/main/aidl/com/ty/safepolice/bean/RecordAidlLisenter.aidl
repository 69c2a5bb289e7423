// 录音 / 播放回调。onPlayProgress 为播放位置（毫秒），-1 表示播放结束
package com.ty.safepolice.bean;

interface RecordAidlLisenter {
    void onPlayProgress(int progress);
    void onPlayBufferingUpdate(int percent);
    void onPlayMediaPrepared(int totalTime);
    void onAudioRecordSuccess(String filePath);
    void onPlayStarted();
}
