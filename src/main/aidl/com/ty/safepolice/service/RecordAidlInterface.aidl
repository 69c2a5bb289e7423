// 录音 / 播放服务。各方法的实际作用：
// setSavePath(name) 开始录音到 name；pauseRecord() 暂停录音；reset() 继续录音；
// resumeRecord() 结束录音（回调 onAudioRecordSuccess）；clear() 取消并删除当前录音；
// setFileName(path) 播放本地文件或网址；startRecord() 暂停播放；release() 继续播放；
// stopRecord() 停止播放；setRange(progress, max) 跳到 progress/max 处
package com.ty.safepolice.service;

import com.ty.safepolice.bean.RecordAidlLisenter;

interface RecordAidlInterface {
    void addListener(RecordAidlLisenter l);
    void removeListener(RecordAidlLisenter l);
    void setSavePath(String name);
    void pauseRecord();
    void reset();
    void resumeRecord();
    void clear();
    void setFileName(String path);
    void startRecord();
    void release();
    void stopRecord();
    void setRange(int progress, int max);
}
