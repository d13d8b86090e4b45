/*
 * Serves as the base for a video feed drawn with OpenGL ES 2.0 into a VideoCallRenderer. A
 * SurfaceTexture frame callback sets frameAvailable and asks the renderer to redraw, while
 * subclasses read the protected state set here: frame size, rate and rotation, surface size,
 * display center and percentage. Helpers compile and link a shader program, drain and log pending
 * GL errors, and pack coordinates into buffers that GL can read directly.
 */
package valnorel;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.valnorel.android.phone.ValnorelApp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public abstract class VideoSource implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Read once at class load from the app's debug level: at least 1 enables lifecycle logs, at
     * least 2 also per-frame and shader-step logs.
     */
    private static final boolean DEBUG = ValnorelApp.getDebugLevel() >= 1;
    private static final boolean VERBOSE = ValnorelApp.getDebugLevel() >= 2;
    private static final String TAG = "VideoSource";
    private VideoCallRenderer glView;
    protected CallVideo call;
    public enum SourceType {
        SOURCE_CAMERA,
        SOURCE_LIBRARY,
        SOURCE_UNKNOWN
    }

    protected SourceType sourceType;
    // display chain
    protected int programId;

    // display surface
    protected int viewportX = 0;
    protected int viewportY = 0;
    protected int viewportWidth = 0;
    protected int viewportHeight = 0;

    /**
     * Set together by setDisplayPosition; maxPercentage stays within 0 to 100 inclusive.
     */
    protected float displayScale = 0.0f;
    protected float displayCenterX = 0.0f;
    protected float displayCenterY = 0.0f;
    protected float maxPercentage = 0.0f;

    protected boolean initialized = false;

    protected float frameRate = 0.0f;
    protected int frameHeight = 0;
    protected int rotation = 0;
    protected int frameWidth = 0;
    protected boolean rendering = false;
    protected boolean mStarted = false;

    /**
     * Last size passed to onSurfaceChanged2; zero until that is called.
     */
    protected int surfaceHeight = 0;
    protected int surfaceWidth = 0;

    protected FloatBuffer vertexBuffer;
    protected FloatBuffer textureBuffer;
    protected boolean frameAvailable = false;

    public VideoSource(VideoCallRenderer glView) {
        this.glView = glView;
    }

    //////////////////////////////////////////////////////////////////////////////
    // SurfaceTexture.OnFrameAvailableListener Implementation
    //////////////////////////////////////////////////////////////////////////////
    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Holds this instance's lock while flagging the pending frame, then asks the renderer for
        // a draw pass.
        if (VERBOSE) Log2.log(TAG, "onFrameAvailable");
        frameAvailable = true;
        glView.requestRender();
    }

    public void setCall(CallVideo call) {
        // When DEBUG is on, the log line reads call.callId, so a null call throws there.
        if (DEBUG) Log2.log(TAG, "setCall: callId: " + call.callId);
        this.call = call;
    }

    public void onSurfaceCreated2() {
        if (DEBUG) Log2.log(TAG, "onSurfaceCreated()");
    }

    public void onSurfaceChanged2(int width, int height) {
        if (DEBUG) Log2.log(TAG, "onSurfaceChanged(): width: " + width + ", height: " + height);
        if(surfaceWidth != width || surfaceHeight != height) {
            surfaceWidth = width;
            surfaceHeight = height;
        }
    }

    public void setSourceParams(int framesize2, int framesize3, float frameRate2, int rotation2) {
        // The log labels the first two arguments width and height; all four are stored without
        // checks.
        if (DEBUG) Log2.log(TAG, "setSourceParams: width: " + framesize2 + ", height; " + framesize3 + ", fps: " + frameRate2 + ", rotation: " + rotation2);
        frameWidth = framesize2;
        frameHeight = framesize3;
        frameRate = frameRate2;
        rotation = rotation2;
    }

    public void setDisplayPosition(float centerX, float centerY, float percentage) {
        if (DEBUG) Log2.log(TAG, "setDisplayPosition: centerX: " + centerX + ", centerY; " + centerY + ", maxPercentage: " + percentage);
        // Out-of-range input is ignored whole: a percentage of 150 leaves center and percentage
        // unchanged, while 0 and 100 are accepted.
        if( (0.0f <= percentage) && (100.0f >= percentage)){
            displayCenterX = centerX;
            displayCenterY = centerY;
            maxPercentage = percentage;
        }
    }
    protected int loadShader2(String vss, String fss) {
        if(VERBOSE) Log2.log(TAG, "loadShader()");
        int vshader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        checkGlError("glCreateShader: vshader");
        GLES20.glShaderSource(vshader, vss);
        checkGlError("glShaderSource: vshader");
        GLES20.glCompileShader(vshader);
        checkGlError("glCompileShader: vshader");

        // The same one-element array receives the compile status of both shaders.
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(vshader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed compile logs the info log, deletes the shader and carries on with handle 0, so
        // a program is still created and linked.
        if (compiled[0] == 0) {
            Log2.log(TAG, "Could not compile vshader");
            Log2.log(TAG, "Could not compile vshader:" + GLES20.glGetShaderInfoLog(vshader));
            GLES20.glDeleteShader(vshader);
            vshader = 0;
        }

        int fshader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        checkGlError("glCreateShader: fshader");

        GLES20.glShaderSource(fshader, fss);
        checkGlError("glShaderSource: fshader");
        GLES20.glCompileShader(fshader);
        checkGlError("glCompileShader: fshader");
        GLES20.glGetShaderiv(fshader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log2.log(TAG, "Could not compile fshader");
            Log2.log(TAG, "Could not compile fshader:" + GLES20.glGetShaderInfoLog(fshader));
            GLES20.glDeleteShader(fshader);
            fshader = 0;
        }

        int program = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");
        GLES20.glAttachShader(program, vshader);
        checkGlError("glAttachShader: vshader");
        GLES20.glAttachShader(program, fshader);
        checkGlError("glAttachShader: fshader");
        GLES20.glLinkProgram(program);
        checkGlError("glLinkProgram");
        // After linking, the program keeps its compiled code, so the shader objects are detached
        // and deleted to free them; the caller owns the returned program handle.
        GLES20.glDetachShader(program, fshader);
        GLES20.glDetachShader(program, vshader);
        GLES20.glDeleteShader(fshader);
        GLES20.glDeleteShader(vshader);
        if( DEBUG) Log2.log(TAG, "loadShader(): program: " + program);
        return program;
    }

    protected void checkGlError(String op) {
        int error;
        // glGetError reports one recorded flag per call, so the loop drains all of them, logging
        // each; nothing is thrown.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log2.log(TAG, op + ": glError " + error);
        }
    }

    FloatBuffer createFloatBuffer(float coords[]) {
        if (DEBUG) Log2.log(TAG, "getShaderBuffer()");
        // Verbose logging reads the first eight values, so coords must hold at least eight floats
        // when VERBOSE is on.
        if (VERBOSE){
            String msg = "";
            for (int i = 0; i < 8; i++)
            {
                msg += " " + Float.toString(coords[i]);
            }
            Log2.log(TAG, "points: " + msg);
        }
        // 4 bytes per float
        ByteBuffer b = ByteBuffer.allocateDirect(coords.length * 4);
        // Direct storage in native byte order lets GL read the floats; eight coordinates take 32
        // bytes, and the position is reset to 0 so reads start at the first value.
        b.order(ByteOrder.nativeOrder());
        FloatBuffer fb = b.asFloatBuffer();
        fb.put(coords);
        fb.position(0);
        return fb;
    }
}
