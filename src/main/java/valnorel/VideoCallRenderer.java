/*
 * OpenGL ES 2.0 renderer that draws the camera and library video sources of every call in
 * CameraController's callMap onto one GLSurfaceView. Surface creation and size changes are
 * forwarded to each source, and every frame clears the screen and draws each call's sources.
 * addSource and removeSource create, replace or stop sources, and register camera sources with the
 * shared camera. All access to callMap, from the GL thread and from callers alike, happens inside
 * blocks synchronized on the map itself.
 */
package valnorel;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.video.VideoCallSurfaceView;

import java.util.Iterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import valnorel.VideoSource.SourceType;

/**
 * Renderer to render video from multiple sources
 */
public class VideoCallRenderer implements GLSurfaceView.Renderer {

    /**
     * Debug flags are fixed when the class is loaded; level 2 adds per-frame logging.
     */
    private final static boolean DBG = ValnorelApp.getDebugLevel() >= 1;
    private final static boolean verbose = ValnorelApp.getDebugLevel() >= 2;

    /*
     * Display offsets of the sources
     */
    private final Offset cameraOffset = new Offset(0.6f, -0.65f, 25f);
    /**
     * These positions are passed to setDisplayPosition when addSource creates a camera or library
     * source.
     */
    private final Offset libraryOffset = new Offset(0.0f, -0.0f, 100f);

    /*
     * Inner classes
     */
    class Offset {
        private float x;
        private float y;
        private float z;

        public Offset(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public float getZ() {
            return z;
        }
    }

    /*
     * Members
     */
    private VideoCallSurfaceView surfaceView;
    /**
     * Set to true at the end of onSurfaceCreated, after every existing source has been told about
     * the surface; it is not set back to false after construction.
     */
    private volatile Boolean ready;
    /**
     * Only onSurfaceCreated locks on this object.
     */
    private final Object readyLock = new Object();

    /*
     * Constructor and Initialisation methods
     */
    public VideoCallRenderer(VideoCallSurfaceView surfaceView) {
        if (DBG) Log2.log("VideoCallRenderer", "VideoCallRenderer");
        this.surfaceView = surfaceView;
        this.ready = false;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (DBG) Log2.log("VideoCallRenderer", "onSurfaceCreated");
        synchronized (readyLock) {
            // With blending on and depth testing off, later draws paint over earlier ones in call
            // order.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisable(GLES20.GL_STENCIL_TEST);
            GLES20.glDisable(GLES20.GL_DITHER);
            GLES20.glClearColor(0.05f, 0.05f, 0.05f, 1f);

            // Inform all the resources that the surface was created
            synchronized (CameraController.getInstance().callMap) {
                Iterator iterator = CameraController.getInstance().callMap.values().iterator();
                while (iterator.hasNext()) {
                    CallVideo callInfo = (CallVideo) iterator.next();
                    if (callInfo.cameraSource != null) {
                        callInfo.cameraSource.onSurfaceCreated2();
                    }
                    if (callInfo.librarySource != null) {
                        callInfo.librarySource.onSurfaceCreated2();
                    }
                }
            }
            this.ready = true;
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (DBG) Log2.log("VideoCallRenderer",
                "onSurfaceChanged: width: " + width + ", height: " + height);
        // The viewport covers the whole new surface, and each existing source is given the same
        // size.
        GLES20.glViewport(0, 0, width, height);
        synchronized (CameraController.getInstance().callMap) {
            Iterator iterator = CameraController.getInstance().callMap.values().iterator();
            while (iterator.hasNext()) {
                CallVideo callInfo = (CallVideo) iterator.next();
                if (callInfo.cameraSource != null) {
                    callInfo.cameraSource.onSurfaceChanged2(width, height);
                }
                if (callInfo.librarySource != null) {
                    callInfo.librarySource.onSurfaceChanged2(width, height);
                }
            }
        }
    }

    /*
     * Render methods.
     */
    public void onDrawFrame(GL10 gl) {
        if (verbose) Log2.log("VideoCallRenderer", "onDrawFrame");
        synchronized (CameraController.getInstance().callMap) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            
            CallVideo callInfo = null;
            Iterator iterator = CameraController.getInstance().callMap.values().iterator();
            while (iterator.hasNext()) {
                callInfo = (CallVideo) iterator.next();
                if (verbose) Log2.log("VideoCallRenderer",
                        "onDrawFrame: callId: " + callInfo.callId);
                // Library video is drawn before camera video within each call, so the camera image
                // lands on top of it.
                if (callInfo.librarySource != null) {
                    callInfo.librarySource.drawFrame();
                }
                if (callInfo.cameraSource != null) {
                    callInfo.cameraSource.drawFrame();
                }
            }
            
        }
        
        GLES20.glFlush();
    }

    public void requestRender() {
        surfaceView.requestRender();
    }

    public boolean isReady() {
        // Unboxes the volatile flag; it stays false until the first onSurfaceCreated finishes.
        return ready;
    }

    /*
     * Source methods
     */
    public void addSource(CallVideo callVideo, int width, int height, float frameRate,
            SourceType type) {
        // Any existing source of the same type is stopped and dropped first. The new source is
        // sized from the surface view's current size, since an earlier onSurfaceChanged cannot
        // reach it. It is then positioned, configured with the requested size and rate, tied to
        // the call and started before being stored. The call is not put into callMap here, so it
        // is drawn only once it is in the map.
        if (DBG) Log2.log("VideoCallRenderer",
                "addSource: mCallId: " + callVideo.callId
                        + ", width: " + width + ", height: " + height + ", fps: "
                        + frameRate + ", type: " + type.toString());

        synchronized (CameraController.getInstance().callMap) {
            if (SourceType.SOURCE_CAMERA == type) {
                if (callVideo.cameraSource != null) {
                    if (DBG) Log2.log("VideoCallRenderer",
                            "AddCamera called with camera already opened");
                    callVideo.cameraSource.stop();
                    // The old camera source is unregistered from the shared camera before the
                    // replacement is created.
                    CameraController.getInstance().getCamera().unregisterSource(callVideo.cameraSource);
                    callVideo.cameraSource = null;
                    callVideo.cameraOpened = false;
                }
                VideoCameraSource mV = new VideoCameraSource(this,
                        CameraController.getInstance()
                                .getCamera());
                mV.onSurfaceChanged2(surfaceView.getWidth(), surfaceView.getHeight());
                mV.setDisplayPosition(cameraOffset.getX(), cameraOffset.getY(), cameraOffset.getZ());
                mV.setSourceParams(width, height, frameRate, 0);
                mV.setCall(callVideo);
                mV.start();
                callVideo.cameraSource = mV;
                // Only camera sources are registered with the shared camera; library sources are
                // not.
                CameraController.getInstance().getCamera().registerSource(callVideo.cameraSource);
            } else if (SourceType.SOURCE_LIBRARY == type) {
                if (callVideo.librarySource != null) {
                    if (DBG) Log2.log("VideoCallRenderer",
                            "AddCamera called with rendersource already opened");
                    callVideo.librarySource.stop();
                    callVideo.librarySource = null;
                    callVideo.libraryOpened = false;
                }
                LibrarySource renderSource = new LibrarySource(this);
                renderSource.onSurfaceChanged2(surfaceView.getWidth(), surfaceView.getHeight());
                renderSource
                        .setDisplayPosition(libraryOffset.getX(), libraryOffset.getY(), libraryOffset.getZ());
                renderSource.setSourceParams(width, height, frameRate, 0);
                renderSource.setCall(callVideo);
                renderSource.start();
                callVideo.librarySource = renderSource;
            } else {
                // Unknown types are logged at any debug level, and nothing else changes.
                Log2.log("VideoCallRenderer", "addSource: Unknown source requested: "
                        + type.toString());
            }
        }
    }

    public void removeSource(CallVideo callVideo, SourceType type) {
        // Stops and clears the source of the given type; the camera path also unregisters from the
        // shared camera.
        if (DBG) Log2.log("VideoCallRenderer",
                "removeSource: callId: " + callVideo.callId + ", type: " + type.name());

        synchronized (CameraController.getInstance().callMap) {
            if (SourceType.SOURCE_CAMERA == type) {
                if (callVideo.cameraSource != null) {
                    callVideo.cameraSource.stop();
                }
                CameraController.getInstance().getCamera().unregisterSource(callVideo.cameraSource);
                callVideo.cameraSource = null;
                
            } else if (SourceType.SOURCE_LIBRARY == type) {
                if (callVideo.librarySource != null) {
                    callVideo.librarySource.stop();
                }
                callVideo.librarySource = null;
            }
            
            // A call left without any source is removed from the map
            if (callVideo.cameraSource == null
                    && callVideo.librarySource == null
                    && CameraController.getInstance().callMap.containsValue(callVideo)) {
                if (DBG) Log2.log("VideoCallRenderer", "Removing call " + callVideo.callId + " from callMap");
                // Removal uses callVideo.callId as the key, while the check above looks for the
                // object among the map's values.
                CameraController.getInstance().callMap.remove(callVideo.callId);
            }
        }
    }
}
