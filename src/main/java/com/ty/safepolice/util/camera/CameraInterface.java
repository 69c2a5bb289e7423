/*
 * Wraps one shared android.hardware.Camera in a lazily created singleton that opens a front or
 * back camera, runs preview, takes still photos and records video. Callers open a camera, hear
 * about it through OpenListener, then start preview on a SurfaceHolder. takePicture works only
 * while previewing, and the picture callback decodes, rotates and saves the JPEG before restarting
 * preview. Recording hands the unlocked camera to a MediaRecorder, and stopRecording reconnects
 * it. Results and errors go to the one CaptureListener, which may be null, so each report is
 * guarded.
 */
package com.ty.safepolice.util.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraInterface {
    private static final String TAG = "CameraInterface";
    private CaptureListener captureListener;
    /**
     * Lazily created by getInstance; every caller shares this one camera and its flags.
     */
    private static CameraInterface instance;
    private Camera camera;
    /**
     * Last parameters read from the camera; re-read after setParameters so later reads match what
     * the camera holds.
     */
    private Camera.Parameters parameters;
    /**
     * Set after a successful start and cleared on stop; it guards takePicture and makes a second
     * startPreview act as a stop.
     */
    private boolean previewing = false;
    /**
     * Ratio given to the last startPreview and reused by resumePreview; -1 after release.
     */
    private float previewRatio = -1;
    /**
     * Decides which camera switchCamera opens next and which CamcorderProfile recording uses.
     */
    private boolean usingFrontCamera = false;
    /**
     * Index of the last front-facing camera that openCamera found; 0 when there is none.
     */
    private int frontCameraId = 0;

    public void setCaptureListener(CaptureListener captureListener) {
        this.captureListener = captureListener;
    }

    /**
     * 单例
     */
    public synchronized static CameraInterface getInstance() {
        if (instance == null) {
            instance = new CameraInterface();
        }
        return instance;
    }

    public void openBackCamera(OpenListener openListener) {
        // The held camera is released first, since a camera that is still held cannot be opened
        // again.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        try {
            camera = Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
            if (captureListener != null) {
                captureListener.onCaptureError("开启后置摄像头异常");
            }
        }
        usingFrontCamera = false;
        // Called even when opening failed, so onCameraOpened must cope with a null camera.
        openListener.onCameraOpened();
    }

    /**
     * 打开Camera，优先使用前置摄像头
     */
    public void openCamera(OpenListener openListener) {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        int num = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        boolean hasFrontCamera = false;
        frontCameraId = 0;
        // Every camera is scanned, so with two front cameras the later index wins: front cameras
        // at 1 and 2 give frontCameraId 2.
        for (int index = 0; index < num; index++) {
            Camera.getCameraInfo(index, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                hasFrontCamera = true;
                frontCameraId = index;
            }
        }
        if (hasFrontCamera) {
            try {
                camera = Camera.open(frontCameraId);
            } catch (Exception e) {
                e.printStackTrace();
                if (captureListener != null) {
                    captureListener.onCaptureError("开启前置摄像头异常");
                }
            }
            // Set even when the open failed, so switchCamera still alternates.
            usingFrontCamera = true;
        } else {
            try {
                camera = Camera.open();
            } catch (Exception e) {
                e.printStackTrace();
                if (captureListener != null) {
                    captureListener.onCaptureError("开启后置摄像头异常");
                }
            }
            usingFrontCamera = false;
        }
        // As in openBackCamera, the listener runs after a failed open too.
        openListener.onCameraOpened();
    }

    /**
     * 开启预览；若已在预览则只停止预览
     *
     * @param surfaceHolder
     */
    public void startPreview(SurfaceHolder surfaceHolder, float screenProp) {
        if (surfaceHolder == null) {
            return;
        }
        if (previewing) {
            camera.stopPreview();
            previewing = false;
            return;
        }
        if (camera == null) {
            return;
        }
        // Parameters pass through CameraParamUtil in order (prepare, adjust, size choice,
        // complete), and one setParameters call then applies them all.
        parameters = camera.getParameters();
        parameters.setPictureFormat(ImageFormat.JPEG);// 设置图片格式
        CameraParamUtil.getInstance().prepareParameters(parameters);

        CameraParamUtil.getInstance().adjustParameters(parameters);
        // Picture and preview sizes are picked from the supported lists to fit screenProp, each
        // with the same 640 argument.
        Camera.Size pictureSize =
                CameraParamUtil.getInstance()
                        .getPictureSize(parameters.getSupportedPictureSizes(),
                                screenProp, 640);
        Camera.Size previewSize =
                CameraParamUtil.getInstance()
                        .getPreviewSize(parameters.getSupportedPreviewSizes(),
                                screenProp, 640);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        // Turns the preview 90 degrees, the same turn later applied to saved photos.
        camera.setDisplayOrientation(90);
        CameraParamUtil.getInstance().completeParameters(parameters);
        List<String> focusModes = parameters.getSupportedFocusModes();
        // The continuous video focus mode is set only when it is listed, because setParameters
        // throws on an unsupported mode.
        if (focusModes.contains("continuous-video")) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(parameters);
        if (previewing == false) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();//开启预览
                previewing = true;
                camera.cancelAutoFocus();
            } catch (RuntimeException e) {
                e.printStackTrace();
                if (captureListener != null) {
                    captureListener.onCaptureError("开启预览异常");
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (captureListener != null) {
                    captureListener.onCaptureError("设置预览异常");
                }
            }
        }
        // The ratio is kept even after a failure so that resumePreview retries with it.
        previewRatio = screenProp;
        parameters = camera.getParameters();
    }

    /**
     * Reuses the last ratio; if preview is still running, this call stops it instead, because
     * startPreview toggles.
     */
    public void resumePreview(SurfaceHolder holder) {
        if (camera == null || holder == null) {
            return;
        }
        startPreview(holder, previewRatio);
    }

    public void stopPreview() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * 停止预览，释放Camera
     */
    public void release() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
            // Reset so that after reopening, a resumePreview passes -1 until startPreview stores a
            // real ratio.
            previewRatio = -1;
            camera.release();
            camera = null;
        }
    }

    /**
     * Releases the current camera, then opens the camera facing the other way; the open methods
     * find camera already null.
     */
    public void switchCamera(OpenListener openListener) {
        release();
        if (usingFrontCamera) {
            openBackCamera(openListener);
        } else {
            openCamera(openListener);
        }
    }

    /**
     * 拍照
     */
    public void takePicture() {
        // Needs a running preview; the JPEG then arrives in pictureCallback.
        if (previewing && (camera != null)) {
            try {
                // Only the JPEG callback is passed; the shutter and raw callbacks are null.
                camera.takePicture(null, null, pictureCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {

        }
    };
    Camera.PictureCallback emptyPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };
    /**
     * Decodes the JPEG bytes, stops preview while the bitmap is turned 90 degrees and saved,
     * reports the path and file name, then restarts preview.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Bitmap bitmap = null;
            if (null != data) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);  //data是字节数据，将其解析成位图
                CameraInterface.this.camera.stopPreview();
                previewing = false;
            }
            if (null != bitmap) {
                bitmap = BitmapUtil.rotateBitmap(bitmap, 90);
                String filename = ImageFileUtil.saveBitmap(bitmap);
                // A null filename is reported as two empty strings; dir/sub/b.jpg gives path
                // dir/sub/b.jpg and fileName b.jpg; a name without a slash gets an empty fileName.
                if (filename == null) {
                    if (captureListener != null) {
                        captureListener.onPhotoSaved("", "");
                    }
                } else if (filename.contains("/")) {
                    if (captureListener != null) {
                        captureListener.onPhotoSaved(filename, filename.substring(filename.lastIndexOf("/") + 1, filename.length()));
                    }
                } else {
                    if (captureListener != null) {
                        captureListener.onPhotoSaved(filename, "");
                    }
                }
            }
            //再次进入预览
            CameraInterface.this.camera.startPreview();
            // Runs even when data or the bitmap was null, so takePicture can fire again.
            previewing = true;
        }
    };

    /**
     * Created for each recording in startRecording and released in stopRecording or after a failed
     * prepare.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Stays set from startRecording until stop or a failed prepare; stopRecording does nothing
     * unless it is set.
     */
    private boolean recording = false;

    /**
     * 点开摄像的时候会初始化 需要释放掉
     *
     * @param surfaceHolder
     * @param path
     */
    public void startRecording(SurfaceHolder surfaceHolder, String path) {
        // Unlocking lets MediaRecorder use the camera; it must be locked or reconnected before
        // this class uses it again.
        camera.unlock();
        recording = true;
        mediaRecorder = new MediaRecorder();
        mediaRecorder.reset();
        mediaRecorder.setCamera(camera);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // High-quality profile of the open camera (the front one, or the first back one);
        // setProfile must follow the source setters and precede setOutputFile.
        CamcorderProfile profile = usingFrontCamera ? CamcorderProfile.get(frontCameraId, CamcorderProfile.QUALITY_HIGH) : CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        mediaRecorder.setProfile(profile);
        mediaRecorder.setOutputFile(path);
        // The recorder draws frames on the same surface as the preview.
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
        try {
            mediaRecorder.prepare();
        } catch (Exception e) {
            // Undoes the setup after a failed prepare: clears the flag, frees the recorder and
            // locks the camera back to this process.
            recording = false;
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
            return;
        }
        mediaRecorder.start();
    }

    public void stopRecording() {
        // Because of the recording flag, repeated calls such as the one from surfaceDestroyed do
        // nothing.
        if (mediaRecorder != null && recording) {
            mediaRecorder.stop();
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            recording = false;
            try {
                // Takes the camera back from MediaRecorder; this is the counterpart of unlock in
                // startRecording.
                camera.reconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (captureListener != null) {
                captureListener.onRecordingStopped();
            }
        }
    }

    /**
     * The single receiver of photo results, error messages and the end of a recording.
     */
    public interface CaptureListener {
        /**
         * fileName is the part of path after the last '/', or empty.
         */
        public void onPhotoSaved(String path, String fileName);

        public void onCaptureError(String msg);

        public void onRecordingStopped();
    }

    /**
     * Called after every open attempt, whether it succeeded or not.
     */
    public interface OpenListener {
        public void onCameraOpened();
    }

}
