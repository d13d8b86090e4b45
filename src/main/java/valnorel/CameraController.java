package valnorel;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.video.VideoCallSurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valnorel.VideoSource.SourceType;

/**
 * Video of the calls. The engine's video callbacks arrive here: each call with video gets a
 * CallVideo in callMap, whose sources the surface view's renderer draws. Direction 0 of a selected
 * format is the outgoing stream (the local camera, shown as a small preview), direction 1 the
 * incoming one (the frames the engine decodes, shown full size). The one local camera is shared by
 * the camera sources of all calls.
 */
public class CameraController {

    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;
    private static final String TAG = "CameraController";

    private static final int DIRECTION_OUTGOING = 0;
    private static final int DIRECTION_INCOMING = 1;

    private static CameraController instance;

    /**
     * Video state per engine call id. The renderer and this class lock on the map itself while
     * they read or change it.
     */
    public final Map<Integer, CallVideo> callMap = new HashMap<>();

    private final LocalCamera camera = new LocalCamera();
    private final Set<Integer> startedCalls = new HashSet<>();
    private final Set<Integer> stoppedCalls = new HashSet<>();
    private VideoCallSurfaceView surfaceView;

    private CameraController() {
    }

    public static synchronized CameraController getInstance() {
        if (instance == null) {
            instance = new CameraController();
        }
        return instance;
    }

    /**
     * Creates the controller ahead of the first video callback, so engine callbacks find it ready.
     */
    public static void initialize() {
        getInstance();
    }

    public LocalCamera getCamera() {
        return camera;
    }

    /**
     * The view the sources draw on, or null while it has no surface. Sources are added only while
     * a view with a renderer is set.
     */
    public synchronized void setSurfaceView(VideoCallSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    /**
     * True once the engine started video for the call, until it is stopped.
     */
    public synchronized boolean isStarted(int callId) {
        return startedCalls.contains(callId);
    }

    /**
     * True once video of the call was stopped, by the engine or by the app.
     */
    public synchronized boolean isStopped(int callId) {
        return stoppedCalls.contains(callId);
    }

    /**
     * Records that the app stopped video for the call; the engine's own stop follows later.
     */
    public synchronized void markVideoStopped(int callId) {
        startedCalls.remove(callId);
        stoppedCalls.add(callId);
    }

    /**
     * Switches the local camera between front and back, for every call that shows it.
     */
    public void refresh() {
        camera.switchFacing();
    }

    public void onVideoStarted(int callId, long threadId, int codec) {
        if (DBG) Log2.log(TAG, "onVideoStarted: callId: " + callId + ", codec: " + codec);
        synchronized (this) {
            stoppedCalls.remove(callId);
            startedCalls.add(callId);
        }
        getCallVideo(callId);
    }

    /**
     * Drops both sources of the call; the renderer then removes the call from callMap.
     */
    public void onVideoStopped(int callId, long threadId) {
        if (DBG) Log2.log(TAG, "onVideoStopped: callId: " + callId);
        synchronized (this) {
            startedCalls.remove(callId);
            stoppedCalls.add(callId);
        }
        CallVideo callVideo;
        synchronized (callMap) {
            callVideo = callMap.get(callId);
        }
        if (callVideo == null) {
            return;
        }
        VideoCallRenderer renderer = getRenderer();
        if (renderer != null) {
            renderer.removeSource(callVideo, SourceType.SOURCE_CAMERA);
            renderer.removeSource(callVideo, SourceType.SOURCE_LIBRARY);
        } else {
            synchronized (callMap) {
                if (callVideo.cameraSource != null) {
                    callVideo.cameraSource.stop();
                    camera.unregisterSource(callVideo.cameraSource);
                    callVideo.cameraSource = null;
                }
                if (callVideo.librarySource != null) {
                    callVideo.librarySource.stop();
                    callVideo.librarySource = null;
                }
                callMap.remove(callId);
            }
        }
        callVideo.cameraOpened = false;
        callVideo.libraryOpened = false;
    }

    /**
     * Opens the source for the stream's direction with the negotiated size and frame rate. A
     * source already open for that direction is replaced.
     */
    public void onVideoFormatSelected(int callId, int dir, int width, int height, float fps) {
        if (DBG) {
            Log2.log(TAG, "onVideoFormatSelected: callId: " + callId + ", dir: " + dir
                    + ", " + width + "x" + height + ", fps: " + fps);
        }
        CallVideo callVideo = getCallVideo(callId);
        VideoCallRenderer renderer = getRenderer();
        if (renderer == null) {
            Log2.log(TAG, "onVideoFormatSelected: no video surface, format ignored");
            return;
        }
        if (dir == DIRECTION_OUTGOING) {
            callVideo.cameraFrame.width = width;
            callVideo.cameraFrame.height = height;
            callVideo.cameraFrame.fps = fps;
            renderer.addSource(callVideo, width, height, fps, SourceType.SOURCE_CAMERA);
            callVideo.cameraOpened = true;
        } else if (dir == DIRECTION_INCOMING) {
            callVideo.libraryFrame.width = width;
            callVideo.libraryFrame.height = height;
            callVideo.libraryFrame.fps = fps;
            callVideo.librarySizeSet = true;
            renderer.addSource(callVideo, width, height, fps, SourceType.SOURCE_LIBRARY);
            callVideo.libraryOpened = true;
        } else {
            Log2.log(TAG, "onVideoFormatSelected: unknown direction " + dir);
        }
    }

    /**
     * Hands a decoded I420 frame of the far end to the call's incoming source. Frames of a call
     * without one are dropped.
     */
    public void onVideoFrameReceived(int callId, long threadId, int width, int height, byte[] yData,
                                     byte[] uData, byte[] vData, int dataWidth, int uvWidth,
                                     int size) {
        LibrarySource source;
        synchronized (callMap) {
            CallVideo callVideo = callMap.get(callId);
            source = callVideo != null ? callVideo.librarySource : null;
            if (callVideo != null) {
                callVideo.libraryFrame.width = width;
                callVideo.libraryFrame.height = height;
                callVideo.libraryFrame.timestampNs = System.nanoTime();
            }
        }
        if (source != null) {
            source.setFrame(width, height, yData, uData, vData, dataWidth, uvWidth);
        }
    }

    private CallVideo getCallVideo(int callId) {
        synchronized (callMap) {
            CallVideo callVideo = callMap.get(callId);
            if (callVideo == null) {
                callVideo = new CallVideo();
                callVideo.callId = callId;
                callMap.put(callId, callVideo);
            }
            return callVideo;
        }
    }

    private synchronized VideoCallRenderer getRenderer() {
        return surfaceView != null ? surfaceView.renderer : null;
    }

    /**
     * The device camera that feeds the camera sources. It is open while at least one registered
     * source has its preview texture, and shows its preview on the newest of them.
     */
    public static class LocalCamera {

        private final List<VideoCameraSource> sources = new ArrayList<>();
        private Camera device;
        private int cameraIndex = -1;
        private boolean frontFacing = true;
        private VideoCameraSource previewSource;

        public synchronized void registerSource(VideoCameraSource source) {
            if (source != null && !sources.contains(source)) {
                sources.add(source);
                if (source.getSurfaceTexture() != null) {
                    showPreviewOn(source);
                }
            }
        }

        /**
         * The camera is released when the last source goes.
         */
        public synchronized void unregisterSource(VideoCameraSource source) {
            if (source == null || !sources.remove(source)) {
                return;
            }
            if (source == previewSource) {
                previewSource = null;
                VideoCameraSource next = findSourceWithTexture();
                if (next != null) {
                    showPreviewOn(next);
                } else {
                    release();
                }
            }
            if (sources.isEmpty()) {
                release();
            }
        }

        /**
         * Called by a registered source once its preview texture exists, on the GL thread.
         */
        synchronized void onTextureReady(VideoCameraSource source) {
            if (sources.contains(source)) {
                showPreviewOn(source);
            }
        }

        synchronized void switchFacing() {
            frontFacing = !frontFacing;
            VideoCameraSource current = previewSource;
            release();
            if (current != null) {
                showPreviewOn(current);
            }
        }

        private VideoCameraSource findSourceWithTexture() {
            for (int i = sources.size() - 1; i >= 0; i--) {
                if (sources.get(i).getSurfaceTexture() != null) {
                    return sources.get(i);
                }
            }
            return null;
        }

        private void showPreviewOn(VideoCameraSource source) {
            SurfaceTexture texture = source.getSurfaceTexture();
            if (texture == null) {
                return;
            }
            try {
                if (device == null) {
                    device = openDevice();
                    if (device == null) {
                        Log2.log(TAG, "LocalCamera: no camera available");
                        return;
                    }
                } else {
                    device.stopPreview();
                }
                Camera.Parameters parameters = device.getParameters();
                Camera.Size size = parameters.getPreviewSize();
                if (size != null) {
                    source.setPreviewSize(size.width, size.height, getOrientation());
                }
                device.setPreviewTexture(texture);
                device.startPreview();
                previewSource = source;
            } catch (IOException | RuntimeException e) {
                Log2.log(TAG, "LocalCamera: preview failed: " + e.getMessage());
                release();
            }
        }

        private Camera openDevice() {
            int wanted = frontFacing ? Camera.CameraInfo.CAMERA_FACING_FRONT
                    : Camera.CameraInfo.CAMERA_FACING_BACK;
            int count = Camera.getNumberOfCameras();
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == wanted) {
                    cameraIndex = i;
                    return Camera.open(i);
                }
            }
            // Devices with a single camera use it whichever side was asked for.
            if (count > 0) {
                cameraIndex = 0;
                return Camera.open(0);
            }
            return null;
        }

        private int getOrientation() {
            if (cameraIndex < 0) {
                return 0;
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraIndex, info);
            return info.orientation;
        }

        private void release() {
            if (device != null) {
                try {
                    device.stopPreview();
                } catch (RuntimeException e) {
                    Log2.log(TAG, "LocalCamera: stopPreview failed: " + e.getMessage());
                }
                device.release();
                device = null;
            }
            cameraIndex = -1;
            previewSource = null;
        }
    }
}
