package valnorel;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * The local camera picture of a call, drawn as a small preview at its display position. Its frames
 * come from the shared camera through a SurfaceTexture that is made on the GL thread the first
 * time the source is drawn; from then on the camera shows its preview here.
 */
public class VideoCameraSource extends VideoSource {

    private static final String TAG = "VideoCameraSource";

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";

    /**
     * Texture coordinates of the four corners in strip order (bottom-left, bottom-right, top-left,
     * top-right), in the SurfaceTexture's own orientation.
     */
    private static final float[] TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final CameraController.LocalCamera camera;
    private final float[] textureMatrix = new float[16];
    private SurfaceTexture surfaceTexture;
    private int textureId;
    private boolean hasFrame = false;

    public VideoCameraSource(VideoCallRenderer renderer, CameraController.LocalCamera camera) {
        super(renderer);
        this.camera = camera;
        this.sourceType = SourceType.SOURCE_CAMERA;
    }

    public synchronized void start() {
        mStarted = true;
    }

    /**
     * Stops drawing. The camera lets go of this source when it is unregistered.
     */
    public synchronized void stop() {
        mStarted = false;
        rendering = false;
    }

    /**
     * The texture the camera previews into, or null until the source was first drawn.
     */
    public synchronized SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * Size and sensor orientation (degrees) of the camera preview now shown here.
     */
    public synchronized void setPreviewSize(int width, int height, int orientation) {
        frameWidth = width;
        frameHeight = height;
        rotation = orientation;
    }

    /**
     * Draws the newest camera frame; runs on the GL thread.
     */
    public void drawFrame() {
        boolean textureCreated = false;
        synchronized (this) {
            if (!mStarted) {
                return;
            }
            if (!initialized) {
                initGl();
                textureCreated = true;
            }
        }
        if (textureCreated) {
            // Outside this source's lock: the camera takes its own lock and then reads the texture.
            camera.onTextureReady(this);
        }
        synchronized (this) {
            if (frameAvailable) {
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(textureMatrix);
                frameAvailable = false;
                hasFrame = true;
            }
            if (!hasFrame) {
                return;
            }
            rendering = true;
            vertexBuffer = createFloatBuffer(quadVertices(displayCenterX, displayCenterY,
                    maxPercentage, frameWidth, frameHeight, rotation, surfaceWidth, surfaceHeight));
            textureBuffer = createFloatBuffer(rotateTextureCoords(TEXTURE_COORDS, rotation));

            GLES20.glUseProgram(programId);
            checkGlError("glUseProgram");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, "sTexture"), 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(programId, "uTexMatrix"), 1,
                    false, textureMatrix, 0);
            drawQuad(programId, vertexBuffer, textureBuffer);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        }
    }

    private void initGl() {
        programId = loadShader2(VERTEX_SHADER, FRAGMENT_SHADER);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("camera texture");
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        android.opengl.Matrix.setIdentityM(textureMatrix, 0);
        initialized = true;
        Log2.log(TAG, "initGl: program " + programId + ", texture " + textureId);
    }

    /**
     * Corner positions (x, y in strip order) of a frame drawn around the given centre, as large as
     * percentage per cent of the surface allows while keeping the frame's aspect ratio. A rotation
     * of 90 or 270 degrees swaps the frame's sides. Coordinates are normalized device coordinates.
     */
    static float[] quadVertices(float centerX, float centerY, float percentage, int frameWidth,
                                int frameHeight, int rotation, int surfaceWidth,
                                int surfaceHeight) {
        float scale = percentage / 100f;
        float halfWidth = scale;
        float halfHeight = scale;
        int width = frameWidth;
        int height = frameHeight;
        if (rotation % 180 != 0) {
            width = frameHeight;
            height = frameWidth;
        }
        if (width > 0 && height > 0 && surfaceWidth > 0 && surfaceHeight > 0) {
            float frameAspect = (float) width / height;
            float surfaceAspect = (float) surfaceWidth / surfaceHeight;
            if (frameAspect > surfaceAspect) {
                halfHeight = scale * surfaceAspect / frameAspect;
            } else {
                halfWidth = scale * frameAspect / surfaceAspect;
            }
        }
        return new float[]{
                centerX - halfWidth, centerY - halfHeight,
                centerX + halfWidth, centerY - halfHeight,
                centerX - halfWidth, centerY + halfHeight,
                centerX + halfWidth, centerY + halfHeight};
    }

    /**
     * The texture coordinates turned by the rotation in whole quarter turns.
     */
    static float[] rotateTextureCoords(float[] coords, int rotation) {
        float[] result = coords.clone();
        int turns = ((rotation % 360) + 360) % 360 / 90;
        for (int t = 0; t < turns; t++) {
            for (int i = 0; i < result.length; i += 2) {
                float s = result[i];
                float u = result[i + 1];
                result[i] = u;
                result[i + 1] = 1f - s;
            }
        }
        return result;
    }

    /**
     * Draws a four-corner strip with the program's aPosition and aTexCoord attributes.
     */
    static void drawQuad(int program, FloatBuffer vertices, FloatBuffer textureCoords) {
        int positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, textureCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }
}
