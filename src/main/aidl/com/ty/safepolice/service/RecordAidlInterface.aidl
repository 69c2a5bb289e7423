// 录音 / 播放服务。startRecord(name) 开始录音到 name，finishRecord() 结束录音后回调 onAudioRecordSuccess；
// startPlay(path) 播放本地文件或网址，seekTo(progress, max) 跳到 progress/max 处
package com.ty.safepolice.service;

import com.ty.safepolice.bean.RecordAidlLisenter;

interface RecordAidlInterface {
    void addListener(RecordAidlLisenter l);
    void removeListener(RecordAidlLisenter l);
    void startRecord(String name);
    void pauseRecord();
    void resumeRecord();
    void finishRecord();
    void cancelRecord();
    void startPlay(String path);
    void pausePlay();
    void resumePlay();
    void stopPlay();
    void seekTo(int progress, int max);
}
