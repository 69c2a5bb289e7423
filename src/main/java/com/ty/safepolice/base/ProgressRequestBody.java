package com.ty.safepolice.base;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {

    private final RequestBody body;
    private final ProgressListener listener;

    private BufferedSink bufferedSink;

    public ProgressRequestBody(RequestBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    } // 返回请求类型

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    } // 返回请求内容长度总和

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Each writeTo wraps the sink it is given, so a second write (a retry) counts from 0 again.
        bufferedSink = Okio.buffer(wrapSink(sink));
        body.writeTo(bufferedSink);
        // Flushing pushes the last buffered bytes through the wrapper, so the final progress call,
        // with done true, is made.
        bufferedSink.flush();
    }

    private Sink wrapSink(Sink sink) {
        return new ForwardingSink(sink) {

            long written = 0; // 已写出的字节数
            long totalLength = 0;

            // 每次写出后累加已写出的字节数，并回调进度
            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // While contentLength() returns 0 it is asked again on every write. Example: writes of 8192,
                // 8192 and 1616 bytes for an 18000 total report done only on the third.
                if (totalLength == 0) { // 第一次需要测量 content.length
                    totalLength = ProgressRequestBody.this.contentLength();
                }
                written += byteCount;
                listener.onProgress(written, totalLength, written == totalLength);
            }
        };
    }

}
