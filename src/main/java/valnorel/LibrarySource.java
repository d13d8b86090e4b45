package valnorel;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * The far end's picture of a call: I420 frames decoded by the engine (the media library), drawn
 * at the source's display position. Frames may arrive on any thread; each one replaces the last
 * and is uploaded as three luminance textures on the next draw.
 */
public class LibrarySource extends VideoSource {

    private static final String TAG = "LibrarySource";

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = aTexCoord;\n"
            + "}\n";

    /**
     * BT.601 limited-range YUV to RGB.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sY;\n"
            + "uniform sampler2D sU;\n"
            + "uniform sampler2D sV;\n"
            + "void main() {\n"
            + "    float y = 1.1643 * (texture2D(sY, vTexCoord).r - 0.0625);\n"
            + "    float u = texture2D(sU, vTexCoord).r - 0.5;\n"
            + "    float v = texture2D(sV, vTexCoord).r - 0.5;\n"
            + "    gl_FragColor = vec4(y + 1.5958 * v, y - 0.39173 * u - 0.81290 * v,\n"
            + "            y + 2.017 * u, 1.0);\n"
            + "}\n";

    /**
     * Image rows come top first, so the top corners take texture row 0.
     */
    private static final float[] TEXTURE_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private final VideoCallRenderer renderer;
    private final int[] textures = new int[3];
    private ByteBuffer yPlane;
    private ByteBuffer uPlane;
    private ByteBuffer vPlane;
    private int planeWidth;
    private int planeHeight;
    private boolean hasFrame = false;

    public LibrarySource(VideoCallRenderer renderer) {
        super(renderer);
        this.renderer = renderer;
        this.sourceType = SourceType.SOURCE_LIBRARY;
    }

    public synchronized void start() {
        mStarted = true;
    }

    public synchronized void stop() {
        mStarted = false;
        rendering = false;
    }

    /**
     * Keeps a copy of one frame: the Y plane with rows yStride bytes apart and the two chroma
     * planes (half width and height, rounded up) with rows uvStride bytes apart. Nothing is kept
     * while the source is stopped.
     */
    public void setFrame(int width, int height, byte[] y, byte[] u, byte[] v, int yStride,
                         int uvStride) {
        if (width <= 0 || height <= 0 || y == null || u == null || v == null) {
            return;
        }
        synchronized (this) {
            if (!mStarted) {
                return;
            }
            int chromaWidth = (width + 1) / 2;
            int chromaHeight = (height + 1) / 2;
            if (width != planeWidth || height != planeHeight || yPlane == null) {
                planeWidth = width;
                planeHeight = height;
                yPlane = ByteBuffer.allocateDirect(width * height);
                uPlane = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
                vPlane = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
            }
            copyPlane(y, yStride, width, height, yPlane);
            copyPlane(u, uvStride, chromaWidth, chromaHeight, uPlane);
            copyPlane(v, uvStride, chromaWidth, chromaHeight, vPlane);
            frameWidth = width;
            frameHeight = height;
            frameAvailable = true;
        }
        renderer.requestRender();
    }

    /**
     * Uploads the newest frame if there is one and draws the picture; runs on the GL thread.
     */
    public synchronized void drawFrame() {
        if (!mStarted) {
            return;
        }
        if (!initialized) {
            initGl();
        }
        if (frameAvailable) {
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            int chromaWidth = (planeWidth + 1) / 2;
            int chromaHeight = (planeHeight + 1) / 2;
            upload(textures[0], planeWidth, planeHeight, yPlane);
            upload(textures[1], chromaWidth, chromaHeight, uPlane);
            upload(textures[2], chromaWidth, chromaHeight, vPlane);
            frameAvailable = false;
            hasFrame = true;
        }
        if (!hasFrame) {
            return;
        }
        rendering = true;
        vertexBuffer = createFloatBuffer(VideoCameraSource.quadVertices(displayCenterX,
                displayCenterY, maxPercentage, frameWidth, frameHeight, rotation, surfaceWidth,
                surfaceHeight));
        textureBuffer = createFloatBuffer(
                VideoCameraSource.rotateTextureCoords(TEXTURE_COORDS, rotation));

        GLES20.glUseProgram(programId);
        checkGlError("glUseProgram");
        String[] samplers = {"sY", "sU", "sV"};
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, samplers[i]), i);
        }
        VideoCameraSource.drawQuad(programId, vertexBuffer, textureBuffer);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    private void initGl() {
        programId = loadShader2(VERTEX_SHADER, FRAGMENT_SHADER);
        GLES20.glGenTextures(3, textures, 0);
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                    GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                    GLES20.GL_CLAMP_TO_EDGE);
        }
        checkGlError("library textures");
        initialized = true;
        Log2.log(TAG, "initGl: program " + programId);
    }

    private static void upload(int texture, int width, int height, ByteBuffer plane) {
        plane.position(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
    }

    /**
     * Copies rows of width bytes from a plane whose rows are stride bytes apart. A stride below
     * the width is taken as the width.
     */
    private static void copyPlane(byte[] source, int stride, int width, int height,
                                  ByteBuffer target) {
        int rowStride = Math.max(stride, width);
        target.position(0);
        for (int row = 0; row < height; row++) {
            int offset = row * rowStride;
            int length = Math.min(width, source.length - offset);
            if (length <= 0) {
                break;
            }
            target.put(source, offset, length);
        }
        target.position(0);
    }
}
