/*
 * Shows or hides the video area of a call when VideoCallPresenter calls showVideoScreen or
 * showAudioScreen. The video views come from a ViewStub inflated on the first showVideoScreen and
 * reused afterwards, and hiding uses INVISIBLE so the layout keeps its space. The static
 * defaultVisible flag records the last choice, so a newly created view starts in that state. Taps
 * on the fragment root go to resetAudioRoute, and taps on the camera button go to
 * refreshMediaSession.
 */
package com.valnorel.android.incallui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.voxsun.www.R;

import valnorel.BaseCallFragment;
import valnorel.CallPresenter;
import valnorel.CallView;
import valnorel.VideoCallPresenter;

public class VideoCallFragment extends BaseCallFragment implements
                                                        VideoCallPresenter.VideoCallView {
    /**
     * Shared by all instances and outlives any one view; set by showVideoScreen and
     * showAudioScreen.
     */
    private static boolean defaultVisible = false;

    private View videoViews;

    private ViewStub viewStub;

    View glSurfaceView;

    ImageView changeCameraButton;

    public VideoCallFragment() {
        //Needed public
    }

    @Override
    public CallView getCallbacks() {
        return getUiListener();
    }

    @Override
    public CallPresenter createPresenter() {
        return createPresenter3();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.video_call_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewStub = (ViewStub) view.findViewById(R.id.videoCallViewsStub);

        // When the view is rebuilt from saved state, the presenter's acceptVideoUpgrade is called.
        if(savedInstanceState != null) {
            ((VideoCallPresenter) this.getPresenter()).acceptVideoUpgrade();
        }
        if(defaultVisible) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.INVISIBLE);
        }

        View v = getView();
        if( v != null )  {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((VideoCallPresenter) getPresenter()).resetAudioRoute();
                }
            });
        }
    }

    public VideoCallPresenter createPresenter3() {
        VideoCallPresenter presenter = new VideoCallPresenter();
        attachPresenter(presenter);
        return presenter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The presenter gets its context only here, once the fragment is attached to an activity.
        super.onActivityCreated(savedInstanceState);

        ((VideoCallPresenter) getPresenter()).setContext(getActivity());
    }

    public VideoCallPresenter.VideoCallView getUiListener() {
        return this;
    }

    @Override
    public void showVideoScreen() {
        // A ViewStub can be inflated only once, so later calls reuse videoViews and keep the
        // listener set here.
        if( videoViews == null ) {
            videoViews = viewStub.inflate();
            glSurfaceView = videoViews.findViewById(R.id.videoGLSurfaceView);

            changeCameraButton = (ImageView) videoViews.findViewById(
                                                                R.id.change_camera_direction);

            changeCameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((VideoCallPresenter) getPresenter()).refreshMediaSession();
                }
            });
        }
        setVisibility(View.VISIBLE);
        setDefaultVisible(true);
    }

    @Override
    public void hideVideoRequest() {

    }

    @Override
    public void showAudioScreen() {
        // INVISIBLE hides the video but keeps its layout space.
        setVisibility(View.INVISIBLE);
        setDefaultVisible(false);
    }

    private void setVisibility(int visibilityFlag) {
        View view = getView();
        if( view != null ) {
            view.setVisibility(visibilityFlag);
        }
    }

    private void attachPresenter(VideoCallPresenter presenter) {

    }

    public static void setDefaultVisible(boolean defaultVisible) {
        VideoCallFragment.defaultVisible = defaultVisible;
    }
}
