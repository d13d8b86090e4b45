/*
 * A GLSurfaceView that hosts the video call renderer and keeps the CameraController singleton
 * pointed at this view while its surface exists. The constructors do all GL setup only when
 * FeatureFlags is enabled. In that case they register the view with the controller. The surface
 * callbacks then set that registration again on creation and clear it to null on destruction.
 */
package com.valnorel.android.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.valnorel.android.phone.ValnorelApp;

import valnorel.FeatureFlags;
import valnorel.CameraController;
import valnorel.Log2;
import valnorel.VideoCallRenderer;

@SuppressLint("NewApi")
public class VideoCallSurfaceView extends GLSurfaceView {

	private static final String TAG = "VideoCallSurfaceView";
	/**
	 * Stays null when the feature flag was off at construction, since no renderer is created then.
	 */
	public VideoCallRenderer renderer;
	/**
	 * Evaluated once when the class loads, so later debug level changes do not affect logging
	 * here.
	 */
	private final static boolean DBG = ValnorelApp.getDebugLevel() >= 1;

	public VideoCallSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (DBG) {
			Log2.debug(TAG, "VideoCallSurfaceView");
		}

		if (FeatureFlags.isEnabled()) {

			// GLSurfaceView needs the client version and config chooser before setRenderer. The
			// config asks for 8 bits per RGBA channel, a 16-bit depth buffer and no stencil.
			setEGLContextClientVersion(2);
			setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			setPreserveEGLContextOnPause(true);

			renderer = new VideoCallRenderer(this);
			setRenderer(renderer);
			// Frames are drawn only when a render is requested, not continuously. setRenderMode is
			// only valid after setRenderer.
			setRenderMode(RENDERMODE_WHEN_DIRTY);

			CameraController.getInstance().setSurfaceView(this);
		}
	}

	public VideoCallSurfaceView(Context context) {
		super(context);
		if (DBG) {
			Log2.debug(TAG, "VideoCallSurfaceView");
		}

		if (FeatureFlags.isEnabled()) {

			setEGLContextClientVersion(2);
			setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			setPreserveEGLContextOnPause(true);

			renderer = new VideoCallRenderer(this);
			setRenderer(renderer);
			setRenderMode(RENDERMODE_WHEN_DIRTY);

			CameraController.getInstance().setSurfaceView(this);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		if (DBG) {
			Log2.debug(TAG, "surfaceCreated");
		}
		CameraController.getInstance().setSurfaceView(this);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		if (DBG) {
			Log2.debug(TAG, "surfaceDestroyed");
		}
		CameraController.getInstance().setSurfaceView(null);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		super.surfaceChanged(holder, format, w, h);
		if (DBG) {
			Log2.debug(TAG, "surfaceChanged: w: " + w + ", h: " + h + ", format: " + format);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		if (DBG) {
			Log2.debug(TAG, "onDetachedFromWindow");
		}
		// The GLSurfaceView teardown always runs; it stops the GL thread only if one was started.
		super.onDetachedFromWindow();
	}
}
