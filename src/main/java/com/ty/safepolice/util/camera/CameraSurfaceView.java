/*
 * A SurfaceView that shows the camera preview and ties its surface lifecycle to the
 * CameraInterface singleton. Both constructors set up the holder the same way and register the
 * view as its own callback. When the surface is created, the registered SurfaceStateListener
 * receives the holder so it can start preview; when the surface is destroyed, the camera is
 * released and any recording is stopped.
 */
package com.ty.safepolice.util.camera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    @SuppressWarnings("unused")
    private static final String TAG = "CameraSurfaceView";
    Context context;
    SurfaceHolder holder;
    CameraInterface cameraInterface;//单例模式管理相机
    private SurfaceStateListener surfaceListener;

    public CameraSurfaceView(Context context) {
        super(context);
        this.context = context;
        holder = this.getHolder();
        // A transparent format and push buffers let the camera feed frames straight to the
        // surface; newer platforms ignore setType.
        this.getHolder().setFormat(PixelFormat.TRANSPARENT);
        this.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.addCallback(this);
    }

    public CameraSurfaceView(Context context, AttributeSet set) {
        super(context, set);
        this.context = context;
        holder = this.getHolder();
        this.getHolder().setFormat(PixelFormat.TRANSPARENT);
        this.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.addCallback(this);
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one.
     */
    public void setOnSufaceCreated(SurfaceStateListener listener){
        surfaceListener = listener;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (surfaceListener != null) {
            surfaceListener.onSurfaceCreated(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Teardown when the surface goes away; release does nothing without a camera, and
        // stopRecording does nothing unless recording.
        CameraInterface.getInstance().release();
        CameraInterface.getInstance().stopRecording();
    }

    public SurfaceHolder getSurfaceHolder(){
        return holder;
    }

    public interface SurfaceStateListener{
        public void onSurfaceCreated(SurfaceHolder holder);
        public void onSurfaceChanged(SurfaceHolder holder, int width, int height);
    }

}
